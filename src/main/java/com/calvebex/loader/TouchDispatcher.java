package com.calvebex.loader;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Host input reaching the app's windows: real-input notes, key delivery to the focused window,
 * key-bind presses as virtual fingers, and one-pointer touch events.
 */
public final class TouchDispatcher {
    private TouchDispatcher() {}

    private static final String TAG = "Mac.apk.Touch";

    /** When real input last arrived (System.nanoTime), or 0 if never. */
    static volatile long sLastRealInputNanos;

    /** Marks that real user input just happened on a host view (a click in a host window). */
    public static void noteRealInputFromHostView() {
        sLastRealInputNanos = System.nanoTime();
    }

    /**
     * Whether the content view's input is driven by the host's GL path rather than by the view
     * tree. This host has no GL path: every content view gets its input through its window.
     */
    public static boolean hostInputTree(View content) {
        return false;
    }

    /** Delivers a key to the topmost focused window: an overlay window, else the activity's. */
    public static boolean dispatchKeyToFocusedWindow(Activity activity, KeyEvent event) {
        int overlay = WindowOverlayStack.deliverKeyResult(event);
        if (overlay != WindowOverlayStack.OVERLAY_NONE) return overlay == WindowOverlayStack.OVERLAY_HANDLED;
        if (activity == null) return false;
        Window w = activity.getWindow();
        Window.Callback cb = w != null ? w.getCallback() : null;
        return cb != null ? cb.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
    }

    /**
     * Queues the event into the input queue a NativeActivity took from its window
     * ({@code Window.takeInputQueue}). Native app code does not run on this host, so no window
     * holds a taken queue and the event always goes on to the window callback (false).
     */
    public static boolean deliverToTakenInputQueue(Activity activity, InputEvent event) {
        return false;
    }

    /** Pixels per host point of the window (2 on a Retina display). */
    public static float calvebexBackingScale() {
        return NativeCocoa.backingScale();
    }

    /**
     * Whether a key the window did not handle is tried as a keyboard shortcut: a fresh down of
     * a non-modifier key with Control (or the Mac's Command, sent as Meta) held.
     */
    public static boolean calvebexShortcutEligible(KeyEvent e) {
        return e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0
                && !KeyEvent.isModifierKey(e.getKeyCode()) && (e.isCtrlPressed() || e.isMetaPressed());
    }

    /** A one-pointer touch-screen event at (x, y). */
    public static MotionEvent touchEvent(long downTime, long eventTime, int action, float x, float y, int metaState) {
        MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, metaState);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        return e;
    }

    // === Key-bind fingers =======================================================================

    /** One held key-bind press: a virtual finger. */
    private static final class Finger {
        final int bindId, pointerId;
        final float x, y;
        Finger(int bindId, int pointerId, float x, float y) {
            this.bindId = bindId;
            this.pointerId = pointerId;
            this.x = x;
            this.y = y;
        }
    }

    /** Held fingers in press order; guarded by the class lock, used on the main thread. */
    private static final List<Finger> sFingers = new ArrayList<>();
    private static long sBindDownTime;
    /** The gesture went to an overlay window, which takes one pointer: the first finger. */
    private static boolean sBindToOverlay;

    /**
     * Presses a virtual finger keyed by {@code bindId} at surface pixel (x, y): a DOWN when no
     * other bind is held, else a POINTER_DOWN, into the overlay windows or the top activity. A
     * second press of a bind already held is ignored.
     */
    public static void calvebexKeyBindDown(int bindId, float xPx, float yPx) {
        onMain(() -> {
            synchronized (TouchDispatcher.class) {
                for (Finger f : sFingers) if (f.bindId == bindId) return;
                int id = 0;
                while (pointerIdTaken(id)) id++;
                Finger finger = new Finger(bindId, id, xPx, yPx);
                long now = SystemClock.uptimeMillis();
                if (sFingers.isEmpty()) {
                    sBindDownTime = now;
                    sFingers.add(finger);
                    sBindToOverlay = WindowOverlayStack.deliverTouch(MotionEvent.ACTION_DOWN, xPx, yPx);
                    if (!sBindToOverlay) toActivity(MotionEvent.ACTION_DOWN, now);
                    return;
                }
                sFingers.add(finger);
                if (!sBindToOverlay) toActivity(MotionEvent.ACTION_POINTER_DOWN
                        | ((sFingers.size() - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), now);
            }
        });
    }

    /** Lifts the finger of {@code bindId}: POINTER_UP, or UP when it is the last one held. */
    public static void calvebexKeyBindUp(int bindId) {
        onMain(() -> {
            synchronized (TouchDispatcher.class) {
                int index = -1;
                for (int i = 0; i < sFingers.size(); i++) if (sFingers.get(i).bindId == bindId) index = i;
                if (index < 0) return;
                long now = SystemClock.uptimeMillis();
                Finger f = sFingers.get(index);
                if (sBindToOverlay) {
                    // The overlay got the first finger only; the gesture ends when it lifts.
                    if (index == 0) WindowOverlayStack.deliverTouch(MotionEvent.ACTION_UP, f.x, f.y);
                } else if (sFingers.size() == 1) {
                    toActivity(MotionEvent.ACTION_UP, now);
                } else {
                    toActivity(MotionEvent.ACTION_POINTER_UP | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), now);
                }
                sFingers.remove(index);
                if (sBindToOverlay && index == 0) sFingers.clear();
            }
        });
    }

    private static boolean pointerIdTaken(int id) {
        for (Finger f : sFingers) if (f.pointerId == id) return true;
        return false;
    }

    /** Sends the held fingers, as one event, to the top activity. */
    private static void toActivity(int action, long now) {
        Activity a = ActivityHost.peek();
        if (a == null) return;
        int n = sFingers.size();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            Finger f = sFingers.get(i);
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = f.pointerId;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = f.x;
            coords[i].y = f.y;
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        MotionEvent e = MotionEvent.obtain(sBindDownTime, now, action, n, props, coords, 0, 0, 1f, 1f,
                0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            a.dispatchTouchEvent(e);
        } catch (Throwable t) {
            NativeLog.w(TAG, "key-bind touch threw: " + t);
        } finally {
            e.recycle();
        }
    }

    private static void onMain(Runnable r) {
        if (Looper.getMainLooper().isCurrentThread()) r.run();
        else ActivityHost.calvebexPostOnOwner(r);
    }
}
