package com.calvebex.loader;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Host input reaching the app's windows: the native window's key, mouse, wheel and trackpad
 * up-calls (surface pixels, the window drawn under the status bar), the navigation bar's
 * buttons, the tilt feed, replay of a recording, real-input notes, key delivery to the focused
 * window, key-bind presses as virtual fingers, and one-pointer touch events.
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
     * Presses a virtual finger keyed by {@code bindId} at surface pixel (x, y), in the window
     * drawn under the status bar: a DOWN when no
     * other bind is held, else a POINTER_DOWN, into the overlay windows or the top activity. A
     * second press of a bind already held is ignored.
     */
    public static void calvebexKeyBindDown(int bindId, float xPx, float surfaceYPx) {
        float yPx = surfaceYPx - statusPx();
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

    // === The native window's up-calls ==========================================================

    private static final TrackpadGestureMapper sTrackpad = new TrackpadGestureMapper();
    private static long sDownTime;
    /** The key of the navigation-bar button a gesture pressed, 0 when none. */
    private static int sNavKey;
    private static final int[] NAV_KEYS = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH};

    private static int surfaceW() { return DisplayConfig.realWidthPx(); }

    private static int surfaceH() { return DisplayConfig.realHeightPx(); }

    /** The status bar's height: the app's window is drawn that far down the surface. */
    private static int statusPx() {
        Activity top = ActivityHost.peek();
        return StatusBarDriver.heightPx(top != null ? top.getWindow().peekDecorView() : null);
    }

    /** A Mac key, as the native key path hands it on: the features that take keys, then the window. */
    public static void key(int action, int keyCode, int unicode, int meta) {
        NativeLog.i(TAG, (action == 0 ? "key down " : "key up ") + KeyLogPolicy.key(keyCode, unicode, meta));
        if (InputRecorder.ON) InputRecorder.key(action, keyCode, unicode, meta);
        if (action == KeyEvent.ACTION_DOWN) noteRealInputFromHostView();
        if (TiltControl.handleKey(action, keyCode)) return;
        if (ArrowPad.handleKey(action, keyCode)) return;
        if (SpaceTap.handleKey(action, keyCode, surfaceW(), surfaceH())) return;
        KeyBindProfiles.Profile p = KeyBindProfiles.active();
        KeyBindProfiles.Binding b = p != null ? p.forKey(keyCode) : null;
        if (b != null) {
            if (action == KeyEvent.ACTION_DOWN) calvebexKeyBindDown(keyCode, b.nx * surfaceW(), b.ny * surfaceH());
            else calvebexKeyBindUp(keyCode);
            return;
        }
        systemKey(action, keyCode, meta);
    }

    private static void systemKey(int action, int keyCode, int meta) {
        long now = SystemClock.uptimeMillis();
        dispatchKeyToFocusedWindow(ActivityHost.peek(), new KeyEvent(now, now, action, keyCode, 0, meta,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
    }

    /**
     * The mouse on the surface at pixel (x, y): a press on a navigation-bar button is that
     * button's key; else the overlay windows first, then the app's window, both drawn under the
     * status bar.
     */
    public static void touch(int action, float x, float y) {
        if (InputRecorder.ON) {
            float k = calvebexBackingScale();
            InputRecorder.pointer(action, x / k, NativeCocoa.phoneHeight() - y / k, NativeCocoa.phoneWidth(), NativeCocoa.phoneHeight());
        }
        if (action == MotionEvent.ACTION_DOWN) {
            sDownTime = SystemClock.uptimeMillis();
            noteRealInputFromHostView();
            Activity a = ActivityHost.peek();
            View decor = a != null ? a.getWindow().peekDecorView() : null;
            sNavKey = 0;
            for (int i = 0; i < NAV_KEYS.length; i++) {
                int[] r = StatusBarDriver.navButtonHitRect(decor, surfaceW(), surfaceH(), i);
                if (r != null && x >= r[0] && y >= r[1] && x < r[2] && y < r[3]) sNavKey = NAV_KEYS[i];
            }
            if (sNavKey != 0) {
                systemKey(KeyEvent.ACTION_DOWN, sNavKey, 0);
                return;
            }
            WindowOverlayStack.calvebexGestureDown();
        }
        if (sNavKey != 0) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                systemKey(KeyEvent.ACTION_UP, sNavKey, 0);
                sNavKey = 0;
            }
            return;
        }
        y -= statusPx();
        if (WindowOverlayStack.deliverTouch(action, x, y)) return;
        Activity top = ActivityHost.peek();
        if (top == null) return;
        MotionEvent e = touchEvent(sDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        try {
            top.dispatchTouchEvent(e);
        } finally {
            e.recycle();
        }
    }

    /** The wheel: a scroll event to the window under the pointer; unhandled, the scrollable view there scrolls. */
    public static void wheel(float x, float surfaceY, float lines) {
        float y = surfaceY - statusPx();
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.x = x;
        pc.y = y;
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, -lines);
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0);
        try {
            if (WindowOverlayStack.deliverPointerGeneric(e, x, y)) return;
            Activity top = ActivityHost.peek();
            if (top == null || top.dispatchGenericMotionEvent(e) || !WheelScroll.VIEWS) return;
            View v = scrollableAt(top.getWindow().getDecorView(), x, y, lines > 0 ? 1 : -1);
            if (v != null) v.scrollBy(0, Math.round(lines * 48 * top.getResources().getDisplayMetrics().density));
        } finally {
            e.recycle();
        }
    }

    private static View scrollableAt(View v, float x, float y, int dir) {
        if (v.getVisibility() != View.VISIBLE || x < v.getLeft() || y < v.getTop() || x >= v.getRight() || y >= v.getBottom())
            return null;
        if (v instanceof ViewGroup g) {
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View hit = scrollableAt(g.getChildAt(i), x - v.getLeft() + v.getScrollX(), y - v.getTop() + v.getScrollY(), dir);
                if (hit != null) return hit;
            }
        }
        return v.canScrollVertically(dir) ? v : null;
    }

    /** One trackpad frame (pad-relative 0..1 points); two-finger gestures become multi-touch on the app's window. */
    public static void trackpad(int n, int[] ids, int[] phases, float[] xs, float[] ys) {
        long now = SystemClock.uptimeMillis();
        TrackpadGestureMapper.Sink sink = TouchDispatcher::gesture;
        long tick = sTrackpad.onFrame(now, n, ids, phases, xs, ys, 0, 0, surfaceW() / 2f, surfaceH() / 2f,
                surfaceW(), surfaceH(), WindowOverlayStack.isEmpty(), sink);
        if (tick >= 0) new Handler(Looper.getMainLooper()).postDelayed(
                () -> sTrackpad.onTick(SystemClock.uptimeMillis(), WindowOverlayStack.isEmpty(), sink), tick);
    }

    /** A mapped trackpad motion (surface pixels), as one multi-pointer event to the top activity. */
    static void gesture(TrackpadGestureMapper.Motion m) {
        if (InputRecorder.ON) InputRecorder.motions(List.of(m));
        Activity top = ActivityHost.peek();
        if (top == null) return;
        int n = m.ids.length, status = statusPx();
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            pp[k] = new MotionEvent.PointerProperties();
            pp[k].id = m.ids[k];
            pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[k] = new MotionEvent.PointerCoords();
            pc[k].x = m.xs[k];
            pc[k].y = m.ys[k] - status;
            pc[k].pressure = 1f;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(m.downTime, now, m.action | (m.index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                n, pp, pc, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            top.dispatchTouchEvent(e);
        } finally {
            e.recycle();
        }
    }

    /**
     * The accelerometer reading Tilt Control gives now: a device leaned as it samples
     * (x = -g sin roll, y = -g sin pitch, z = g cos roll cos pitch); level while it is off.
     */
    public static float[] tiltAccelerometer() {
        float[] t = new float[4];
        if (TiltControl.isEnabled()) TiltControl.sample(System.nanoTime(), t);
        double roll = Math.toRadians(t[0]), pitch = Math.toRadians(t[1]);
        float g = SensorManager.STANDARD_GRAVITY;
        return new float[] {(float) (-g * Math.sin(roll)), (float) (-g * Math.sin(pitch)),
                (float) (g * Math.cos(roll) * Math.cos(pitch))};
    }

    // === Replay of a recording =================================================================

    /** The running app as replay sees it: recorded lines enter where the native input does. */
    private static final InputRecorder.Sink REPLAY_SINK = new InputRecorder.Sink() {
        @Override public float[] windowPts() { return new float[] {NativeCocoa.phoneWidth(), NativeCocoa.phoneHeight()}; }
        @Override public String packageName() {
            Manifest m = Boot.calvebexManifest();
            return m != null ? m.packageName : null;
        }
        @Override public float scale() { return calvebexBackingScale(); }
        @Override public void pointer(int action, float px, float py) { onMainAndWait(() -> touch(action, px, py)); }
        @Override public void key(int action, int keyCode, int unicode, int metaState) {
            onMainAndWait(() -> TouchDispatcher.key(action, keyCode, unicode, metaState));
        }
        @Override public void motions(List<TrackpadGestureMapper.Motion> list) {
            onMainAndWait(() -> { for (TrackpadGestureMapper.Motion m : list) gesture(m); });
        }
    };

    /** Replays the recording {@code CALVEBEX_INJECT_FILE} names, once the app's first activity is up. */
    public static void replayIfConfigured() {
        String file = System.getenv("CALVEBEX_INJECT_FILE");
        if (file == null || file.isEmpty()) return;
        Thread t = new Thread(() -> {
            try {
                for (int n = 0; ActivityHost.peek() == null && n < 200; n++) Thread.sleep(50);
                replay(Path.of(file));
            } catch (Exception e) {
                NativeLog.w(TAG, "replay of " + file + ": " + e);
            }
        }, "calvebex-inject");
        t.setDaemon(true);
        t.start();
    }

    /** Replays a recording on this thread at its recorded times; the session, or null for an empty file. */
    static InputRecorder.Replay replay(Path file) throws IOException, InterruptedException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        if (lines.isEmpty()) return null;
        InputRecorder.Replay r = InputRecorder.Replay.begin(lines.get(0), REPLAY_SINK);
        for (String line : lines.subList(1, lines.size())) {
            if (r.refused) break;
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty() || t[0].startsWith("#")) continue;
            int from = t[0].startsWith("+") ? 1 : 0;
            if (from == 1) r.waitUntil(Long.parseLong(t[0].substring(1)));
            if (t.length <= from) continue;
            int handled = r.handle(String.join(" ", java.util.Arrays.copyOfRange(t, from, t.length)));
            if (handled == 2) return r;
            if (handled == 1) continue;
            if (inject(t, from, r.sink)) r.events++;
            else r.skipped++;
        }
        r.done(r.refused ? "refused" : "end of file");
        return r;
    }

    private static long sReplayDownTime;

    /** One ptr, keyev or mptr line into the sink; false for a line of another kind or an unreadable one. */
    private static boolean inject(String[] t, int k, InputRecorder.Sink sink) {
        try {
            switch (t[k]) {
                case "ptr" -> sink.pointer(Integer.parseInt(t[k + 1]), Float.parseFloat(t[k + 2]), Float.parseFloat(t[k + 3]));
                case "keyev" -> sink.key(Integer.parseInt(t[k + 1]), Integer.parseInt(t[k + 2]),
                        Integer.parseInt(t[k + 3]), Integer.parseInt(t[k + 4]));
                case "mptr" -> {
                    int n = t.length - k - 3;
                    int[] ids = new int[n];
                    float[] xs = new float[n], ys = new float[n];
                    for (int i = 0; i < n; i++) {
                        String[] p = t[k + 3 + i].split(":");
                        ids[i] = Integer.parseInt(p[0]);
                        xs[i] = Float.parseFloat(p[1]);
                        ys[i] = Float.parseFloat(p[2]);
                    }
                    int action = Integer.parseInt(t[k + 1]);
                    if (action == MotionEvent.ACTION_DOWN) sReplayDownTime = SystemClock.uptimeMillis();
                    sink.motions(List.of(new TrackpadGestureMapper.Motion(action, Integer.parseInt(t[k + 2]),
                            sReplayDownTime, ids, xs, ys)));
                }
                default -> { return false; }
            }
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void onMainAndWait(Runnable r) {
        if (Looper.getMainLooper().isCurrentThread()) {
            r.run();
            return;
        }
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(r, null);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            task.get();
        } catch (Exception e) {
            NativeLog.w(TAG, "replayed input threw: " + e);
        }
    }
}
