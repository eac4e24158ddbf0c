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
     * Opens a sign-in URL in the runtime's web window, which hands the URL its navigation reaches
     * under {@code returnPrefix} to the app as the OS hands it a URL ({@link #openUrl}: the
     * {@code url} input command). The window is a log line, as the browser-tab stand-in's tab is;
     * with a desktop the page opens in its browser too.
     */
    public static boolean openAppLinkWindow(String url, String returnPrefix) {
        NativeLog.i("NativeCocoa", "sign-in window: " + HostUrlIntake.redact(url) + " (returns at " + returnPrefix + ")");
        try {
            if (!java.awt.GraphicsEnvironment.isHeadless() && java.awt.Desktop.isDesktopSupported())
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
        } catch (Exception e) {
            NativeLog.w("NativeCocoa", "sign-in window: browser not opened: " + e);
        }
        return true;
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


    // ---- input and window: the host window's canvas and what is presented on it ----

    /** The phone canvas in host points ({@code CALVEBEX_PHONE_SIZE=WxH}, default 411x914); resizable. */
    private static volatile float sPhoneW = sizePart(0, 411f), sPhoneH = sizePart(1, 914f);

    private static float sizePart(int i, float dflt) {
        String s = System.getenv("CALVEBEX_PHONE_SIZE");
        try {
            return s != null ? Float.parseFloat(s.split("x")[i]) : dflt;
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    public static float phoneWidth() { return sPhoneW; }

    public static float phoneHeight() { return sPhoneH; }

    /** The window took a new size in points (the user dragged its edge). */
    static void setPhoneSize(float w, float h) { sPhoneW = w; sPhoneH = h; }

    /** Pixels per point of the host display ({@code CALVEBEX_BACKING_SCALE}, default 1). */
    public static float backingScale() {
        try {
            String s = System.getenv("CALVEBEX_BACKING_SCALE");
            return s != null ? Float.parseFloat(s) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    /** The user's accent colour (NSColor.controlAccentColor): this stand-in has no appearance
     *  settings, so it is macOS's default accent, blue. */
    public static int accentColor() { return 0xFF007AFF; }

    /** The folder presented frames go to as PNG files ({@code CALVEBEX_PRESENT_DIR}), or null: not kept. */
    static java.io.File presentDir() {
        String d = System.getenv("CALVEBEX_PRESENT_DIR");
        return d != null && !d.isEmpty() ? new java.io.File(d) : null;
    }

    private static final java.util.concurrent.atomic.AtomicInteger sFrames = new java.util.concurrent.atomic.AtomicInteger();
    private static volatile int[] sOverlay;

    /** The app window's frame (ARGB, w x h): kept as window-NNNN.png. */
    public static void presentBitmap(int[] argb, int w, int h) { writePng("window", argb, w, h); }

    /** The overlay windows' layer over the app (ARGB, w x h): kept as overlay-NNNN.png. */
    public static void presentOverlayBitmap(int[] argb, int w, int h) {
        sOverlay = argb.clone();
        writePng("overlay", argb, w, h);
    }

    /** No overlay window is left: the overlay layer is taken off. */
    public static void clearOverlayBitmap() { sOverlay = null; }

    /** The overlay layer now shown, or null. */
    static int[] overlayShown() { return sOverlay; }

    /** Where the last PNG went, or null. */
    static volatile java.io.File sLastPng;

    private static void writePng(String kind, int[] argb, int w, int h) {
        java.io.File dir = presentDir();
        if (dir == null || w <= 0 || h <= 0) return;
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, argb, 0, w);
        java.io.File f = new java.io.File(dir, String.format("%s-%04d.png", kind, sFrames.incrementAndGet()));
        try {
            dir.mkdirs();
            javax.imageio.ImageIO.write(img, "png", f);
            sLastPng = f;
        } catch (java.io.IOException e) {
            NativeLog.w("NativeCocoa", "cannot write " + f + ": " + e);
        }
    }
}
