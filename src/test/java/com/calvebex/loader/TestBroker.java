package com.calvebex.loader;

import com.calvebex.host.RobolectricHost;

import java.io.File;

/**
 * The run as the host launcher makes it ({@code --broker}), once per sandbox: the broker on the
 * example and peer APKs (surefire's env), then, for {@link #boot}, the example app started by
 * Boot and attached to the broker.
 */
final class TestBroker {
    private TestBroker() {}

    static final String APK = System.getProperty("calvebex.example.apk");
    static final String PEER_APK = new File(new File(APK).getParentFile(), "peer.apk").getPath();
    static final String PKG = "org.calvebex.example", PEER = "org.calvebex.peer";
    static final String ECHO = "org.calvebex.example.EchoService";
    private static boolean started, booted;
    /** The app's class loader, as Boot tracked it (other tests of the sandbox track their own). */
    private static ClassLoader appLoader;

    static synchronized void start() throws Exception {
        if (started) return;
        File ready = new File(System.getenv("CALVEBEX_BROKER_READY_FILE"));
        ready.delete();
        RobolectricHost.Sandbox.startBroker(APK);
        await(ready::isFile, "broker ready");
        started = true;
    }

    static synchronized void boot() throws Exception {
        start();
        // The calling test thread is one of the app's, as the launcher makes its main thread.
        android.os.MacApkBinderTransport.runAs(RobolectricHost.APP_PID, AppUids.uidFor(PKG, null));
        if (booted) {
            ActivityHost.calvebexSetAppClassLoader(appLoader);
            return;
        }
        Thread app = new Thread(() -> {
            try {
                Boot.main(new String[] {"--apk", APK});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "app");
        app.setDaemon(true);
        app.start();
        await(() -> SystemClient.system() != null, "app attached");
        appLoader = ActivityHost.calvebexAppClassLoader();
        booted = true;
    }

    /** The peer package's process, started by the broker (through its provider) if need be. */
    static ServiceHost peer() throws Exception {
        org.junit.Assert.assertNotNull(SystemClient.remoteProvider(PEER + ".notes"));
        return ServiceHost.of(PEER);
    }

    interface Check { boolean ok() throws Exception; }

    static void await(Check c, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!c.ok()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
        }
    }
}
