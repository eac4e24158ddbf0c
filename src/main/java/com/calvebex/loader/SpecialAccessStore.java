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

    /**
     * Whether the user let this app draw over other apps (SYSTEM_ALERT_WINDOW): TRUE or FALSE as
     * stored in {@code special-access.properties} under {@code <package>/SYSTEM_ALERT_WINDOW},
     * null while undecided.
     */
    public static Boolean overlaysAllowed() { return allowed("SYSTEM_ALERT_WINDOW"); }

    /** Whether the user granted this app the special access {@code op}; null while undecided. */
    public static Boolean allowed(String op) {
        String[] self = selfIdentity();
        if (self == null) return null;
        String v = load().getProperty(self[0] + "/" + op);
        return v == null ? null : Boolean.valueOf(v.trim());
    }

    /** Records the user's answer for this app's special access {@code op}. */
    public static synchronized void record(String op, boolean granted) {
        String[] self = selfIdentity();
        if (self == null) return;
        java.util.Properties p = load();
        p.setProperty(self[0] + "/" + op, String.valueOf(granted));
        java.io.File f = HostAppSupport.file("special-access.properties");
        f.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) {
            p.store(out, null);
        } catch (java.io.IOException e) {
            NativeLog.w("SpecialAccessStore", "write " + f + ": " + e);
        }
    }

    private static java.util.Properties load() {
        java.io.File f = HostAppSupport.file("special-access.properties");
        java.util.Properties p = new java.util.Properties();
        if (!f.isFile()) return p;
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            p.load(in);
        } catch (java.io.IOException e) {
            NativeLog.w("SpecialAccessStore", "read " + f + ": " + e);
        }
        return p;
    }
}
