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
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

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
 * url URL                             the OS opens URL with this app
 * wait MS / frame / quit
 * </pre>
 */
public final class HostInput {
    private HostInput() {}

    private static final String TAG = "HostInput";
    /** Per controller handle: {buttons, x, y, z, rz, lt, rt, hatX, hatY}. */
    private static final HashMap<Long, float[]> sPads = new HashMap<>();

    /** Starts reading the commands {@code CALVEBEX_HOST_INPUT} names, on a thread of its own. */
    public static void startIfConfigured() {
        String src = System.getenv("CALVEBEX_HOST_INPUT");
        if (src == null || src.isEmpty()) return;
        startMotionSensor();
        Thread t = new Thread(() -> {
            try (Reader r = "-".equals(src) ? new InputStreamReader(System.in) : new FileReader(src);
                 BufferedReader in = new BufferedReader(r)) {
                // Input reaches the window once the app's first activity is up (at most 10 s).
                for (int n = 0; ActivityHost.peek() == null && n < 200; n++) Thread.sleep(50);
                read(in);
            } catch (Exception e) {
                NativeLog.w(TAG, "input source " + src + ": " + e);
            }
        }, "calvebex-host-input");
        t.setDaemon(true);
        t.start();
    }

    /** Runs the commands up to {@code quit} or the end; a command that fails is refused alone. */
    static void read(BufferedReader in) throws java.io.IOException {
        for (String line; (line = in.readLine()) != null; ) {
            try {
                if (!command(line)) return;
            } catch (Exception e) {
                Throwable why = e instanceof java.util.concurrent.ExecutionException && e.getCause() != null ? e.getCause() : e;
                NativeLog.w(TAG, "refused '" + line.trim() + "': " + why);
            }
        }
    }

    /** Runs one command on the main thread; a wait moves the app's clock by the waited time. False after {@code quit}. */
    public static boolean command(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        if (a[0].isEmpty() || a[0].startsWith("#")) return true;
        if (a[0].equals("quit")) return false;
        if (a[0].equals("wait")) {
            long ms = Long.parseLong(a[1]);
            if (Looper.getMainLooper().isCurrentThread()) org.robolectric.shadows.ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
            else for (long step; ms > 0; ms -= step) {
                // Real time passes, and the main looper's clock with it, running what falls due.
                step = Math.min(ms, 10);
                Thread.sleep(step);
                org.robolectric.shadows.ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            }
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
            case "key" -> TouchDispatcher.key(a[1].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, i(a[2]),
                    a.length > 3 ? i(a[3]) : 0, a.length > 4 ? i(a[4]) : 0);
            case "touch" -> TouchDispatcher.touch(a[1].equals("down") ? MotionEvent.ACTION_DOWN
                    : a[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, f(a[2]), f(a[3]));
            case "wheel" -> TouchDispatcher.wheel(f(a[1]), f(a[2]), f(a[3]));
            case "pad" -> pad(a);
            case "trackpad" -> trackpad(a);
            case "tilt" -> TiltControl.setTarget(f(a[1]), f(a[2]));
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
            case "url" -> NativeCocoa.openUrl(a[1]);
            case "notification" -> HostNotifications.onActivated(a[2]);
            default -> throw new IllegalArgumentException("unknown command " + String.join(" ", a));
        }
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

    /** One trackpad frame of the touches on the pad. */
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
        TouchDispatcher.trackpad(n, ids, phases, xs, ys);
    }

    /** The Mac's motion sensor's rate while Tilt Control is on (SENSOR_DELAY_GAME). */
    private static final long SENSOR_PERIOD_MS = 20;
    private static boolean sTiltFed;

    /**
     * The Mac's motion sensor, listed as the device's accelerometer from the start (on the main
     * thread, before the app's first activity). While Tilt Control is on it reports the lean
     * every {@link #SENSOR_PERIOD_MS}; once it goes off, one level reading.
     */
    static void startMotionSensor() {
        SensorManager sm = (SensorManager) android.app.MacApkFramework.calvebex_get().getSystemService(Context.SENSOR_SERVICE);
        org.robolectric.shadows.ShadowSensorManager shadow = org.robolectric.shadow.api.Shadow.extract(sm);
        Sensor acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (acc == null) {
            acc = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            shadow.addSensor(acc);
        }
        Sensor sensor = acc;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override public void run() {
                boolean on = TiltControl.isEnabled();
                if (on || sTiltFed) shadow.sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                        .setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                        .setValues(TouchDispatcher.tiltAccelerometer()).build());
                sTiltFed = on;
                main.postDelayed(this, SENSOR_PERIOD_MS);
            }
        });
    }

    /**
     * One frame of the host window: the app's window under the status bar with the navigation
     * strip, then the overlay windows on their own layer.
     */
    static void frame() {
        int w = surfaceW(), h = surfaceH();
        java.util.List<Activity> shown = ActivityHost.calvebexVisibleStack();
        Activity top = shown.isEmpty() ? null : shown.get(shown.size() - 1);
        View decor = top != null ? top.getWindow().getDecorView() : null;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFF000000);
        int status = StatusBarDriver.heightPx(decor);
        // Bottom first; a floating window is centred over the ones below it, dimmed when it asks.
        for (Activity a : shown) {
            View d = a.getWindow().getDecorView();
            WindowManager.LayoutParams lp = a.getWindow().getAttributes();
            if (a != shown.get(0) && (lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                c.drawColor(Math.round(lp.dimAmount * 255) << 24);
            c.save();
            if (a.getWindow().isFloating()) c.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
            else c.translate(0, status);
            WindowDraw.draw(d, c, status);
            c.restore();
        }
        StatusBarDriver.paint(c, decor, w, status);
        StatusBarDriver.paintSystemNavStrip(c, decor, w, h);
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        NativeCocoa.presentBitmap(px, w, h);
        WindowOverlayStack.presentForGl(w, h);
        NativeLog.i(TAG, String.format(Locale.ROOT, "frame %dx%d status=%d windows=%d overlays=%d", w, h, status,
                shown.size(), WindowOverlayStack.size()));
    }
}
