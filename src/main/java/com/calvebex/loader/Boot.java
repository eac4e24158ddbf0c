package com.calvebex.loader;

/** The app runtime's start. */
public final class Boot {
    private Boot() {}

    private static volatile Manifest sManifest;

    /** This app's parsed manifest, or null before the start has read it. */
    public static Manifest calvebexManifest() { return sManifest; }

    /** This process's name ({@code CALVEBEX_PROCESS_NAME}), or null when unnamed. */
    public static String processName() {
        String p = System.getenv("CALVEBEX_PROCESS_NAME");
        return p != null && !p.isEmpty() ? p : null;
    }

    /**
     * A resource index of the running app's APK for {@code config}: framework only when the app
     * has no readable APK; null before there is an application.
     */
    public static ResourceIndex calvebexNewResourceIndex(android.content.res.Configuration config) {
        android.app.Application app = android.app.ActivityThread.currentApplication();
        if (app == null) return null;
        try {
            return new ResourceIndex(app.getApplicationInfo().sourceDir, config);
        } catch (Exception e) {
            NativeLog.w("Boot", "resource index not built: " + e);
            return null;
        }
    }
}
