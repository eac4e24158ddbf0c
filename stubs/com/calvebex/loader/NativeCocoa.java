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

    // --- URL schemes, host URLs and the sign-in window (LaunchServices, Apple events, a web
    // window): kept here as this process's view of them.
    private static final java.util.Map<String, java.util.List<String>> sSchemeHandlers =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.ConcurrentLinkedQueue<String> sHostUrls =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** The app bundles that handle {@code scheme:}, the default first. */
    public static String[] urlSchemeHandlers(String scheme) {
        java.util.List<String> h = sSchemeHandlers.get(scheme.toLowerCase(java.util.Locale.ROOT));
        return h == null ? new String[0] : h.toArray(new String[0]);
    }

    /** Makes the bundle the default handler of the scheme: 1 changed, 0 it already was, -1 failed. */
    public static synchronized int setUrlSchemeDefault(String bundlePath, String scheme) {
        if (bundlePath == null || scheme == null || scheme.isEmpty()) return -1;
        java.util.List<String> h = sSchemeHandlers.computeIfAbsent(scheme.toLowerCase(java.util.Locale.ROOT),
                k -> new java.util.concurrent.CopyOnWriteArrayList<>());
        if (!h.isEmpty() && h.get(0).equals(bundlePath)) return 0;
        h.remove(bundlePath);
        h.add(0, bundlePath);
        return 1;
    }

    /** The OS opened {@code url} with this app: queue it and ring the app. */
    public static void openUrl(String url) {
        sHostUrls.add(url);
        HostUrlIntake.calvebexOnHostUrl();
    }

    /** Drains the URLs the OS delivered to this app, oldest first; null when none. */
    public static String[] takeHostUrls() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String u; (u = sHostUrls.poll()) != null; ) out.add(u);
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }

    /**
     * Opens a sign-in URL in a host web window that returns to the app once navigation reaches
     * {@code returnPrefix}. Needs a display and a desktop browser; false when there is none.
     */
    public static boolean openAppLinkWindow(String url, String returnPrefix) {
        try {
            if (java.awt.GraphicsEnvironment.isHeadless() || !java.awt.Desktop.isDesktopSupported()) return false;
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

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

    // --- The app window's contents (Cocoa blits a frame to the whole window): the last frame is kept.
    private static volatile int[] sWindowFrame;
    private static volatile int sWindowFrameW, sWindowFrameH;

    /** Shows an ARGB frame over the whole host window; the pixels are copied. */
    public static void presentBitmap(int[] argb, int w, int h) {
        int[] copy = java.util.Arrays.copyOf(argb, w * h);
        synchronized (NativeCocoa.class) { sWindowFrame = copy; sWindowFrameW = w; sWindowFrameH = h; }
    }

    /** The frame the window shows now as {w, h, pixels...}; null before any. */
    public static synchronized int[] windowFrame() {
        int[] f = sWindowFrame;
        if (f == null) return null;
        int[] out = new int[f.length + 2];
        out[0] = sWindowFrameW; out[1] = sWindowFrameH;
        System.arraycopy(f, 0, out, 2, f.length);
        return out;
    }
}
