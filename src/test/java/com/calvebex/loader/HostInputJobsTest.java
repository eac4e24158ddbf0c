/*
 * Drives the host's text commands (HostInput.command, HostInput.read and TouchDispatcher.replay)
 * from the JUnit thread while Robolectric's main looper runs on its own thread, and checks where
 * keys, touches, sensor readings and overlay windows end up. setUp points user.home at a temporary
 * folder and registers the application with ActivityHost. It then starts the motion sensor, builds
 * AppActivity, and issues "wait 50" so the first frame is laid out. Any work on views goes through
 * onMain, which blocks until the main looper has run it. Commands take screen coordinates, so the
 * assertions subtract the status bar height and the view's offset in its window to get view
 * coordinates.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's input and window jobs as a running app gets them: the commands come from another
 * thread while the app's main looper runs on its own, as under {@code bin/calvebex}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h914dp", shadows = android.view.HostWindowManagerShadow.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class HostInputJobsTest {
    /**
     * setUp makes this folder's root the user.home property for the length of each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Takes keys on a focused view, touches on a view 100 px down, and the accelerometer from resume. */
    public static class AppActivity extends Activity implements SensorEventListener {
        /**
         * These lists are filled on the main looper thread and read from the test thread, so they
         * are copy-on-write lists that can be iterated while events are added.
         */
        final List<KeyEvent> keys = new CopyOnWriteArrayList<>();
        final List<MotionEvent> touches = new CopyOnWriteArrayList<>();
        /**
         * These fields are volatile because onResume and onSensorChanged write them on the main
         * looper thread while the assertions read them from the test thread.
         */
        volatile Sensor accelerometer;
        volatile float[] reading;
        View target;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            FrameLayout root = new FrameLayout(this);
            target = new View(this) {
                // Keeps a copy of each key event and consumes it by returning true, so count()
                // sees each key that reaches this view.
                @Override public boolean dispatchKeyEvent(KeyEvent e) { keys.add(new KeyEvent(e)); return true; }
                // MotionEvent.obtain copies the event because the dispatched instance is recycled
                // after dispatch; its coordinates are local to this view, so Y is measured from
                // the view's top.
                @Override public boolean onTouchEvent(MotionEvent e) { touches.add(MotionEvent.obtain(e)); return true; }
            };
            target.setFocusable(true);
            // A value of -1 is MATCH_PARENT; the 100 px top margin puts the view 100 px below the
            // content top, and top() picks that up along with any action bar.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
            lp.topMargin = 100;
            root.addView(target, lp);
            setContentView(root);
            // Focus lets the window route key events to this view's dispatchKeyEvent.
            target.requestFocus();
        }

        @Override protected void onResume() {
            super.onResume();
            SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The listener is registered only when a default accelerometer exists; the tilt test
            // asserts that one does, because HostInput.startMotionSensor ran before the activity
            // was built.
            if (accelerometer != null) sm.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        /**
         * Clones the values so a kept reading is not changed if the event's array is reused.
         */
        @Override public void onSensorChanged(SensorEvent e) { reading = e.values.clone(); }
        @Override public void onAccuracyChanged(Sensor s, int accuracy) {}

        /**
         * Counts events that match both the key code and the action; one press and release of
         * ENTER gives 1 for ACTION_DOWN and 1 for ACTION_UP.
         */
        int count(int keyCode, int action) {
            int n = 0;
            for (KeyEvent k : keys) if (k.getKeyCode() == keyCode && k.getAction() == action) n++;
            return n;
        }
    }

    /** Edge to edge, as Android 15 makes the window of an app that targets it; a bar along its bottom takes clicks. */
    public static class EdgeActivity extends Activity {
        volatile int clicks;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            // Lays the content under the system bars, so the decor view is expected to reach the
            // screen's bottom instead of stopping above the navigation inset.
            getWindow().setDecorFitsSystemWindows(false);
            FrameLayout root = new FrameLayout(this);
            View bar = new View(this);
            bar.setOnClickListener(v -> clicks++);
            // The 40 px bar sits at the bottom, so a touch 14 px above the screen's bottom edge
            // lands in it only if the window reaches that edge.
            root.addView(bar, new FrameLayout.LayoutParams(-1, 40, Gravity.BOTTOM));
            setContentView(root);
        }
    }

    private AppActivity activity;
    private String home;

    /**
     * Runs r on the main looper and blocks until it finishes. An exception thrown inside r comes
     * back from get as an ExecutionException and is rethrown as an AssertionError on the test
     * thread.
     */
    private static void onMain(Runnable r) {
        java.util.concurrent.FutureTask<Void> task = new java.util.concurrent.FutureTask<>(r, null);
        new android.os.Handler(android.os.Looper.getMainLooper()).post(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before public void setUp() throws Exception {
        // Saved so that tearDown can restore it.
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        AtomicReference<AppActivity> a = new AtomicReference<>();
        onMain(() -> {
            // As Boot starts the app: the host's sources first, then the launcher activity.
            ActivityHost.track(RuntimeEnvironment.getApplication(), null);
            HostInput.startMotionSensor();
            a.set(Robolectric.buildActivity(AppActivity.class).setup().get());
        });
        // Safe to read here because get, inside onMain, waited for the lambda that set it.
        activity = a.get();
        // The first frame is laid out once the app's clock moves, as a command file begins.
        assertTrue(HostInput.command("wait 50"));
    }

    @After public void tearDown() {
        onMain(() -> {
            // Turns off tilt and space-tap only if a test left them on, and removes each overlay
            // layer, so the next test starts with neither a mode nor a window left from this one.
            if (TiltControl.isEnabled()) TiltControl.setEnabled(false);
            if (SpaceTap.isEnabled()) SpaceTap.setEnabled(false);
            for (WindowOverlayStack.Layer l : WindowOverlayStack.snapshot()) WindowOverlayStack.remove(l.view);
            activity.finish();
        });
        System.setProperty("user.home", home);
    }

    /**
     * Fails the test when HostInput.command returns false for the line.
     */
    private static void cmd(String line) throws Exception { assertTrue(HostInput.command(line)); }

    /**
     * Status bar height in px. Adding it to a window Y gives a screen Y: window Y 400 under a 60
     * px bar is sent as 460.
     */
    private static int status() { return StatusBarDriver.heightPx(null); }

    /** Where the view starts in its window (under the action bar). */
    private static int top(View v) {
        int[] at = new int[2];
        // getLocationInWindow fills x and then y; only y is used.
        v.getLocationInWindow(at);
        return at[1];
    }

    @Test public void waitMovesTheAppsClockSoHeldButtonsRepeat() throws Exception {
        // uptimeMillis is the app's clock, which wait is expected to move forward by at least the
        // 700 ms requested.
        long before = SystemClock.uptimeMillis();
        cmd("pad connect 1 Pad");
        cmd("pad buttons 1 1");
        cmd("wait 700");
        assertTrue(SystemClock.uptimeMillis() - before >= 700);
        // With the button held for 700 ms, at least three BUTTON_A downs are expected: the first
        // press and its repeats.
        assertTrue("held buttons repeat", activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN) >= 3);
        cmd("pad disconnect 1");
    }

    @Test public void dialogsAndPopupsGoToTheOverlayStackAndGetInputFirst() throws Exception {
        List<int[]> frames = new CopyOnWriteArrayList<>();
        // Each presented frame is copied into frames, so one frame command should add exactly one
        // entry.
        WindowOverlayStack.sPresentSink = (px, w, h) -> frames.add(px.clone());
        int[] clicks = {0};
        Dialog[] dialog = new Dialog[1];
        onMain(() -> {
            dialog[0] = new Dialog(activity);
            Button ok = new Button(activity);
            ok.setBackgroundColor(0xFF00FF00);
            ok.setOnClickListener(v -> clicks[0]++);
            dialog[0].setContentView(ok, new FrameLayout.LayoutParams(300, 200));
            dialog[0].show();
        });
        assertEquals(1, WindowOverlayStack.size());
        cmd("frame");
        assertEquals("the dialog shows in the frame", 1, frames.size());
        WindowOverlayStack.Layer layer = WindowOverlayStack.snapshot().get(0);
        // The layer's bounds leave out the status bar, so its height is added to get the screen
        // point to touch.
        int cx = layer.bounds.centerX(), cy = layer.bounds.centerY() + status();
        cmd("touch down " + cx + " " + cy);
        cmd("touch up " + cx + " " + cy);
        cmd("wait 200");
        assertEquals(1, clicks[0]);
        // The dialog takes the click, and the activity beneath it gets no touch.
        assertEquals(0, activity.touches.size());
        // Back goes to the dialog, which closes; its window leaves the stack.
        cmd("key down 4");
        cmd("key up 4");
        assertFalse(dialog[0].isShowing());
        assertTrue(WindowOverlayStack.isEmpty());
        assertEquals(0, activity.keys.size());
        PopupWindow[] popup = new PopupWindow[1];
        onMain(() -> {
            popup[0] = new PopupWindow(new View(activity), 200, 100);
            // The popup is expected on the overlay stack just like the dialog.
            popup[0].showAtLocation(activity.target, Gravity.TOP | Gravity.LEFT, 10, 10);
        });
        assertEquals(1, WindowOverlayStack.size());
        cmd("frame");
        onMain(() -> popup[0].dismiss());
        // The popup should be off the stack once the app's clock has moved 1000 ms after dismiss.
        cmd("wait 1000");
        assertEquals(0, WindowOverlayStack.size());
        // Cleared so that later frames are not added to this test's list.
        WindowOverlayStack.sPresentSink = null;
    }

    @Test public void tiltHasItsAccelerometerFromTheStartAndKeepsSampling() throws Exception {
        assertNotNull("the app finds the accelerometer at resume", activity.accelerometer);
        float g = SensorManager.STANDARD_GRAVITY;
        // The first "menu tilt" turns tilt mode on and the second one, further down, turns it off.
        cmd("menu tilt");
        // Key 22 is DPAD_RIGHT; held for 600 ms, the x reading settles at -g/2, about -4.9 m/s².
        cmd("key down 22");
        cmd("wait 600");
        assertEquals(-g * 0.5f, activity.reading[0], 0.05f);
        // Released, the lean ramps back to level with no further input.
        cmd("key up 22");
        cmd("wait 600");
        assertEquals(0f, activity.reading[0], 0.05f);
        // DPAD_LEFT leans the other way. Turning tilt off while it is still held is expected to
        // return the device to flat: x near 0 and z equal to g.
        cmd("key down 21");
        cmd("wait 600");
        cmd("menu tilt");
        cmd("wait 100");
        assertEquals(0f, activity.reading[0], 0.05f);
        assertEquals(g, activity.reading[2], 0.05f);
    }

    @Test public void touchesAndKeyBindPointsLandWhereTheWindowIsDrawnAndNavButtonsWork() throws Exception {
        // The screen Y is the view's window top plus the status bar plus 3, so the touch lands 3
        // px into the view.
        int y = top(activity.target) + status() + 3;
        cmd("touch down 50 " + y);
        cmd("touch up 50 " + y);
        assertEquals(3f, activity.touches.get(0).getY(), 0.01f);
        // Space-tap mode makes key 62, SPACE, produce a tap; touches 0 and 1 are the earlier down
        // and up, so index 2 is the tap's down.
        cmd("menu spacetap");
        cmd("key down 62");
        cmd("key up 62");
        // The tap is expected at the screen's vertical middle, converted to view Y: a 2000 px
        // screen, a 60 px bar and the view at window Y 150 give 1000 - 60 - 150 = 790.
        assertEquals(DisplayConfig.realHeightPx() / 2f - status() - top(activity.target), activity.touches.get(2).getY(), 0.5f);
        int w = DisplayConfig.realWidthPx(), h = DisplayConfig.realHeightPx();
        int[] codes = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH};
        for (int i = 0; i < 3; i++) {
            // The rect is read as left, top, right, bottom and its centre is touched; button i
            // must send codes[i] (BACK, HOME, APP_SWITCH) as exactly one down and one up.
            int[] r = StatusBarDriver.navButtonHitRect(null, w, h, i);
            cmd("touch down " + (r[0] + r[2]) / 2 + " " + (r[1] + r[3]) / 2);
            cmd("touch up " + (r[0] + r[2]) / 2 + " " + (r[1] + r[3]) / 2);
            assertEquals(1, activity.count(codes[i], KeyEvent.ACTION_DOWN));
            assertEquals(1, activity.count(codes[i], KeyEvent.ACTION_UP));
        }
        // The four touches are the down and up of the first tap and of the space tap; the nav-bar
        // presses add none.
        assertEquals("nav presses are no touches", 4, activity.touches.size());
    }

    @Test public void anEdgeToEdgeWindowReachesTheScreensBottomAndTakesClicksThere() throws Exception {
        int h = DisplayConfig.realHeightPx();
        // A window that fits the system bars is the screen height minus the status bar and the
        // navigation inset.
        assertEquals("a window that fits keeps the strip", h - status() - StatusBarDriver.navBarInsetPx(null),
                activity.getWindow().getDecorView().getHeight());
        AtomicReference<EdgeActivity> edge = new AtomicReference<>();
        onMain(() -> edge.set(Robolectric.buildActivity(EdgeActivity.class).setup().get()));
        // Lets the new window lay out before its height is read.
        cmd("wait 50");
        assertEquals(h - status(), edge.get().getWindow().getDecorView().getHeight());
        cmd("touch down 200 " + (h - 14));
        cmd("touch up 200 " + (h - 14));
        cmd("wait 100");
        assertEquals(1, edge.get().clicks);
        onMain(() -> edge.get().finish());
    }

    @Test public void aBadCommandIsRefusedAndInputGoesOn() throws Exception {
        // The first two lines are refused, yet read goes on to the last two, so ENTER (key 66)
        // arrives as one down and one up.
        HostInput.read(new BufferedReader(new StringReader("pad buttons 9 1\nfly away\nkey down 66\nkey up 66\n")));
        assertEquals(1, activity.count(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN));
        assertEquals(1, activity.count(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_UP));
    }

    @Test public void aRecordingIsReplayedIntoTheApp() throws Exception {
        InputRecorder.start(RuntimeEnvironment.getApplication().getPackageName());
        // The file is read after this line, so the lines past before.length() hold only the touch
        // and ENTER that follow.
        cmd("key up 0");
        String before = Files.readString(InputRecorder.path());
        int y = top(activity.target) + status() + 7;
        cmd("touch down 40 " + y);
        cmd("touch up 40 " + y);
        cmd("key down 66");
        cmd("key up 66");
        File copy = tmp.newFile("rec.inject");
        // The header and what was recorded since, from time zero (the sandbox's recording holds
        // earlier tests' input too).
        StringBuilder rec = new StringBuilder(before.substring(0, before.indexOf('\n') + 1));
        // split drops the trailing empty string, so each element is one recorded line.
        String[] lines = Files.readString(InputRecorder.path()).substring(before.length()).split("\n");
        // Each line's stamp runs from its second character to its first space; the first new
        // line's stamp becomes t0.
        long t0 = Long.parseLong(lines[0].substring(1, lines[0].indexOf(' ')));
        for (String l : lines)
            rec.append('+').append(Long.parseLong(l.substring(1, l.indexOf(' '))) - t0).append(l.substring(l.indexOf(' '))).append('\n');
        Files.writeString(copy.toPath(), rec);
        // Touches counted before replay, so the replayed ones are indexed from here.
        int touches = activity.touches.size();
        InputRecorder.Replay r = TouchDispatcher.replay(copy.toPath());
        assertFalse(r.refused);
        assertEquals(touches + 2, activity.touches.size());
        // The replayed down lands at view Y 7 like the live one, and ENTER now has two downs: one
        // live and one replayed.
        assertEquals(7f, activity.touches.get(touches).getY(), 0.01f);
        assertEquals(2, activity.count(KeyEvent.KEYCODE_ENTER, KeyEvent.ACTION_DOWN));
        // Replaying an empty recording file gives null instead of a Replay.
        assertNull(TouchDispatcher.replay(tmp.newFile("empty.inject").toPath()));
    }
}
