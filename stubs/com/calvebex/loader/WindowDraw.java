package com.calvebex.loader;

import android.graphics.Canvas;
import android.view.View;

/**
 * Stand-in for the patched framework's software draw of a window into a presented frame: the
 * resilient pass draws the view tree (a throw is tallied by GfxTrace, not passed on), lets
 * RuntimeShaders draw (through CalveBexSkia, see graphics/HostSkiaShadows), applies the views'
 * RenderEffects, paints the Compose fallback over Compose hosts, dumps the tree to the log every
 * {@code CALVEBEX_DUMP_TREE_EVERY} frames and the draw tallies under {@code CALVEBEX_GFX_HARVEST}.
 */
final class WindowDraw {
    private WindowDraw() {}

    private static final int DUMP_EVERY = every(System.getenv("CALVEBEX_DUMP_TREE_EVERY"));
    private static int sFrames;

    private static int every(String v) {
        try {
            return v == null ? 0 : Math.max(1, Integer.parseInt(v.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Draws {@code decor} onto {@code c}; {@code yOffsetPx} is where the window sits in the frame. */
    static void draw(View decor, Canvas c, int yOffsetPx) {
        int n = ++sFrames;
        c.setHwFeaturesInSwModeEnabled(true);
        try {
            decor.draw(c);
            GfxTrace.real("View.draw");
        } catch (Throwable t) {
            GfxTrace.caught("View.draw " + decor.getClass().getName(), t);
        }
        ComposeViewFallback.paint(decor, c);
        if (DUMP_EVERY > 0 && n % DUMP_EVERY == 0) ViewTextDump.dumpToLog(decor, yOffsetPx);
        GfxTrace.dump("frame " + n);
    }
}
