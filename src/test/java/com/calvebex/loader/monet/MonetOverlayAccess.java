/*
 * Exposes MonetOverlay's package-private expectedSize and isOverlayName to tests elsewhere by
 * plain delegation.
 */
package com.calvebex.loader.monet;

/** Test access to MonetOverlay's package-private checks. */
public final class MonetOverlayAccess {
    private MonetOverlayAccess() {}

    public static int expectedSize() { return MonetOverlay.expectedSize(); }

    public static boolean isOverlayName(String name) { return MonetOverlay.isOverlayName(name); }
}
