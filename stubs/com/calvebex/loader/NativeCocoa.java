package com.calvebex.loader;

/**
 * Stand-in for the macOS side of the app runtime (the Cocoa host that owns the app's window and
 * talks to the OS for it). Here it keeps what the runtime hands it so that a run can read it back.
 */
public final class NativeCocoa {
    private NativeCocoa() {}

    private static volatile String sSharedStorageRoot;

    /** The one shared-storage path the host shows the user (set once the volume is adopted). */
    public static void setSharedStorageRoot(String path) { sSharedStorageRoot = path; }

    static String sharedStorageRoot() { return sSharedStorageRoot; }

    /**
     * Ends the app as the Cocoa host does (its termination handlers, then exit with {@code code}).
     * {@code relaunchParcelPath}, when not null, names the file of starts to relaunch the app on
     * (count + Intents); the host would start the bundle again on it. Here the file is left for the
     * next start and its path written to standard error.
     */
    public static void exitProcess(int code, String relaunchParcelPath) {
        if (relaunchParcelPath != null) System.err.println("NativeCocoa: relaunch on " + relaunchParcelPath);
        System.exit(code);
    }
}
