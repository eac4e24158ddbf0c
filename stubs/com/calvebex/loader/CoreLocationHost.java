package com.calvebex.loader;

/**
 * Stand-in for macOS Location Services (CLLocationManager and the Mac.apk Location consent
 * helper) behind LocationBridge's natives. The prompt is shown only when a helper was found; the
 * user's answer to it is {@link #sUserAnswer} (an AUTH_* status, or -1: the prompt is left
 * unanswered) and arrives from CoreLocation's thread. Once authorized and started, the source
 * walks north from {@link #sOrigin} at 1.5 m/s, one fix every 100 ms (coarse fixes are rounded
 * to about 1 km, as reduced accuracy does).
 */
final class CoreLocationHost {
    private CoreLocationHost() {}

    static volatile int sUserAnswer = LocationBridge.AUTH_AUTHORIZED;
    static volatile double[] sOrigin = {48.8584, 2.2945, 35.0};

    private static volatile String sHelper;
    private static volatile int sStatus = LocationBridge.AUTH_NOT_DETERMINED;
    private static volatile double[] sLastFix;
    private static Thread sSource;

    static boolean nativeBound() { return true; }

    static void nativeSetHelper(String path) { sHelper = path; }

    static boolean nativeCanPrompt() { return sHelper != null; }

    static int nativeAuthStatus() { return sStatus; }

    static boolean nativeReducedAccuracy() { return false; }

    static boolean nativeServicesEnabled() { return true; }

    static void nativeRequestAuth() {
        if (sHelper == null || sStatus != LocationBridge.AUTH_NOT_DETERMINED) return;
        Thread t = new Thread(() -> {
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            int answer = sUserAnswer;
            if (answer < 0) return;
            sStatus = answer;
            LocationBridge.onNativeAuthorization(answer, false);
        }, "corelocation-prompt");
        t.setDaemon(true);
        t.start();
    }

    static synchronized void nativeStart(boolean fine) {
        if (sSource != null || sStatus != LocationBridge.AUTH_AUTHORIZED) return;
        double[] o = sOrigin;
        long t0 = System.currentTimeMillis();
        sSource = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                long now = System.currentTimeMillis();
                double metres = 1.5 * (now - t0) / 1000.0;
                double lat = o[0] + metres / 111_320.0, lon = o[1];
                if (!fine) { lat = Math.round(lat * 100) / 100.0; lon = Math.round(lon * 100) / 100.0; }
                double[] fix = {lat, lon, o[2], o[2] - 1, fine ? 5 : 1000, fine ? 3 : -1, 1.5, 0.5, 0, 10, now, 0};
                sLastFix = fix;
                LocationBridge.onNativeLocation(fix[0], fix[1], fix[2], fix[3], fix[4], fix[5], fix[6], fix[7],
                        fix[8], fix[9], now, false);
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }, "corelocation-fixes");
        sSource.setDaemon(true);
        sSource.start();
    }

    static synchronized void nativeStop() {
        if (sSource != null) { sSource.interrupt(); sSource = null; }
    }

    static String nativeHostSettingsUrl() {
        return "x-apple.systempreferences:com.apple.preference.security?Privacy_LocationServices";
    }

    static double[] nativeCachedFix() { double[] f = sLastFix; return f == null ? null : f.clone(); }
}
