package com.calvebex.loader;

final class BrokerIdle {
    static final long DEFAULT_GRACE_S = 60L;

    private BrokerIdle() {}

    /** The environment override wins when set; otherwise the given default applies. */
    static boolean enabled(boolean defaultEnabled) {
        String v = System.getenv("CALVEBEX_BROKER_IDLE_EXIT");
        // Any other non-empty value, such as "0" or "true", disables it.
        if (v != null && !v.isEmpty()) return "1".equals(v);
        return defaultEnabled;
    }

    /** Idle grace in milliseconds, at least one second; defaults to one minute. */
    static long graceMs() {
        String v = System.getenv("CALVEBEX_BROKER_IDLE_GRACE_S");
        if (v != null && !v.isEmpty()) {
            // Values below one are raised to one, so "0" gives 1000 ms; an unparsable value falls
            // back to the default.
            try { return Math.max(1L, Long.parseLong(v.trim())) * 1000L; }
            catch (NumberFormatException ignored) {}
        }
        return DEFAULT_GRACE_S * 1000L;
    }

    /** Grace before the first app; never shorter than the normal grace. */
    static long firstAppGraceMs(long normalGraceMs) {
        String v = System.getenv("CALVEBEX_BROKER_IDLE_FIRST_S");
        long firstMs = 15L * 60_000L; // default 15min
        if (v != null && !v.isEmpty()) {
            // Not clamped here; zero or negative values end at the normal grace through the max
            // below, and an unparsable value keeps 15 minutes.
            try { firstMs = Long.parseLong(v.trim()) * 1000L; }
            catch (NumberFormatException ignored) {}
        }
        return Math.max(normalGraceMs, firstMs);
    }

    /** True once nothing is active and the timeout has elapsed since the last activity. */
    static boolean shouldStop(int activeGroups, long lastActivityMs, long nowMs, long timeoutMs) {
        // Reaching the timeout exactly already counts as idle.
        return activeGroups == 0 && (nowMs - lastActivityMs) >= timeoutMs;
    }
}
