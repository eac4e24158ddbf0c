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
}
