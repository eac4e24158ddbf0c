package com.calvebex.loader;

import android.app.MacApkFramework;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the patched framework's software draw of a window into a presented frame: the
 * resilient pass draws the view tree (a throw is tallied by GfxTrace, not passed on), lets
 * RuntimeShaders draw (through CalveBexSkia, see graphics/HostSkiaShadows), applies the views'
 * RenderEffects, shows the video frames of SurfaceViews and TextureViews, paints the Compose fallback over Compose hosts, dumps the tree to the log every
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
        drawEffects(decor, c);
        drawVideo(decor, c);
        ComposeViewFallback.paint(decor, c);
        if (DUMP_EVERY > 0 && n % DUMP_EVERY == 0) ViewTextDump.dumpToLog(decor, yOffsetPx);
        GfxTrace.dump("frame " + n);
    }

    /** Views holding a RenderEffect, drawn again as the window is (a throw is tallied) and through it (HostSkiaShadows) in their places. */
    private static void drawEffects(View v, Canvas c) {
        if (v.getVisibility() != View.VISIBLE) return;
        android.graphics.RenderEffect e = android.graphics.HostSkiaShadows.effectOf(v);
        int w = v.getWidth(), h = v.getHeight();
        if (e != null && w > 0 && h > 0) {
            Bitmap own = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas oc = new Canvas(own);
            oc.setHwFeaturesInSwModeEnabled(true);
            try {
                v.draw(oc);
            } catch (Throwable t) {
                GfxTrace.caught("RenderEffect " + v.getClass().getName(), t);
                return;
            }
            int[] src = new int[w * h], dst = new int[w * h];
            own.getPixels(src, 0, w, 0, 0, w, h);
            if (android.graphics.HostSkiaShadows.apply(e, src, w, h, dst)) {
                int[] at = new int[2];
                v.getLocationInWindow(at);
                c.drawBitmap(Bitmap.createBitmap(dst, w, h, Bitmap.Config.ARGB_8888), at[0], at[1], null);
            }
            return;
        }
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) drawEffects(g.getChildAt(i), c);
    }

    /** The frames shown on SurfaceViews and on TextureViews' textures, in their places. */
    private static void drawVideo(View v, Canvas c) {
        if (v.getVisibility() != View.VISIBLE) return;
        Bitmap shown = v instanceof SurfaceView ? MacApkFramework.calvebexShownFrame(v)
                : v instanceof TextureView t && t.getSurfaceTexture() != null ? MacApkFramework.calvebexShownFrame(t.getSurfaceTexture()) : null;
        if (shown != null) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            c.drawBitmap(shown, null, new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()), null);
            GfxTrace.real(v instanceof SurfaceView ? "SurfaceView frame" : "TextureView frame");
        }
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) drawVideo(g.getChildAt(i), c);
    }
}
