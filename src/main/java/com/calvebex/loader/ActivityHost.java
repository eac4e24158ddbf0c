package com.calvebex.loader;

/** The host side of the guest app's activities. */
public final class ActivityHost {
    private ActivityHost() {}

    private static volatile ClassLoader sAppClassLoader;

    /** The installed guest app's class loader, or null before the app is loaded. */
    public static ClassLoader calvebexAppClassLoader() {
        return sAppClassLoader;
    }

    /** Sets the installed guest app's class loader (at boot). */
    public static void calvebexSetAppClassLoader(ClassLoader loader) {
        sAppClassLoader = loader;
    }
}
