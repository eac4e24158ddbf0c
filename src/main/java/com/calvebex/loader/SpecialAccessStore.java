package com.calvebex.loader;

/** What this app process is, and the special accesses the user granted it. */
public final class SpecialAccessStore {
    private SpecialAccessStore() {}

    /**
     * Who this process is: {@code [0]} the package that owns the process (its run lock),
     * {@code [1]} the package whose storage it uses. One app process is one package, so both
     * name it. Null while the manifest is unknown.
     */
    public static String[] selfIdentity() {
        Manifest m = Boot.calvebexManifest();
        if (m == null || m.packageName == null || m.packageName.isEmpty()) return null;
        return new String[] {m.packageName, m.packageName};
    }

    /** Whether the app holds {@code permission}: TRUE or FALSE, null while no app is running. */
    public static Boolean holds(String permission) {
        android.app.Application app = android.app.ActivityThread.currentApplication();
        if (app == null || permission == null) return null;
        return app.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
