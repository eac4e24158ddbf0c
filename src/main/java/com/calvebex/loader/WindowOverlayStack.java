/*
 * Keeps an ordered stack of overlay windows (root views added, updated and removed in a
 * window-manager style), lays them out inside a drawing surface, rasterizes them into one ARGB
 * bitmap and hands the pixels to a pluggable sink or to the native presenter. Keys, generic
 * motion, hover and touch are routed to the topmost eligible layer by scanning the stack from its
 * end, honouring the focusable, touchable and touch-modal window flags, and a touch gesture stays
 * with whoever took its DOWN. One lock guards the layer list, and readers work on snapshot copies
 * so that drawing and dispatch run without holding it. Hit testing uses the bounds written by the
 * last layout pass inside presentForGl, and sDirty, set by every change or delivered input, is
 * cleared only after a frame is successfully presented.
 */
package com.calvebex.loader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds only static state and static methods; the private constructor keeps it from being
 * instantiated.
 */
public final class WindowOverlayStack {

    /**
     * One entry per added root view. Its params are replaced by add and update, and its bounds are
     * rewritten by measureAndLayout on every present pass.
     */
    public static final class Layer {

        public final View view;

        public WindowManager.LayoutParams params;

        /**
         * Window rectangle in content space, whose origin sits below the status bar when drawn.
         * Both hit testing and event offsetting read it.
         */
        public final Rect bounds = new Rect();

        /**
         * Set only through calvebexSetOwner. When the dialog is still reachable, key and motion
         * input goes through the dialog's window callback instead of straight to the view.
         */
        WeakReference<Dialog> owner;

        /**
         * Resolved once, when the layer is built, from the view's context chain. closeAll matches
         * layers by this reference, so a layer whose activity has been collected is never matched.
         */
        WeakReference<Activity> ownerActivity;

        /**
         * Bounds and visibility as of the last successful raster. presentForGlHere compares them
         * with the current layout to decide whether a move alone is enough to force a redraw.
         */
        final Rect lastRasterBounds = new Rect();
        boolean lastRasterDrawn;

        /**
         * A null view yields no owner activity because activityOf returns null for a null context.
         */
        Layer(View v, WindowManager.LayoutParams p) {
            this.view = v;
            this.params = p;
            Activity a = activityOf(v != null ? v.getContext() : null);
            if (a != null) this.ownerActivity = new WeakReference<>(a);
        }
    }

    /**
     * Matches the host root by identity. If the view has not been added yet, the call does
     * nothing, so it must come after add.
     */
    public static void calvebexSetOwner(View hostRoot, Dialog owner) {
        if (hostRoot == null || owner == null) return;
        synchronized (LOCK) {
            for (Layer l : LAYERS) {
                if (l.view == hostRoot) {
                    l.owner = new WeakReference<>(owner);
                    return;
                }
            }
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Index order is z order, with index 0 at the bottom. Drawing walks upward and input walks
     * downward.
     */
    private static final List<Layer> LAYERS = new ArrayList<>();

    /**
     * Set by any change to the stack and by every delivered input; cleared only after a frame is
     * presented. It is volatile because present passes may run on a different thread from input.
     */
    private static volatile boolean sDirty = false;
    /**
     * True once a frame has been presented. It lets an emptied stack clear the native overlay
     * exactly once, and it lets an off-thread caller still post a pass that clears it.
     */
    private static volatile boolean sGlOverlayShowing = false;

    private static volatile Bitmap sOverlayBmp;

    /**
     * Enabled unless the variable is exactly "0". An unset variable makes getenv return null, and
     * "0".equals(null) is false, so reuse stays on. The other flags in this form follow the same
     * rule.
     */
    static final boolean OVERLAY_REUSE =
            !"0".equals(System.getenv("CALVEBEX_FRAMESPEED_OVERLAY"));

    /**
     * With reuse off, every call allocates a new bitmap. With reuse on, a cached bitmap of the
     * same size is reused. For example, a cached 800x600 bitmap serves another 800x600 request,
     * while a 1024x768 request allocates a fresh bitmap and replaces the cache.
     */
    static Bitmap overlayBitmap(int w, int h) {
        if (!OVERLAY_REUSE) {
            return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        Bitmap cur = sOverlayBmp;
        if (cur != null
                && cur.getWidth() == w
                && cur.getHeight() == h) {
            // Reuse also depends on this helper returning a pixel array. That array is zero-filled
            // so the previous frame does not show through; a null result falls through to a fresh
            // allocation.
            int[] pix = android.app.MacApkFramework.calvebexLiveArgbOrNull(cur);
            if (pix != null) {
                Arrays.fill(pix, 0);
                return cur;
            }
        }
        Bitmap fresh = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(fresh);
        sOverlayBmp = fresh;
        return fresh;
    }

    static final boolean RERASTER_ON_RELAYOUT =
            !"0".equals(System.getenv("CALVEBEX_OVERLAY_RERASTER_ON_RELAYOUT"));

    static final boolean WINDOW_SHADOW =
            !"0".equals(System.getenv("CALVEBEX_WINDOW_SHADOW"));

    /**
     * When set, this sink receives each rasterized frame in place of the native present call.
     */
    interface PresentSink {
        void present(int[] pixels, int w, int h);
    }
    static volatile PresentSink sPresentSink = null;
    /**
     * Unlike the other switches, this one is on only when the variable is exactly "1".
     */
    private static final boolean DIAG =
            "1".equals(System.getenv("CALVEBEX_OVERLAY_DIAG"));
    /**
     * Limits the DIAG bounds and button dump to the first present pass that has layers.
     */
    private static volatile boolean sLoggedOnce = false;

    /**
     * Caps the modal-outside consumption log at eight lines, counting from zero.
     */
    private static int sConsumeLogged = 0;

    private WindowOverlayStack() {}

    static final boolean SET_LAYOUT_PARAMS =
            !"0".equals(System.getenv("CALVEBEX_WM_SET_LAYOUT_PARAMS"));
    /**
     * A failure in setLayoutParams is swallowed, so the layer is still tracked even if the view
     * rejects the params.
     */
    private static void giveRootItsParams(View v, WindowManager.LayoutParams p) {
        if (!SET_LAYOUT_PARAMS || p == null) return;
        try { v.setLayoutParams(p); } catch (Throwable ignored) {}
    }

    /**
     * A repeated add of a view that is already stacked only replaces its params and returns early,
     * with no attach dispatch, no dirty mark and no log. A new view is appended on top of the
     * stack. The attach work runs after the lock is released, so view callbacks never run while it
     * is held.
     */
    public static void add(View v, ViewGroup.LayoutParams lp) {
        if (v == null) return;
        WindowManager.LayoutParams p = asWlp(lp);
        giveRootItsParams(v, p);
        synchronized (LOCK) {
            for (Layer l : LAYERS) {
                if (l.view == v) { l.params = p; return; }
            }
            LAYERS.add(new Layer(v, p));
        }
        // Clears the view's removed marker before the attach dispatch, so a view that was removed
        // and then added again starts fresh.
        android.app.MacApkFramework.calvebexClearWindowRemoved(v);
        try { android.app.MacApkFramework.calvebexDispatchAttachedToWindow(v); } catch (Throwable ignored) {}
        sDirty = true;
        // The log is diagnostic only; any failure while building it, such as a view whose text
        // lookup throws, is ignored.
        try {
            NativeLog.i("Mac.apk.Overlay", "addView " + v.getClass().getName()
                    + " (stack=" + size() + ") w=" + p.width + " h=" + p.height
                    + " gravity=" + p.gravity + " type=" + p.type
                    + " flags=0x" + Integer.toHexString(p.flags)
                    + " by=" + firstGuestFrame()
                    + " thread=" + Thread.currentThread().getName()
                    + (android.app.MacApkFramework.calvebexInGlRendererCall() ? " gl=1" : "")
                    + " app=" + firstAppFrame()
                    + " text=[" + overlayText(v) + "]");
        } catch (Throwable ignored) {}
    }

    private static String overlayText(View v) {
        StringBuilder out = new StringBuilder();
        collectText(v, out, 0);
        return out.toString();
    }

    /**
     * Walks the tree depth-first and stops below depth 6 or once more than 160 characters are
     * gathered. Because the length check comes before appending, the result can exceed 160 by one
     * item. Non-empty texts are joined with " | ".
     */
    private static void collectText(View v, StringBuilder out, int depth) {
        if (v == null || depth > 6 || out.length() > 160) return;
        if (v instanceof android.widget.TextView) {
            CharSequence t = ((android.widget.TextView) v).getText();
            if (t != null && t.length() > 0) {
                if (out.length() > 0) out.append(" | ");
                out.append(KeyLogPolicy.viewText(
                        (android.widget.TextView) v, t));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), out, depth + 1);
        }
    }

    /**
     * Returns "class.method" for the first stack frame outside the platform, JDK and loader
     * package prefixes, or "?" when every frame is filtered. Its own frame is skipped because it
     * sits under the loader package.
     */
    public static String firstAppFrame() {
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String cls = e.getClassName();
            if (!cls.startsWith("android.")
                    && !cls.startsWith("androidx.")
                    && !cls.startsWith("java.")
                    && !cls.startsWith("javax.")
                    && !cls.startsWith("jdk.")
                    && !cls.startsWith("sun.")
                    && !cls.startsWith("com.calvebex.")
                    && !cls.startsWith("dalvik.")
                    && !cls.startsWith("com.android.internal.")) {
                return cls + "." + e.getMethodName();
            }
        }
        return "?";
    }

    /**
     * Skips frames from this class (nested classes included, since startsWith matches them), the
     * loader's window manager class and android.view.WindowManager. It then joins up to three
     * remaining frames with " <- ", innermost first.
     */
    private static String firstGuestFrame() {
        StringBuilder sb = new StringBuilder();
        int found = 0;
        for (StackTraceElement e : new Throwable().getStackTrace()) {
            String cls = e.getClassName();
            if (cls.startsWith("com.calvebex.loader.WindowOverlayStack")
                    || cls.startsWith("com.calvebex.loader.CalveBexWindowManager")
                    || cls.startsWith("android.view.WindowManager")) continue;
            if (found > 0) sb.append(" <- ");
            sb.append(cls).append('.').append(e.getMethodName());
            if (++found == 3) break;
        }
        return found == 0 ? "?" : sb.toString();
    }

    /**
     * An unknown view is ignored, and the root receives the params only when a layer was actually
     * updated. Params that are not window params are converted, which resets gravity and offsets.
     */
    public static void update(View v, ViewGroup.LayoutParams lp) {
        WindowManager.LayoutParams p = asWlp(lp);
        boolean found = false;
        synchronized (LOCK) {
            for (Layer l : LAYERS) {
                if (l.view == v) { l.params = p; found = true; sDirty = true; break; }
            }
        }
        if (found) giveRootItsParams(v, p);
    }

    /**
     * Scans from the top and removes at most one match; add prevents duplicates. Detach and
     * scheduling happen only when something was removed and outside the lock, so removing a view
     * that is not stacked has no side effects.
     */
    public static void remove(View v) {
        boolean removed = false;
        synchronized (LOCK) {
            for (int i = LAYERS.size() - 1; i >= 0; i--) {
                if (LAYERS.get(i).view == v) { LAYERS.remove(i); sDirty = true; removed = true; break; }
            }
        }
        if (removed) {
            try { android.app.MacApkFramework.calvebexDispatchDetachedFromWindow(v); } catch (Throwable ignored) {}
            try { android.app.MacApkFramework.schedule(); } catch (Throwable ignored) {}
        }
        try {
            if (removed) NativeLog.i("Mac.apk.Overlay", "removeView "
                    + v.getClass().getName() + " (stack now=" + size() + ")");
        } catch (Throwable ignored) {}
    }

    /**
     * Unwraps ContextWrapper base contexts for at most 16 levels. It returns null for a null
     * context, for a non-wrapper that is not an Activity, or when the depth limit is reached.
     */
    private static Activity activityOf(Context ctx) {
        for (int i = 0; ctx != null && i < 16; i++, ctx = ((ContextWrapper) ctx).getBaseContext()) {
            if (ctx instanceof Activity) return (Activity) ctx;
            if (!(ctx instanceof ContextWrapper)) return null;
        }
        return null;
    }

    /**
     * Matching views are collected under the lock and removed afterwards, because remove takes the
     * lock again and fires detach callbacks.
     */
    public static void closeAll(Activity a) {
        if (a == null) return;
        List<View> leaked = new ArrayList<>();
        synchronized (LOCK) {
            for (Layer l : LAYERS) {
                Activity owner = l.ownerActivity != null ? l.ownerActivity.get() : null;
                if (owner == a) leaked.add(l.view);
            }
        }
        for (View v : leaked) {
            try {
                NativeLog.w("Mac.apk.Overlay", a.getClass().getName()
                        + " has leaked window " + v.getClass().getName()
                        + " that was originally added here -- removing it");
            } catch (Throwable ignored) {}
            remove(v);
        }
    }

    /**
     * True whenever some visible, focusable layer received the key, even if that layer did not
     * handle it: OVERLAY_UNHANDLED is 0, and 0 differs from OVERLAY_NONE.
     */
    public static boolean deliverKey(KeyEvent e) {
        return deliverKeyResult(e) != OVERLAY_NONE;
    }

    /**
     * Only the topmost visible layer without FLAG_NOT_FOCUSABLE gets the event, and the method
     * returns after that one layer whether or not it handled it. A dialog with a window callback
     * goes through the callback, a dialog without one dispatches itself, and a layer with no owner
     * dispatches to its view.
     */
    public static int deliverGenericMotion(MotionEvent e) {
        List<Layer> snap = snapshot();
        for (int i = snap.size() - 1; i >= 0; i--) {
            Layer l = snap.get(i);
            View v = l.view;
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int flags = l.params != null ? l.params.flags : 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            Dialog owner = l.owner != null ? l.owner.get() : null;
            Window w = owner != null ? owner.getWindow() : null;
            Window.Callback cb = w != null ? w.getCallback() : null;
            boolean handled;
            try {
                handled = owner != null
                        ? (cb != null ? cb.dispatchGenericMotionEvent(e)
                                      : owner.dispatchGenericMotionEvent(e))
                        : v.dispatchGenericMotionEvent(e);
            } catch (Throwable t) {
                try { NativeLog.w("Mac.apk.Overlay", "overlay generic motion threw: " + t); }
                catch (Throwable ignored) {}
                handled = false;
            }
            // Marked dirty even when unhandled, so any visual change made by the handler is
            // re-rasterized on the next pass.
            sDirty = true;
            return handled ? OVERLAY_HANDLED : OVERLAY_UNHANDLED;
        }
        return OVERLAY_NONE;
    }

    /**
     * Delivers to the topmost touchable layer containing the point. A modal layer that misses
     * still returns true without dispatching, which swallows the event, while a non-modal miss
     * lets the scan continue downward. False means no layer claimed the event.
     */
    public static boolean deliverPointerGeneric(MotionEvent e, float fx, float fy) {
        List<Layer> snap = snapshot();
        for (int i = snap.size() - 1; i >= 0; i--) {
            Layer l = snap.get(i);
            View v = l.view;
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int flags = l.params != null ? l.params.flags : 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            if (l.bounds.contains((int) fx, (int) fy)) {
                // Shifts the event so that its x and y become layer-local. For example, with
                // fx=300, bounds.left=100 and getX()=300, dx is -100 and the new x is 200. The
                // finally block reverts the shift for the caller.
                float dx = fx - l.bounds.left - e.getX();
                float dy = fy - l.bounds.top - e.getY();
                e.offsetLocation(dx, dy);
                try {
                    Dialog owner = l.owner != null ? l.owner.get() : null;
                    Window w = owner != null ? owner.getWindow() : null;
                    Window.Callback cb = w != null ? w.getCallback() : null;
                    if (cb != null) cb.dispatchGenericMotionEvent(e);
                    else v.dispatchGenericMotionEvent(e);
                } catch (Throwable t) {
                    try { NativeLog.w("Mac.apk.Overlay", "overlay wheel threw: " + t); }
                    catch (Throwable ignored) {}
                } finally {
                    e.offsetLocation(-dx, -dy);
                }
                sDirty = true;
                return true;
            }
            // With NOT_FOCUSABLE_IS_NOT_MODAL on, a layer is modal only when neither
            // FLAG_NOT_FOCUSABLE nor FLAG_NOT_TOUCH_MODAL is set. Otherwise only
            // FLAG_NOT_TOUCH_MODAL counts. For example, flags holding just FLAG_NOT_FOCUSABLE give
            // non-modal by default and modal when the variable is "0".
            boolean modal = NOT_FOCUSABLE_IS_NOT_MODAL
                    ? (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0
                    : (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
            if (!modal) continue;
            return true;
        }
        return false;
    }

    /**
     * Compared by identity. It tells the caller that a modal layer absorbed the hover without any
     * view under the point.
     */
    public static final Object HOVER_SWALLOWED = new Object();

    /**
     * Returns the view of the topmost touchable layer that contains the point, HOVER_SWALLOWED
     * when a modal layer misses first, or null when every layer passes the point through.
     */
    public static Object hoverWindowAt(float fx, float fy) {
        List<Layer> snap = snapshot();
        for (int i = snap.size() - 1; i >= 0; i--) {
            Layer l = snap.get(i);
            View v = l.view;
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int flags = l.params != null ? l.params.flags : 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            if (l.bounds.contains((int) fx, (int) fy)) return v;
            boolean modal = NOT_FOCUSABLE_IS_NOT_MODAL
                    ? (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0
                    : (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
            if (modal) return HOVER_SWALLOWED;
        }
        return null;
    }

    /**
     * Finds the target by identity, scanning from the bottom, and skips visibility and flag
     * checks; those are expected from a prior hoverWindowAt call. False means the target is no
     * longer stacked.
     */
    public static boolean deliverGenericToLayer(View target, MotionEvent e, float fx, float fy) {
        List<Layer> snap = snapshot();
        for (Layer l : snap) {
            if (l.view != target) continue;
            float dx = fx - l.bounds.left - e.getX();
            float dy = fy - l.bounds.top - e.getY();
            e.offsetLocation(dx, dy);
            try {
                Dialog owner = l.owner != null ? l.owner.get() : null;
                Window w = owner != null ? owner.getWindow() : null;
                Window.Callback cb = w != null ? w.getCallback() : null;
                if (cb != null) cb.dispatchGenericMotionEvent(e);
                else target.dispatchGenericMotionEvent(e);
            } catch (Throwable t) {
                try { NativeLog.w("Mac.apk.Overlay", "overlay hover threw: " + t); }
                catch (Throwable ignored) {}
            } finally {
                e.offsetLocation(-dx, -dy);
            }
            sDirty = true;
            return true;
        }
        return false;
    }

    public static final int OVERLAY_NONE = -1;

    public static final int OVERLAY_UNHANDLED = 0;

    public static final int OVERLAY_HANDLED = 1;

    /**
     * Routing matches deliverGenericMotion: the topmost visible focusable layer gets the key, and
     * the scan stops at that first layer.
     */
    public static int deliverKeyResult(KeyEvent e) {
        List<Layer> snap = snapshot();
        for (int i = snap.size() - 1; i >= 0; i--) {
            Layer l = snap.get(i);
            View v = l.view;
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int flags = l.params != null ? l.params.flags : 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            Dialog owner = l.owner != null ? l.owner.get() : null;
            Window w = owner != null ? owner.getWindow() : null;
            Window.Callback cb = w != null ? w.getCallback() : null;
            boolean handled;
            try {
                handled = owner != null
                        ? (cb != null ? cb.dispatchKeyEvent(e) : owner.dispatchKeyEvent(e))
                        : v.dispatchKeyEvent(e);
            } catch (Throwable t) {
                try { NativeLog.w("Mac.apk.Overlay", "overlay key threw: " + t); }
                catch (Throwable ignored) {}
                handled = false;
            }
            // The shortcut pass runs only after normal dispatch declines the key and the key is
            // eligible. If the shortcut dispatch throws, handled stays false.
            if (!handled && TouchDispatcher.calvebexShortcutEligible(e)) {
                try {
                    handled = owner != null
                            ? (cb != null ? cb.dispatchKeyShortcutEvent(e)
                                          : owner.dispatchKeyShortcutEvent(e))
                            : v.dispatchKeyShortcutEvent(e);
                } catch (Throwable t) {
                    try { NativeLog.w("Mac.apk.Overlay", "overlay key shortcut threw: " + t); }
                    catch (Throwable ignored) {}
                }
            }
            sDirty = true;
            try {
                // Logs BACK presses only, naming the layer that received them and whether it
                // handled them.
                if (e.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
                    NativeLog.i("Mac.apk.Overlay", "BACK "
                            + (e.getAction() == android.view.KeyEvent.ACTION_DOWN ? "down" : "up")
                            + " -> focused window " + v.getClass().getName()
                            + " handled=" + handled);
                }
            } catch (Throwable ignored) {}
            return handled ? OVERLAY_HANDLED : OVERLAY_UNHANDLED;
        }
        return OVERLAY_NONE;
    }

    public static boolean isEmpty() {
        synchronized (LOCK) { return LAYERS.isEmpty(); }
    }

    public static int size() {
        synchronized (LOCK) { return LAYERS.size(); }
    }

    /**
     * The list is a copy, but the Layer objects in it are shared with the stack, so bounds and
     * params written through a snapshot are seen by later passes.
     */
    public static List<Layer> snapshot() {
        synchronized (LOCK) { return new ArrayList<>(LAYERS); }
    }
    /**
     * Window params are passed through as the same object, so later changes the caller makes to
     * that object reach the layer. Other params keep only width and height, and a null gives
     * default window params. The result is therefore never null, which measureAndLayout relies on.
     */
    private static WindowManager.LayoutParams asWlp(ViewGroup.LayoutParams lp) {
        if (lp instanceof WindowManager.LayoutParams)
            return (WindowManager.LayoutParams) lp;
        WindowManager.LayoutParams out = new WindowManager.LayoutParams();
        if (lp != null) { out.width = lp.width; out.height = lp.height; }
        return out;
    }

    /**
     * Example: surface 1000x800, WRAP_CONTENT params measured at 400x300, gravity 0 treated as
     * CENTER, offsets 0. That gives x=(1000-400)/2=300 and y=(800-300)/2=250, so the bounds are
     * (300,250)-(700,550). It assumes the layer's params are non-null.
     */
    public static void measureAndLayout(Layer l, int surfaceW, int surfaceH) {
        View v = l.view;
        WindowManager.LayoutParams lp = l.params;

        int wSpec = specFor(lp.width, surfaceW);
        int hSpec = specFor(lp.height, surfaceH);
        try { v.measure(wSpec, hSpec); } catch (Throwable ignored) {}
        int mw = v.getMeasuredWidth();
        int mh = v.getMeasuredHeight();
        // A measure that threw or produced zero falls back to an explicit size when one is set.
        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the full surface.
        if (mw <= 0) mw = lp.width >= 0 ? lp.width : surfaceW;
        if (mh <= 0) mh = lp.height >= 0 ? lp.height : surfaceH;
        if (mw > surfaceW) mw = surfaceW;
        if (mh > surfaceH) mh = surfaceH;

        int g = lp.gravity;
        if (g == 0) g = Gravity.CENTER;
        int x, y;
        // An axis without gravity bits is centred.
        int h = g & Gravity.HORIZONTAL_GRAVITY_MASK;
        // For right alignment, lp.x counts from the right edge. For example, with a 400 px window
        // in 1000 px and lp.x=20, x is 580.
        if (h == Gravity.RIGHT || h == Gravity.END) {
            x = surfaceW - mw - lp.x;
        } else if (h == Gravity.CENTER_HORIZONTAL || h == 0) {
            x = (surfaceW - mw) / 2 + lp.x;
        } else {
            // Left-aligned and any other horizontal setting treat lp.x as the left offset.
            x = lp.x;
        }
        int vv = g & Gravity.VERTICAL_GRAVITY_MASK;
        if (vv == Gravity.BOTTOM) {
            y = surfaceH - mh - lp.y;
        } else if (vv == Gravity.CENTER_VERTICAL || vv == 0) {
            y = (surfaceH - mh) / 2 + lp.y;
        } else {
            y = lp.y;
        }

        // Keeps the window inside the surface. For example, a computed x of -50 becomes 0, and
        // x=900 for a 400 px window in 1000 px becomes 600.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x + mw > surfaceW) x = Math.max(0, surfaceW - mw);
        if (y + mh > surfaceH) y = Math.max(0, surfaceH - mh);

        l.bounds.set(x, y, x + mw, y + mh);
        try { v.layout(x, y, x + mw, y + mh); } catch (Throwable ignored) {}
    }

    /**
     * Black with alpha taken from dimAmount. For example, 0.6 gives round(153)=153, so the color
     * is 0x99000000. It returns 0 when FLAG_DIM_BEHIND is absent or the amount is not positive,
     * and amounts above 1 are clamped.
     */
    public static int dimColorFor(Layer l) {
        if (l == null || l.params == null) return 0;
        if ((l.params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == 0) return 0;
        float amt = l.params.dimAmount;
        if (amt <= 0f) return 0;
        if (amt > 1f) amt = 1f;
        int a = Math.round(amt * 255f);
        return (a << 24) | 0x00000000;
    }

    /**
     * Only the topmost visible dimming layer draws a dim, so several dimming windows do not darken
     * the screen repeatedly. It returns -1 when no layer dims.
     */
    public static int topmostDimIndex(List<Layer> snapshot) {
        if (snapshot == null) return -1;
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            Layer l = snapshot.get(i);
            if (l == null || l.view == null) continue;
            if (l.view.getVisibility() != View.VISIBLE) continue;
            if (dimColorFor(l) != 0) return i;
        }
        return -1;
    }

    /**
     * The shadow is drawn first so that it sits beneath the view. Shadow errors are ignored, but
     * errors from view.draw reach the caller.
     */
    public static void drawWindow(Canvas canvas, Layer l) {
        if (l == null || l.view == null) return;
        if (WINDOW_SHADOW) {
            try { drawWindowShadow(canvas, l.view); } catch (Throwable ignored) {}
        }
        l.view.draw(canvas);
    }

    /**
     * Draws nothing unless the view's elevation is positive (NaN fails the check), the view has a
     * size and it has an outline provider.
     */
    static void drawWindowShadow(Canvas canvas, View v) {
        float z = v.getZ();
        if (!(z > 0f)) return;
        int vw = v.getWidth();
        int vh = v.getHeight();
        if (vw <= 0 || vh <= 0) return;
        android.view.ViewOutlineProvider op = v.getOutlineProvider();
        if (op == null) return;
        android.graphics.drawable.Drawable bg = v.getBackground();
        // Resets the background's bounds to the view's size before the outline is read, so an
        // outline taken from the background matches the view.
        if (bg != null) {
            android.graphics.Rect br = bg.getBounds();
            if (br.left != 0 || br.top != 0 || br.right != vw || br.bottom != vh) {
                bg.setBounds(0, 0, vw, vh);
            }
        }
        android.graphics.Outline outline = new android.graphics.Outline();
        outline.setEmpty();
        outline.setAlpha(1f);
        op.getOutline(v, outline);

        android.graphics.Rect r;
        float radius;
        // Outline mode 1 with a non-empty rectangle uses that rectangle and radius. Mode 2 uses
        // the path's rounded bounds only when the helper yields a non-NaN radius. Any other
        // outline draws no shadow.
        if (outline.mMode == 1 && !outline.mRect.isEmpty()) {
            r = new android.graphics.Rect(outline.mRect);
            radius = Math.max(0f, outline.mRadius);
        } else if (outline.mMode == 2 && outline.mPath != null
                && !Float.isNaN(android.app.MacApkFramework.calvebexPathShadowRadius(outline))) {
            android.graphics.RectF rf = new android.graphics.RectF();
            outline.mPath.computeBounds(rf, true);
            r = new android.graphics.Rect(Math.round(rf.left), Math.round(rf.top),
                    Math.round(rf.right), Math.round(rf.bottom));
            if (r.isEmpty()) return;
            radius = Math.max(0f, android.app.MacApkFramework.calvebexPathShadowRadius(outline));
        } else {
            return;
        }

        // Shadow strength is the outline alpha times the view alpha, each clamped to [0,1]; zero
        // skips drawing.
        float shA = Math.max(0f, Math.min(1f, outline.mAlpha));

        float viewAlpha = Math.max(0f, Math.min(1f, v.getAlpha()));
        shA *= viewAlpha;
        if (shA <= 0f) return;

        // Starts from the device's stable density and uses the view's resource density instead
        // whenever that is available and positive.
        float density = (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
        try {
            if (v.getResources() != null && v.getResources().getDisplayMetrics() != null
                    && v.getResources().getDisplayMetrics().density > 0f) {
                density = v.getResources().getDisplayMetrics().density;
            }
        } catch (Throwable ignored) {}

        paintSoftShadow(canvas, r, radius, z, shA, density);
    }

    /**
     * Example: z=8, density=2, alpha=1. The spread is 8 (the cap is 48) and yOff is 4. The rings
     * drawn in order have expansions 8, 6, 4 and 2 with alphas 10, 18, 26 and 34, so the rings
     * pile up darker near the window. The whole shadow is shifted down by yOff.
     */
    public static void paintSoftShadow(Canvas canvas, android.graphics.Rect r, float radius,
                                 float z, float shadowAlpha, float density) {
        float baseAlpha = Math.max(0f, Math.min(1f, shadowAlpha));

        int spread = Math.round(z);
        int maxSpread = Math.round(24f * density);
        if (spread > maxSpread) spread = maxSpread;
        if (spread < 1) spread = 1;

        int yOff = Math.max(1, spread / 2);
        int[] layerAlpha = { 34, 26, 18, 10 };

        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        paint.setStyle(android.graphics.Paint.Style.FILL);

        // Outermost ring first, each ring larger and fainter than the next.
        for (int i = layerAlpha.length - 1; i >= 0; i--) {
            int e = spread * (i + 1) / layerAlpha.length;
            int a = Math.round(layerAlpha[i] * baseAlpha);
            // With a small base alpha, the faint outer rings can round to zero and are skipped.
            if (a <= 0) continue;
            paint.setColor((a & 0xFF) << 24);
            android.graphics.RectF rr = new android.graphics.RectF(
                    r.left - e, r.top - e + yOff, r.right + e, r.bottom + e + yOff);
            float rad = radius + e;
            canvas.drawRoundRect(rr, rad, rad, paint);
        }
    }

    /**
     * MATCH_PARENT measures exactly at the parent size and WRAP_CONTENT measures at most that
     * size. An explicit size is measured exactly even when it is larger than the parent;
     * measureAndLayout clamps it afterwards.
     */
    private static int specFor(int dim, int parentPx) {
        if (dim == WindowManager.LayoutParams.MATCH_PARENT)
            return View.MeasureSpec.makeMeasureSpec(parentPx, View.MeasureSpec.EXACTLY);
        if (dim == WindowManager.LayoutParams.WRAP_CONTENT)
            return View.MeasureSpec.makeMeasureSpec(parentPx, View.MeasureSpec.AT_MOST);
        return View.MeasureSpec.makeMeasureSpec(dim, View.MeasureSpec.EXACTLY);
    }

    static final boolean OVERLAY_OWNER_THREAD =
            !"0".equals(System.getenv("CALVEBEX_OVERLAY_OWNER_THREAD"));
    /**
     * Ensures at most one owner-thread pass is queued at any time.
     */
    private static final AtomicBoolean sOwnerPassPending = new AtomicBoolean(false);
    /**
     * Only the latest size requested is kept. For example, calls with 800x600 and then 1024x768
     * made before the main thread runs lead to one pass at 1024x768.
     */
    private static volatile int sPendingW, sPendingH;
    private static android.os.Handler sOwnerHandler;

    public static void presentForGl(int surfaceW, int surfaceH) {
        // Off the activity thread, coalesce passes and run them on the main looper.
        if (OVERLAY_OWNER_THREAD && !Looper.getMainLooper().isCurrentThread()
                && android.app.MacApkFramework.calvebexRealMainLoopRunning()) {
            // With nothing stacked and no overlay on screen, there is nothing to clear, so no pass
            // is posted.
            if (!sGlOverlayShowing && isEmpty()) return;
            sPendingW = surfaceW;
            sPendingH = surfaceH;
            if (!sOwnerPassPending.compareAndSet(false, true)) return;
            android.os.Handler h = sOwnerHandler;
            if (h == null) {
                h = new android.os.Handler(Looper.getMainLooper());
                sOwnerHandler = h;
            }
            h.post(() -> {
                // The flag is cleared before the pass runs, so a request that arrives during the
                // pass queues another one instead of being lost.
                sOwnerPassPending.set(false);
                try { presentForGlHere(sPendingW, sPendingH); }
                catch (Throwable t) { NativeLog.w("Mac.apk.Overlay", "presentForGl threw: " + t); }
            });
            return;
        }
        // Runs inline on the main thread, when the switch is off, or when the main loop is not
        // running.
        presentForGlHere(surfaceW, surfaceH);
    }

    /**
     * Lays out every visible layer, decides whether a redraw is needed, rasterizes the layers
     * bottom to top with at most one dim, and presents the pixels. The dirty state is cleared only
     * when presenting succeeds.
     */
    private static void presentForGlHere(int surfaceW, int surfaceH) {
        List<Layer> snap = snapshot();
        if (snap.isEmpty()) {
            // Clears the native overlay once, on the first empty pass after a frame was shown. The
            // cached bitmap is dropped even when nothing was showing.
            if (sGlOverlayShowing) {
                try { NativeCocoa.clearOverlayBitmap(); } catch (Throwable ignored) {}
                sGlOverlayShowing = false;
            }

            sOverlayBmp = null;
            return;
        }
        if (surfaceW <= 0 || surfaceH <= 0) return;

        int statusBarH = 0;
        try { statusBarH = StatusBarDriver.heightPx(null); } catch (Throwable ignored) {}
        // The content area removes the status bar and the bottom nav inset from the height, and
        // the side insets from the width, with a minimum of 1. For example, a 1080x1920 surface
        // with a 72 px status bar and no nav insets gives 1080x1848.
        int usableH = Math.max(1, surfaceH - statusBarH
                - StatusBarDriver.navBarInsetBottomPx(null));
        int contentW = Math.max(1, surfaceW
                - StatusBarDriver.navBarInsetLeftPx(null)
                - StatusBarDriver.navBarInsetRightPx(null));
        // Layout runs on every pass, even when nothing will be redrawn, so the bounds used by hit
        // testing follow surface size changes.
        for (Layer l : snap) {
            if (l.view == null || l.view.getVisibility() != View.VISIBLE) continue;
            try {
                measureAndLayout(l, contentW, usableH);
            } catch (Throwable ignored) {}
        }

        if (DIAG && !sLoggedOnce) {
            sLoggedOnce = true;
            try {
                for (Layer l : snap) {
                    if (l.view == null) continue;
                    NativeLog.i("Mac.apk.Overlay", "DIAG layer bounds(content-space)="
                            + l.bounds + " statusBarH=" + statusBarH
                            + " surface=" + surfaceW + "x" + surfaceH);
                    // The root's own left and top already hold the layer bounds from layout, so
                    // only the status bar height is passed as the starting offset.
                    dumpButtonsAbs(l.view, 0, statusBarH);
                }
            } catch (Throwable ignored) {}
        }

        // A layer that moved or changed visibility since the last raster forces a redraw.
        if (RERASTER_ON_RELAYOUT && !sDirty) {
            for (Layer l : snap) {
                boolean drawn = l.view != null
                        && l.view.getVisibility() == View.VISIBLE;
                if (drawn != l.lastRasterDrawn
                        || (drawn && !l.bounds.equals(l.lastRasterBounds))) {
                    sDirty = true;
                    break;
                }
            }
        }
        // When nothing changed, the previously presented frame stays on screen untouched.
        if (!sDirty) return;
        try {
            Bitmap bmp = overlayBitmap(surfaceW, surfaceH);
            Canvas canvas = new Canvas(bmp);

            Paint dimPaint = null;
            // The dim is painted over the whole content area just before its layer, so every lower
            // layer is darkened while the dimming layer and the layers above it are not.
            int dimAt = topmostDimIndex(snap);
            for (int i = 0; i < snap.size(); i++) {
                Layer l = snap.get(i);
                if (l.view == null || l.view.getVisibility() != View.VISIBLE) continue;
                canvas.save();
                // Each layer gets its own save and restore, so the status bar and bounds
                // translations never carry over to the next layer.
                canvas.translate(0, statusBarH);
                int dim = (i == dimAt) ? dimColorFor(l) : 0;
                if (dim != 0) {
                    if (dimPaint == null) {
                        dimPaint = new Paint();
                        dimPaint.setStyle(Paint.Style.FILL);
                    }
                    dimPaint.setColor(dim);
                    canvas.drawRect(0, 0, surfaceW, usableH, dimPaint);
                }
                canvas.translate(l.bounds.left, l.bounds.top);
                try { drawWindow(canvas, l); } catch (Throwable ignored) {}
                canvas.restore();
            }

            int[] live = android.app.MacApkFramework.calvebexLiveArgbOrNull(bmp);
            int[] pixels;
            // Uses the helper's pixel array when one is returned; otherwise the pixels are copied
            // out row by row into a new surfaceW*surfaceH array.
            if (live != null) {
                pixels = live;
            } else {
                pixels = new int[surfaceW * surfaceH];
                bmp.getPixels(pixels, 0, surfaceW, 0, 0, surfaceW, surfaceH);
            }
            PresentSink sink = sPresentSink;
            if (sink != null) {
                sink.present(pixels, surfaceW, surfaceH);
            } else {
                NativeCocoa.presentOverlayBitmap(pixels, surfaceW, surfaceH);
            }
            // Without reuse, each frame's bitmap is freshly allocated, so it is recycled once its
            // pixels are handed over.
            if (!OVERLAY_REUSE) {
                bmp.recycle();
            }
            // Reached only when presenting did not throw. After a failure, sDirty stays set and
            // the next pass tries again.
            sGlOverlayShowing = true;
            sDirty = false;
            for (Layer l : snap) {
                l.lastRasterDrawn = l.view != null && l.view.getVisibility() == View.VISIBLE;
                l.lastRasterBounds.set(l.bounds);
            }
        } catch (Throwable t) {
            try { NativeLog.w("Mac.apk.Overlay", "presentForGl threw: " + t); } catch (Throwable ignored) {}
        }
    }

    private static void dumpButtonsAbs(View v, int absLeft, int absTop) {
        if (v == null) return;
        int l = absLeft + v.getLeft();
        int t = absTop + v.getTop();
        if (v instanceof Button) {
            Button b = (Button) v;
            NativeLog.i("Mac.apk.Overlay", "DIAG Button text=\""
                    + KeyLogPolicy.viewText(b, b.getText())
                    + "\" abs=(" + l + "," + t + ")-("
                    + (l + v.getWidth()) + "," + (t + v.getHeight()) + ") vis="
                    + v.getVisibility());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dumpButtonsAbs(g.getChildAt(i), l, t);
        }
    }

    /**
     * Chooses between the two modality rules used by every hit test in this class.
     */
    static final boolean NOT_FOCUSABLE_IS_NOT_MODAL =
            !"0".equals(System.getenv("CALVEBEX_OVERLAY_NOTFOCUSABLE_NONMODAL"));
    static final boolean GESTURE_PIN =
            !"0".equals(System.getenv("CALVEBEX_OVERLAY_GESTURE_PIN"));
    static final boolean RAW_SCREEN =
            !"0".equals(System.getenv("CALVEBEX_OVERLAY_RAW_SCREEN"));

    /**
     * The receiver of the current gesture: none, the activity beneath the overlays, or one overlay
     * layer.
     */
    private static final int PIN_NONE = 0;
    private static final int PIN_ACTIVITY = 1;
    private static final int PIN_OVERLAY = 2;
    private static int sPinKind = PIN_NONE;
    private static Layer sPinLayer = null;
    /**
     * True when the pinned layer was reached as a modal miss, which means later events of the
     * gesture are hit-tested again instead of being sent straight to that layer.
     */
    private static boolean sPinOutside = false;

    private static void clearPin() { sPinKind = PIN_NONE; sPinLayer = null; sPinOutside = false; }

    /**
     * Pins the gesture to the activity ahead of time. A later deliverTouch with ACTION_DOWN clears
     * this pin and decides again.
     */
    public static void calvebexGestureDown() {
        if (!GESTURE_PIN) return;
        sPinKind = PIN_ACTIVITY; sPinLayer = null; sPinOutside = false;
    }

    public static boolean gesturePinnedToOverlay() {
        return GESTURE_PIN && sPinKind == PIN_OVERLAY;
    }

    /**
     * Down time shared by every synthesized overlay event, reset on each ACTION_DOWN.
     */
    private static long sOverlayDownTime;

    /**
     * Returns true when overlays consume the event. A gesture pinned to the activity returns false
     * for all its later events. A gesture pinned to a layer that has since been removed is
     * swallowed until it ends. A gesture pinned inside a layer goes straight to that layer
     * wherever the pointer moves.
     */
    public static boolean deliverTouch(int calvebexAction, float screenX, float screenY) {
        List<Layer> snap = snapshot();
        boolean terminal = calvebexAction == MotionEvent.ACTION_UP
                || calvebexAction == MotionEvent.ACTION_CANCEL;

        // A gesture stays with whoever received its DOWN until UP or CANCEL.
        if (GESTURE_PIN) {
            if (calvebexAction == MotionEvent.ACTION_DOWN) {
                clearPin();
            } else if (sPinKind == PIN_ACTIVITY) {
                if (terminal) clearPin();
                return false;
            } else if (sPinKind == PIN_OVERLAY) {
                Layer pl = sPinLayer;
                if (pl == null || !snap.contains(pl)) {
                    if (terminal) clearPin();
                    return true;
                }
                if (!sPinOutside && pl.view != null) {
                    dispatchTo(pl.view, pl, calvebexAction, screenX, screenY, 0);
                    sDirty = true;
                    if (terminal) clearPin();
                    return true;
                }

            }
        }

        boolean consumed = hitTestDeliver(snap, calvebexAction, screenX, screenY);

        if (GESTURE_PIN) {

            // A DOWN that no overlay takes sends the rest of the gesture to the activity, even if
            // it later crosses an overlay.
            if (calvebexAction == MotionEvent.ACTION_DOWN && !consumed) {
                sPinKind = PIN_ACTIVITY;
            }
            if (terminal) clearPin();
        }
        return consumed;
    }

    /**
     * The topmost touchable layer containing the point receives the event. A non-modal miss passes
     * the point through, after an ACTION_OUTSIDE on DOWN when the layer watches outside touches. A
     * modal miss consumes the event.
     */
    private static boolean hitTestDeliver(List<Layer> snap, int calvebexAction,
                                          float screenX, float screenY) {
        for (int i = snap.size() - 1; i >= 0; i--) {
            Layer l = snap.get(i);
            View v = l.view;
            if (v == null || v.getVisibility() != View.VISIBLE) continue;
            int flags = l.params != null ? l.params.flags : 0;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;

            if (l.bounds.contains((int) screenX, (int) screenY)) {
                if (GESTURE_PIN && calvebexAction == MotionEvent.ACTION_DOWN) {
                    sPinKind = PIN_OVERLAY; sPinLayer = l; sPinOutside = false;
                }
                dispatchTo(v, l, calvebexAction, screenX, screenY, 0);
                sDirty = true;
                return true;
            }

            boolean modal = NOT_FOCUSABLE_IS_NOT_MODAL
                    ? (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0
                    : (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0;
            if (!modal) {
                if (NOT_FOCUSABLE_IS_NOT_MODAL
                        && (flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0
                        && calvebexAction == MotionEvent.ACTION_DOWN) {
                    dispatchTo(v, l, MotionEvent.ACTION_OUTSIDE, screenX, screenY, 4);
                    sDirty = true;
                }
                continue;
            }

            if (sConsumeLogged++ < 8) {
                try { NativeLog.i("Mac.apk.Overlay", "touch CONSUMED as modal-outside by "
                        + v.getClass().getName() + " bounds=" + l.bounds
                        + " flags=0x" + Integer.toHexString(flags)
                        + " at (" + screenX + "," + screenY + ")"); }
                catch (Throwable ignored) {}
            }
            if (GESTURE_PIN && calvebexAction == MotionEvent.ACTION_DOWN) {
                sPinKind = PIN_OVERLAY; sPinLayer = l; sPinOutside = true;
            }
            dispatchTo(v, l, MotionEvent.ACTION_OUTSIDE, screenX, screenY, 4);
            try {
                Dialog owner = l.owner != null ? l.owner.get() : null;
                // After the ACTION_OUTSIDE, the owner dialog is cancelled only when the framework
                // helper reports that it cancels on outside touches; the event is consumed either
                // way.
                if (owner != null && android.app.MacApkFramework.calvebexCancelOnTouchOutside(owner)) owner.cancel();
            } catch (Throwable ignored) {}
            return true;
        }
        return false;
    }

    /**
     * Builds a layer-local event and dispatches it. For example, bounds at (100,50) and a screen
     * point (250,80) become (150,30). With RAW_SCREEN, the event is made at screen coordinates and
     * then offset by the same amount.
     */
    private static void dispatchTo(View v, Layer l, int calvebexAction,
                                   float screenX, float screenY, int edgeFlags) {
        long now = android.os.SystemClock.uptimeMillis();
        float lx = screenX - l.bounds.left;
        float ly = screenY - l.bounds.top;
        if (calvebexAction == MotionEvent.ACTION_DOWN) {
            sOverlayDownTime = now;
        }
        // Before any overlay DOWN has been seen, the event uses its own time as its down time.
        long down = sOverlayDownTime != 0L ? sOverlayDownTime : now;
        MotionEvent e;
        if (RAW_SCREEN) {
            e = TouchDispatcher.touchEvent(down, now, calvebexAction, screenX, screenY, 0);
            e.offsetLocation(-l.bounds.left, -l.bounds.top);
        } else {
            e = TouchDispatcher.touchEvent(down, now, calvebexAction, lx, ly, 0);
        }
        if (edgeFlags != 0) e.setEdgeFlags(edgeFlags);
        try {
            v.dispatchTouchEvent(e);
        } catch (Throwable t) {
            try { NativeLog.w("Mac.apk.Overlay", "overlay touch threw: " + t); }
            catch (Throwable ignored) {}
        } finally {
            // The event is created here, so it is recycled here after dispatch, even if dispatch
            // threw.
            e.recycle();
        }
    }
}
