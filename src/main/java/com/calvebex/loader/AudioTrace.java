package com.calvebex.loader;

/** Call-rate probe counting how many times a given audio symbol is hit.
 *  Enabled when CALVEBEX_AUDIO_TRACE is set (any value); "all" logs every hit.
 *  Every call site no-ops otherwise.
 *
 *    hit(sym)           — bump call count; log #1 with its caller, then
 *                        hits #2 and #3 and every 500th after that.
 *    hit(sym, aux)      — same but include a small string payload in the log.
 *
 *  Output goes to stderr. */
public final class AudioTrace {
    /**
     * Both flags are read once at class load, so setting the variable later has no effect.
     */
    public static final boolean ON = System.getenv("CALVEBEX_AUDIO_TRACE") != null;
    private static final boolean ALL = "all".equals(System.getenv("CALVEBEX_AUDIO_TRACE"));
    private static final java.util.concurrent.ConcurrentHashMap<String, java.util.concurrent.atomic.AtomicLong> COUNTS =
            new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.concurrent.ConcurrentHashMap<String, Boolean> CALLER_LOGGED =
            new java.util.concurrent.ConcurrentHashMap<>();

    private AudioTrace() {}

    public static void hit(String sym) {
        if (!ON) return;
        // computeIfAbsent plus incrementAndGet gives each hit a distinct n across threads, so
        // exactly one call logs #1 with its caller.
        long n = COUNTS.computeIfAbsent(sym, k -> new java.util.concurrent.atomic.AtomicLong()).incrementAndGet();
        // Without "all", the logged hits are 1, 2, 3, 500, 1000, 1500 and so on.
        if (n == 1) {
            System.err.println("[audio-trace] " + sym + " #1  from " + caller());
        } else if (ALL || n <= 3 || (n % 500) == 0) {
            System.err.println("[audio-trace] " + sym + " #" + n);
        }
    }

    public static void hit(String sym, String payload) {
        if (!ON) return;
        long n = COUNTS.computeIfAbsent(sym, k -> new java.util.concurrent.atomic.AtomicLong()).incrementAndGet();
        if (n == 1) {
            System.err.println("[audio-trace] " + sym + " #1  " + payload + "  from " + caller());
        } else if (ALL || n <= 3 || (n % 500) == 0) {
            System.err.println("[audio-trace] " + sym + " #" + n + "  " + payload);
        }
    }

    /**
     * Returns the first frame outside the probe, java.lang.Thread (which covers getStackTrace
     * itself) and android.media. A hit inside an android.media class therefore reports its
     * app-side caller. Returns "(unknown)" when every frame is skipped.
     */
    private static String caller() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for (StackTraceElement e : st) {
            String c = e.getClassName();
            // Skip our own plumbing so the reported caller is the code
            // that actually hit the probe.
            if (c.startsWith("com.calvebex.loader.AudioTrace")) continue;
            if (c.startsWith("java.lang.Thread")) continue;
            if (c.startsWith("android.media.")) continue;
            return c + "." + e.getMethodName() + "(" + e.getFileName() + ":" + e.getLineNumber() + ")";
        }
        return "(unknown)";
    }
}
