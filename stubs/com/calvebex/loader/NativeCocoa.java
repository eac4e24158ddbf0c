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
