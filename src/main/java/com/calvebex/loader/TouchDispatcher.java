package com.calvebex.loader;

/** Real user input reaching the app's host view. */
public final class TouchDispatcher {
    private TouchDispatcher() {}

    /** When real input last arrived (System.nanoTime), or 0 if never. */
    static volatile long sLastRealInputNanos;

    /** Marks that real user input just happened on a host view (a click in a host window). */
    public static void noteRealInputFromHostView() {
        sLastRealInputNanos = System.nanoTime();
    }
}
