package com.calvebex.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Stand-in for the host that Android apps run on (the maker's patched framework on macOS). It
 * boots a Robolectric sandbox (Android 15, sdk 35) in this plain JVM and runs a main class of
 * the product inside it: {@code RobolectricHost <main class> [args...]}. Android's Binder,
 * Parcel and Intent work only inside that sandbox.
 *
 * <p>With {@code --broker} first, the broker ({@code SystemServer}) runs in the same JVM as this
 * process's system side, and the main class runs as an app process beside it (the in-JVM pid
 * {@link #APP_PID}); the service hosts the broker launches announce themselves in
 * {@code CALVEBEX_HOST_SPOOL} and are hosted here too ({@code ServiceHost}).
 */
public final class RobolectricHost {
    private static final String MAIN = "calvebex.host.main", ARGS = "calvebex.host.args",
            BROKER = "calvebex.host.broker";
    /** The pid of the app process that runs beside the broker: above any pid the OS hands out. */
    public static final int APP_PID = (1 << 22) + 1;

    public static void main(String[] args) {
        boolean broker = args.length > 0 && args[0].equals("--broker");
        if (broker) args = Arrays.copyOfRange(args, 1, args.length);
        System.setProperty(BROKER, String.valueOf(broker));
        if (args.length == 0) {
            System.err.println("usage: RobolectricHost [--broker] <main class> [args...]");
            System.exit(2);
        }
        System.setProperty(MAIN, args[0]);
        System.setProperty(ARGS, String.join("\u0000", Arrays.copyOfRange(args, 1, args.length)));
        Result result = new JUnitCore().run(Sandbox.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside the sandbox: its class loader is Robolectric's, so the main class is too. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, shadows = {android.app.HostBindServiceShadow.class,
            android.credentials.HostCredentialManagerShadow.class,
            android.bluetooth.HostBluetoothShadows.Adapter.class, android.bluetooth.HostBluetoothShadows.LeScanner.class,
            android.bluetooth.HostBluetoothShadows.Device.class, android.bluetooth.HostBluetoothShadows.Gatt.class,
            android.bluetooth.HostBluetoothShadows.Manager.class, android.bluetooth.HostBluetoothShadows.GattServer.class,
            android.bluetooth.HostBluetoothShadows.LeAdvertiser.class, android.location.HostLocationManagerShadow.class,
            android.media.HostMediaShadows.Record.class, android.media.HostMediaShadows.Player.class,
            android.media.HostMediaShadows.Texture.class,
            android.view.HostWindowManagerShadow.class,
            android.app.HostContextImplShadow.class, android.content.HostContentResolverShadow.class, android.os.HostProcessShadow.class,
            android.app.HostJobSchedulerShadow.class, android.app.HostNotificationManagerShadow.class,
            android.accounts.HostAccountManagerShadow.class,
            android.bluetooth.HostBluetoothShadows.Socket.class, android.bluetooth.HostBluetoothShadows.ServerSocket.class,
            android.view.HostSurfaceShadows.Surfaces.class, android.view.HostSurfaceShadows.Textures.class,
            android.graphics.HostSkiaShadows.Runtime.class, android.graphics.HostSkiaShadows.LegacyEffects.class,
            android.graphics.HostSkiaShadows.NativeEffects.class, android.graphics.HostSkiaShadows.LegacyNodes.class,
            android.graphics.HostSkiaShadows.NativeNodes.class,
            android.app.HostInstrumentationShadow.class, android.app.HostActivityShadow.class,
            android.content.pm.HostPackageInstallerShadow.class, android.content.pm.HostPackageInstallerShadow.Session.class,
            android.provider.HostSettingsShadow.class, android.app.HostPackageManagerShadow.class,
            com.calvebex.gms.NativeSignInWindowShadow.class,
            android.os.HostEnvironmentShadow.class,
            android.app.HostLocaleManagerShadow.class,
            android.app.HostUiModeManagerShadow.class, android.app.HostKeyguardManagerShadow.class,
            android.hardware.biometrics.HostBiometricShadows.Manager.class,
            android.hardware.biometrics.HostBiometricShadows.Prompt.class,
            android.net.wifi.HostWifiManagerShadow.class, android.icu.util.HostIcuShadows.Data.class,
            android.icu.util.HostIcuShadows.Formatter.class,
            android.content.res.HostResourcesImplShadow.class},
            instrumentedPackages = "com.calvebex.gms.NativeSignIn")
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public static class Sandbox {
        @Test
        public void run() throws Throwable {
            String joined = System.getProperty(ARGS, "");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0000", -1);
            com.calvebex.loader.HostNativeStubs.load();
            com.calvebex.loader.MediaNatives.load();
            if (Boolean.getBoolean(BROKER)) startBroker();
            Class<?> main = Class.forName(System.getProperty(MAIN), true, Sandbox.class.getClassLoader());
            try {
                main.getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    
        /** Starts the broker and the service-host spool, then makes this thread and the main
         *  thread the app process, with the uid of the APK that follows {@code --apk} in the
         *  arguments. */
        public static void startBroker() throws Exception {
            String[] args = System.getProperty(ARGS, "").split("\u0000", -1);
            String apk = null;
            for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--apk")) apk = args[i + 1];
            startBroker(apk);
        }

        /** As {@link #startBroker()}, the app process taking the uid of {@code apk} (if not null). */
        public static void startBroker(String apk) throws Exception {
            int jvm = (int) ProcessHandle.current().pid();
            Thread broker = new Thread(() -> {
                // The broker's threads are the system process's (uid 1000).
                android.os.MacApkBinderTransport.runAs(jvm, android.os.Process.SYSTEM_UID);
                try {
                    com.calvebex.loader.SystemServer.main(new String[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }, "broker");
            broker.setDaemon(true);
            broker.start();
            String name = System.getenv("CALVEBEX_SYSTEM_NAME");
            if (name == null || name.isEmpty()) name = com.calvebex.loader.SystemServer.DEFAULT_NAME;
            while (android.os.MacApkBinderTransport.lookUp(name) == null) {
                if (!broker.isAlive()) throw new IllegalStateException("the broker did not start");
                Thread.sleep(50);
            }
            String spool = System.getenv("CALVEBEX_HOST_SPOOL");
            if (spool != null && !spool.isEmpty()) com.calvebex.loader.ServiceHost.watch(new java.io.File(spool));
            com.calvebex.loader.Manifest app = apk != null ? com.calvebex.loader.Manifest.parse(new java.io.File(""), apk) : null;
            int uid = app != null ? com.calvebex.loader.AppUids.uidFor(app.packageName, app.sharedUserId)
                    : android.os.Process.myUid();
            // This host process is the app's: its bound application takes the app's uid too.
            org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().uid = uid;
            android.os.MacApkBinderTransport.runAs(APP_PID, uid);
            java.util.concurrent.FutureTask<Void> onMain = new java.util.concurrent.FutureTask<>(
                    () -> android.os.MacApkBinderTransport.runAs(APP_PID, uid), null);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(onMain);
            onMain.get();
        }
    }
}
