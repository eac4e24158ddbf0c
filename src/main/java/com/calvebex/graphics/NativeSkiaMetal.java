package com.calvebex.graphics;

/** Native seam into Metal for the device, command queue and autorelease pools used by Skia. */
public final class NativeSkiaMetal {
    private NativeSkiaMetal() {}
    /**
     * Each openPool is paired with a closePool in a finally block around the Metal and Skia calls.
     */
    public static native long openPool();
    public static native void closePool(long pool);
    /** @return [MTLDevice, MTLCommandQueue]. */
    public static native long[] createDeviceQueue();
    /**
     * Called once, after the Skia context that uses this device and queue has been released.
     */
    public static native void releaseDeviceQueue(long device, long queue);
    public static native String deviceName(long device);
}
