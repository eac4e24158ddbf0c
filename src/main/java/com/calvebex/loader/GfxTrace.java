package com.calvebex.loader;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Development-time tracer for draw seams. It counts, per name, whether the real draw path (REAL) or a
 * silent stub (STUB) was reached, and tallies throws swallowed by the node-draw pass (CAUGHT). The
 * REAL/STUB counters only run when {@code CALVEBEX_GFX_HARVEST} is set; {@link #dump} writes the tallies
 * to {@link NativeLog}.
 */
public final class GfxTrace {
    private GfxTrace() {
    }

    /** Whether {@code CALVEBEX_GFX_HARVEST} is set, enabling REAL/STUB tracing and the dump. */
    public static final boolean ON = System.getenv("CALVEBEX_GFX_HARVEST") != null;

    /**
     * AtomicLong values let concurrent bumps on the same key count without losing increments.
     */
    private static final ConcurrentHashMap<String, AtomicLong> REAL = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, AtomicLong> STUB = new ConcurrentHashMap<>();
    // Throws swallowed by the node-draw pass, kept apart from REAL and STUB.
    private static final ConcurrentHashMap<String, AtomicLong> CAUGHT = new ConcurrentHashMap<>();
    /**
     * Shared by caught and swallow. swallow prefixes its keys with "swallow|", so the two never
     * suppress each other's first log.
     */
    private static final Set<String> warned = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /** Record that the real draw path handled {@code name}. Only when {@link #ON}. */
    public static void real(String name) {
        if (ON) {
            bump(REAL, name);
        }
    }

    /** Record that a silent stub was hit for {@code name}. Only when {@link #ON}. */
    public static void stub(String name) {
        if (ON) {
            bump(STUB, name);
        }
    }

    /**
     * Records one feature probe under {@code category + ":" + name}, as REAL when {@code real} is true and
     * as STUB otherwise. Only when {@link #ON}.
     */
    public static void feature(String category, String name, boolean real) {
        if (!ON) {
            return;
        }
        bump(real ? REAL : STUB, category + ":" + name);
    }

    /**
     * Records a Throwable swallowed by the node-draw pass. The stack trace is logged only for the first
     * occurrence of each (where + exception class + message). Always active, regardless of {@link #ON}.
     */
    public static void caught(String where, Throwable e) {
        // e must be non-null here, unlike in swallow. The tally key omits a null message, but the
        // dedup key contains the text "null".
        String nameMsg = e.getMessage() != null ? " " + e.getMessage() : "";
        bump(CAUGHT, where + " :: " + e.getClass().getName() + nameMsg);
        String dedup = where + "|" + e.getClass().getName() + "|" + e.getMessage();
        if (warned.add(dedup)) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            NativeLog.i("Mac.apk.GfxTrace", "draw-node CAUGHT " + where + ": " + e + "\n" + sw);
        }
    }

    private static void bump(ConcurrentHashMap<String, AtomicLong> m, String key) {
        // computeIfAbsent creates each counter once per key; for example, three calls for one name
        // dump as "x3".
        m.computeIfAbsent(key, k -> new AtomicLong()).incrementAndGet();
    }

    /** Whether {@code CALVEBEX_LOUD_CATCH} is set, making {@link #swallow} log swallowed throwables. */
    public static final boolean LOUD_CATCH = System.getenv("CALVEBEX_LOUD_CATCH") != null;

    /**
     * Logs a throwable swallowed at {@code where}, once per (where + exception class + message), when
     * {@link #LOUD_CATCH} is set. Otherwise does nothing.
     */
    public static void swallow(String where, Throwable e) {
        if (!LOUD_CATCH || e == null) {
            return;
        }
        String swallowKey = "swallow|" + where + "|" + e.getClass().getName() + "|" + e.getMessage();
        if (warned.add(swallowKey)) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            NativeLog.i("Mac.apk.LoudCatch", "SWALLOWED @ " + where + ": " + e + "\n" + sw);
        }
    }

    /**
     * Dumps the tallies to the log. No-op unless {@link #ON} is set or there are caught throws. Order:
     * STUB, then CAUGHT, then REAL (REAL only when {@link #ON}).
     */
    public static void dump(String label) {
        // CAUGHT is filled even when ON is off, so swallowed draw throws are still reported.
        if (!ON && CAUGHT.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("=== GfxTrace ").append(label).append(" ===\n");
        if (!STUB.isEmpty()) {
            sb.append("-- STUB / silent-no-op draw API invoked (").append(STUB.size()).append(") --\n");
            dumpMap(sb, STUB);
        }
        if (!CAUGHT.isEmpty()) {
            sb.append("-- CAUGHT (resilient pass swallowed a node-draw throw) (").append(CAUGHT.size()).append(") --\n");
            dumpMap(sb, CAUGHT);
        }
        if (ON && !REAL.isEmpty()) {
            sb.append("-- REAL draw API invoked (").append(REAL.size()).append(") --\n");
            dumpMap(sb, REAL);
        }
        NativeLog.i("Mac.apk.GfxTrace", sb.toString());
    }

    private static void dumpMap(StringBuilder sb, ConcurrentHashMap<String, AtomicLong> m) {
        // Sorted key snapshot for stable output. Counts are read live and may still be rising
        // while the dump runs.
        List<String> keys = new ArrayList<>(m.keySet());
        Collections.sort(keys);
        for (String k : keys) {
            // get(k) is non-null because entries are never removed.
            sb.append("    ").append(k).append("  x").append(m.get(k).get()).append('\n');
        }
    }
}
