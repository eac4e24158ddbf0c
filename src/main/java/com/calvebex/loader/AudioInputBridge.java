package com.calvebex.loader;

/** Java side of the native audio input recorder. {@link #available()} probes the native side once;
 *  when it is missing, {@link #open} returns handle 0 and the other wrappers return their
 *  fallback values. */
public final class AudioInputBridge {
    private AudioInputBridge() {}

    // Permission codes returned by nativePermission().
    public static final int PERM_UNKNOWN    = 0;
    public static final int PERM_GRANTED    = 1;
    public static final int PERM_DENIED     = 2;
    public static final int PERM_RESTRICTED = 3;

    // -1 = not probed yet, 1 = native side present, 0 = absent.
    private static volatile int sAvailable = -1;

    /**
     * The first call probes by invoking nativePermission(). Any Throwable, such as a missing
     * native library, caches 0. Concurrent first callers may each probe before the result is
     * cached.
     */
    public static boolean available() {
        int a = sAvailable;
        if (a < 0) {
            try { nativePermission(); a = 1; }
            catch (Throwable t) { a = 0; }
            sAvailable = a;
        }
        return a == 1;
    }

    public static native int  nativePermission();
    public static native long nativeOpen(int sampleRate, int channels, int enc, int targetFrames);
    public static native void nativeStart(long id);
    public static native void nativeStop(long id);
    public static native void nativeRelease(long id);
    public static native int  nativeReadBytes(long id, byte[] out, int off, int maxFrames, int timeoutMs);
    public static native int  nativeReadShorts(long id, short[] out, int off, int maxFrames, int timeoutMs);
    public static native int  nativeReadFloats(long id, float[] out, int off, int maxFrames, int timeoutMs);
    public static native int  nativeBufferedFrames(long id);
    public static native int  nativeHwSampleRate();

    /** Permission code from the native side; PERM_DENIED when the native side is unavailable or fails. */
    public static int permission() {
        // An absent native side maps to PERM_DENIED, not PERM_UNKNOWN.
        if (!available()) return PERM_DENIED;
        try { return nativePermission(); } catch (Throwable t) { return PERM_DENIED; }
    }
    /** Opens one input stream; handle 0 on failure, when unavailable, or when the app is known
     *  not to hold RECORD_AUDIO. */
    public static long open(int sampleRate, int channels, int enc, int targetFrames) {
        if (!available()) return 0;
        // holds() may return null. Only an explicit FALSE refuses the open, so an unknown
        // permission state still reaches nativeOpen.
        if (Boolean.FALSE.equals(SpecialAccessStore.holds("android.permission.RECORD_AUDIO"))) {
            NativeLog.w("AudioInput", "open refused: the app does not hold android.permission.RECORD_AUDIO");
            return 0;
        }
        try { return nativeOpen(sampleRate, channels, enc, targetFrames); }
        catch (Throwable t) { return 0; }
    }
    public static int hwSampleRate() {
        // 0 serves as both the unavailable and the failure value, so it is never a real rate.
        if (!available()) return 0;
        try { return nativeHwSampleRate(); } catch (Throwable t) { return 0; }
    }
}
