package com.calvebex.loader;

import java.io.File;

/** Starts the broker once per sandbox, as the host launcher does, on the example APK (surefire's env). */
final class TestBroker {
    private TestBroker() {}

    static final String APK = System.getProperty("calvebex.example.apk");
    static final String PKG = "org.calvebex.example";
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) return;
        File ready = new File(System.getenv("CALVEBEX_BROKER_READY_FILE"));
        ready.delete();
        Thread t = new Thread(() -> {
            try {
                SystemServer.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "test-broker");
        t.setDaemon(true);
        t.start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (!ready.isFile()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("broker not ready");
            Thread.sleep(50);
        }
        started = true;
    }
}
