package com.calvebex.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for the macOS side's input and frame loop (the Cocoa window's key, mouse, trackpad
 * and resize callbacks, the GameController layer and the motion sensor): it reads typed commands,
 * one a line, and makes the up-calls the native side makes into the runtime; {@code frame} draws
 * the app's window and the overlay windows and presents them (PNG files, see {@link NativeCocoa}).
 * Started by Boot when {@code CALVEBEX_HOST_INPUT} names a command file ({@code -}: standard input).
 *
 * <pre>
 * key down|up CODE [UNICODE [META]]   a key of the Mac keyboard (Android key codes)
 * touch down|move|up X Y              the mouse on the window (surface pixels)
 * wheel X Y DY                        the scroll wheel (DY lines, positive: down)
 * pad connect H NAME [VENDOR PRODUCT] a game controller; pad disconnect H
 * pad buttons H MASK                  the pressed buttons (GamepadBridge BTN_* bits)
 * pad stick H X Y / pad hat H X Y     left stick, d-pad hat (-1..1)
 * trackpad ID:PHASE:X:Y ...           one trackpad frame (pad-relative 0..1; phases 0..4)
 * tilt ROLL PITCH                     the Mac's motion sensor lean (degrees)
 * menu tilt|arrowpad|spacetap         the app menu's switches; menu profile NAME|-
 * menu language TAG|-                 the app menu's language (a BCP 47 tag; -: the system's)
 * resize W H                          the window's new size in points
 * wait MS / frame / quit
 * </pre>
 */
public final class HostInput {
    private HostInput() {}

    private static final String TAG = "HostInput";
    private static final TrackpadGestureMapper sTrackpad = new TrackpadGestureMapper();
    /** Per controller handle: {buttons, x, y, z, rz, lt, rt, hatX, hatY}. */
    private static final HashMap<Long, float[]> sPads = new HashMap<>();

    /** Starts reading the commands {@code CALVEBEX_HOST_INPUT} names, on a thread of its own. */
    public static void startIfConfigured() {
        String src = System.getenv("CALVEBEX_HOST_INPUT");
        if (src == null || src.isEmpty()) return;
        Thread t = new Thread(() -> {
            try (Reader r = "-".equals(src) ? new InputStreamReader(System.in) : new FileReader(src);
                 BufferedReader in = new BufferedReader(r)) {
                // Input reaches the window once the app's first activity is up (at most 10 s).
                for (int n = 0; ActivityHost.peek() == null && n < 200; n++) Thread.sleep(50);
                for (String line; (line = in.readLine()) != null; ) {
                    if (!command(line)) break;
                }
            } catch (Exception e) {
                NativeLog.w(TAG, "input source " + src + ": " + e);
            }
        }, "calvebex-host-input");
        t.setDaemon(true);
        t.start();
    }

    /** Runs one command on the main thread (waits are slept here); false after {@code quit}. */
    public static boolean command(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        if (a[0].equals("quit")) return false;
        if (a[0].equals("wait")) {
            if (Looper.getMainLooper().isCurrentThread()) org.robolectric.shadows.ShadowLooper.idleMainLooper(Long.parseLong(a[1]), java.util.concurrent.TimeUnit.MILLISECONDS);
            else Thread.sleep(Long.parseLong(a[1]));
            return true;
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            run(a);
            return null;
        });
        if (Looper.getMainLooper().isCurrentThread()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
        task.get();
        return true;
    }

    private static int i(String s) { return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s); }

    private static float f(String s) { return Float.parseFloat(s); }

    private static int surfaceW() { return DisplayConfig.realWidthPx(); }

    private static int surfaceH() { return DisplayConfig.realHeightPx(); }

    private static void run(String[] a) {
        switch (a[0]) {
            case "key" -> key(a[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, i(a[2]),
                    a.length > 3 ? i(a[3]) : 0, a.length > 4 ? i(a[4]) : 0);
            case "touch" -> touch(a[1].equals("down") ? MotionEvent.ACTION_DOWN
                    : a[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, f(a[2]), f(a[3]));
            case "wheel" -> wheel(f(a[1]), f(a[2]), f(a[3]));
            case "pad" -> pad(a);
            case "trackpad" -> trackpad(a);
            case "tilt" -> {
                TiltControl.setTarget(f(a[1]), f(a[2]));
                feedTilt();
            }
            case "menu" -> {
                switch (a[1]) {
                    case "tilt" -> TiltControl.toggle();
                    case "arrowpad" -> ArrowPad.toggle();
                    case "spacetap" -> SpaceTap.toggle();
                    case "profile" -> KeyBindProfiles.selectFromMenu("-".equals(a[2]) ? null : a[2]);
                    case "language" -> {
                        AppLanguages.select("-".equals(a[2]) ? null : a[2]);
                        NativeLog.i(TAG, "languages menu " + String.join(" ", AppLanguages.supportedTags())
                                + ", selected " + AppLanguages.selectedTag());
                    }
                    default -> throw new IllegalArgumentException("menu " + a[1]);
                }
            }
            case "resize" -> {
                NativeCocoa.setPhoneSize(f(a[1]), f(a[2]));
                float k = android.util.DisplayMetrics.DENSITY_DEVICE_STABLE / 160f;
                DisplayConfig.calvebexNoteSurfaceSize(Math.round(f(a[1]) * k), Math.round(f(a[2]) * k));
            }
            case "frame" -> frame();
            default -> throw new IllegalArgumentException("unknown command " + String.join(" ", a));
        }
    }

    /** A Mac key, as the native key path hands it on: the features that take keys, then the window. */
    static void key(int action, int keyCode, int unicode, int meta) {
        NativeLog.i("Mac.apk.Touch", (action == 0 ? "key down " : "key up ") + KeyLogPolicy.key(keyCode, unicode, meta));
        if (InputRecorder.ON) InputRecorder.key(action, keyCode, unicode, meta);
        if (action == KeyEvent.ACTION_DOWN) TouchDispatcher.noteRealInputFromHostView();
        if (TiltControl.handleKey(action, keyCode)) {
            feedTilt();
            return;
        }
        if (ArrowPad.handleKey(action, keyCode)) return;
        if (SpaceTap.handleKey(action, keyCode, surfaceW(), surfaceH())) return;
        KeyBindProfiles.Profile p = KeyBindProfiles.active();
        KeyBindProfiles.Binding b = p != null ? p.forKey(keyCode) : null;
        if (b != null) {
            if (action == KeyEvent.ACTION_DOWN) TouchDispatcher.calvebexKeyBindDown(keyCode, b.nx * surfaceW(), b.ny * surfaceH());
            else TouchDispatcher.calvebexKeyBindUp(keyCode);
            return;
        }
        long now = SystemClock.uptimeMillis();
        TouchDispatcher.dispatchKeyToFocusedWindow(ActivityHost.peek(), new KeyEvent(now, now, action, keyCode, 0, meta,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_KEYBOARD));
    }

    private static long sDownTime;

    /** The mouse on the window: the overlay windows first, else the app's window. */
    static void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            sDownTime = SystemClock.uptimeMillis();
            TouchDispatcher.noteRealInputFromHostView();
            WindowOverlayStack.calvebexGestureDown();
        }
        if (InputRecorder.ON) {
            float k = TouchDispatcher.calvebexBackingScale();
            InputRecorder.pointer(action, x / k, NativeCocoa.phoneHeight() - y / k, NativeCocoa.phoneWidth(), NativeCocoa.phoneHeight());
        }
        if (WindowOverlayStack.deliverTouch(action, x, y)) return;
        Activity top = ActivityHost.peek();
        if (top == null) return;
        MotionEvent e = TouchDispatcher.touchEvent(sDownTime, SystemClock.uptimeMillis(), action, x, y, 0);
        try {
            top.dispatchTouchEvent(e);
        } finally {
            e.recycle();
        }
    }

    /** The wheel: a scroll event to the window under the pointer; unhandled, the scrollable view there scrolls. */
    static void wheel(float x, float y, float lines) {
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

    /** The GameController layer's up-calls: connect, state, disconnect. */
    private static void pad(String[] a) {
        long h = Long.parseLong(a[2]);
        switch (a[1]) {
            case "connect" -> {
                GamepadBridge.onConnected(h, a[3], a.length > 4 ? i(a[4]) : 0, a.length > 5 ? i(a[5]) : 0, "", 0x07);
                sPads.put(h, new float[9]);
                return;
            }
            case "disconnect" -> {
                sPads.remove(h);
                GamepadBridge.onDisconnected(h);
                return;
            }
            default -> { }
        }
        float[] s = sPads.get(h);
        if (s == null) throw new IllegalStateException("pad " + h + " is not connected");
        switch (a[1]) {
            case "buttons" -> s[0] = i(a[3]);
            case "stick" -> { s[1] = f(a[3]); s[2] = f(a[4]); }
            case "hat" -> { s[7] = f(a[3]); s[8] = f(a[4]); }
            default -> throw new IllegalArgumentException("pad " + a[1]);
        }
        GamepadBridge.onState(h, (int) s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8]);
    }

    /** One trackpad frame; gestures become multi-touch events on the app's window. */
    private static void trackpad(String[] a) {
        int n = a.length - 1;
        int[] ids = new int[n], phases = new int[n];
        float[] xs = new float[n], ys = new float[n];
        for (int k = 0; k < n; k++) {
            String[] p = a[k + 1].split(":");
            ids[k] = i(p[0]);
            phases[k] = i(p[1]);
            xs[k] = f(p[2]);
            ys[k] = f(p[3]);
        }
        long now = SystemClock.uptimeMillis();
        TrackpadGestureMapper.Sink sink = HostInput::gesture;
        long tick = sTrackpad.onFrame(now, n, ids, phases, xs, ys, 0, 0, surfaceW() / 2f, surfaceH() / 2f,
                surfaceW(), surfaceH(), WindowOverlayStack.isEmpty(), sink);
        if (tick >= 0) new Handler(Looper.getMainLooper()).postDelayed(
                () -> sTrackpad.onTick(SystemClock.uptimeMillis(), WindowOverlayStack.isEmpty(), sink), tick);
    }

    private static void gesture(TrackpadGestureMapper.Motion m) {
        if (InputRecorder.ON) InputRecorder.motions(java.util.List.of(m));
        Activity top = ActivityHost.peek();
        if (top == null) return;
        int n = m.ids.length;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int k = 0; k < n; k++) {
            pp[k] = new MotionEvent.PointerProperties();
            pp[k].id = m.ids[k];
            pp[k].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[k] = new MotionEvent.PointerCoords();
            pc[k].x = m.xs[k];
            pc[k].y = m.ys[k];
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
     * The motion-sensor feed of Tilt Control: the lean it samples now, as the accelerometer
     * reading of a device leaned so (x = -g sin roll, y = -g sin pitch, z = g cos roll cos pitch).
     */
    static void feedTilt() {
        if (!TiltControl.isEnabled()) return;
        float[] t = new float[4];
        TiltControl.sample(System.nanoTime(), t);
        SensorManager sm = (SensorManager) android.app.MacApkFramework.calvebex_get().getSystemService(Context.SENSOR_SERVICE);
        org.robolectric.shadows.ShadowSensorManager shadow = org.robolectric.shadow.api.Shadow.extract(sm);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc == null) {
            // The Mac's motion sensor, listed as the device's accelerometer.
            acc = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadow.addSensor(acc);
        }
        double roll = Math.toRadians(t[0]), pitch = Math.toRadians(t[1]);
        float g = SensorManager.STANDARD_GRAVITY;
        shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(acc).setTimestamp(System.nanoTime())
                .setValues(new float[] {(float) (-g * Math.sin(roll)), (float) (-g * Math.sin(pitch)),
                        (float) (g * Math.cos(roll) * Math.cos(pitch))}).build());
    }

    /**
     * One frame of the host window: the app's window under the status bar with the navigation
     * strip, then the overlay windows on their own layer.
     */
    static void frame() {
        int w = surfaceW(), h = surfaceH();
        Activity top = ActivityHost.peek();
        View decor = top != null ? top.getWindow().getDecorView() : null;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFF000000);
        int status = StatusBarDriver.heightPx(decor);
        if (decor != null) {
            c.save();
            c.translate(0, status);
            decor.draw(c);
            c.restore();
        }
        StatusBarDriver.paint(c, decor, w, status);
        StatusBarDriver.paintSystemNavStrip(c, decor, w, h);
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        NativeCocoa.presentBitmap(px, w, h);
        WindowOverlayStack.presentForGl(w, h);
        NativeLog.i(TAG, String.format(Locale.ROOT, "frame %dx%d status=%d overlays=%d", w, h, status, WindowOverlayStack.size()));
    }
}
