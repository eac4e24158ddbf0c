package com.calvebex.loader;

/**
 * Process-wide state for canvas-backed surfaces.
 */
public final class SurfaceCanvasState {

    /**
     * Static holder only; never instantiated.
     */
    private SurfaceCanvasState() {}

    /** Set once the warning about a missing native has been issued in this process. */
    public static volatile boolean warnedMissingNative = false;
}
