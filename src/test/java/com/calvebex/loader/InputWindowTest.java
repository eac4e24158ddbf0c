package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The input and window jobs, driven as the host's input source drives them. */
@RunWith(RobolectricTestRunner.class)
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
@Config(sdk = 35)
public class InputWindowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An activity whose one focusable view records what reaches it. */
    public static class PadActivity extends Activity {
        final List<KeyEvent> keys = new ArrayList<>();
        final List<MotionEvent> touches = new ArrayList<>();
        final List<Configuration> configs = new ArrayList<>();
        View pad;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            pad = new View(this) {
                @Override public boolean dispatchKeyEvent(KeyEvent e) { keys.add(new KeyEvent(e)); return true; }
                @Override public boolean onTouchEvent(MotionEvent e) { touches.add(MotionEvent.obtain(e)); return true; }
            };
            pad.setFocusable(true);
            setContentView(pad, new FrameLayout.LayoutParams(-1, -1));
            pad.requestFocus();
        }

        @Override public void onConfigurationChanged(Configuration c) {
            super.onConfigurationChanged(c);
            configs.add(new Configuration(c));
        }

        int count(int keyCode, int action) {
            int n = 0;
            for (KeyEvent k : keys) if (k.getKeyCode() == keyCode && k.getAction() == action) n++;
            return n;
        }
    }

    private PadActivity activity;
    private String home;

    @Before public void setUp() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        ActivityHost.track(RuntimeEnvironment.getApplication(), null);
        ActivityInfo info = new ActivityInfo();
        info.name = PadActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        activity = Robolectric.buildActivity(PadActivity.class).setup().get();
    }

    @After public void tearDown() {
        activity.finish();
        if (TiltControl.isEnabled()) TiltControl.setEnabled(false);
        if (ArrowPad.isEnabled()) ArrowPad.setEnabled(false);
        if (SpaceTap.isEnabled()) SpaceTap.setEnabled(false);
        KeyBindProfiles.setActive(null);
        for (WindowOverlayStack.Layer l : WindowOverlayStack.snapshot()) WindowOverlayStack.remove(l.view);
        System.setProperty("user.home", home);
    }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private static void cmd(String line) throws Exception { assertTrue(HostInput.command(line)); }

    @Test public void zGamepadButtonsSticksAndHatReachTheActivity() throws Exception {
        cmd("pad connect 7 Pad 0x054C 0x05C4");
        InputManager im = activity.getSystemService(InputManager.class);
        InputDevice dev = null;
        for (int id : im.getInputDeviceIds()) if ("Pad".equals(im.getInputDevice(id).getName())) dev = im.getInputDevice(id);
        assertNotNull("the controller is listed", dev);
        assertTrue(dev.supportsSource(InputDevice.SOURCE_GAMEPAD));
        assertEquals(1, dev.getControllerNumber());
        cmd("pad buttons 7 1");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN));
        idle(ViewConfiguration.getKeyRepeatTimeout() + 2L * ViewConfiguration.getKeyRepeatDelay());
        assertTrue("held buttons repeat", activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN) >= 3);
        cmd("pad buttons 7 0");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP));
        // The view does not take joystick motion: the hat becomes d-pad keys.
        cmd("pad hat 7 1 0");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        cmd("pad disconnect 7");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP));
        assertNull(im.getInputDevice(dev.getId()));
    }

    @Test public void zRepeatTimingFollowsViewConfigurationAndFlagsTheFirstRepeat() throws Exception {
        cmd("pad connect 3 Pad");
        cmd("pad buttons 3 2");
        idle(ViewConfiguration.getKeyRepeatTimeout() - 1);
        assertEquals(1, activity.count(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN));
        idle(1 + 3L * ViewConfiguration.getKeyRepeatDelay());
        List<KeyEvent> downs = new ArrayList<>();
        for (KeyEvent k : activity.keys) if (k.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) downs.add(k);
        assertEquals(5, downs.size());
        assertTrue((downs.get(1).getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0);
        assertFalse((downs.get(2).getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0);
        assertEquals(4, downs.get(4).getRepeatCount());
        cmd("pad disconnect 3");
    }

    @Test public void zStickDeadZoneAndOneRepeatChainPerAxis() throws Exception {
        cmd("pad connect 4 Pad");
        cmd("pad stick 4 0.49 0");
        assertEquals(0, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        // Hat and stick both right: the axis keeps one repeat chain, not two.
        cmd("pad hat 4 1 0");
        cmd("pad stick 4 0.5 0");
        assertEquals(2, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        idle(ViewConfiguration.getKeyRepeatTimeout() + 4L * ViewConfiguration.getKeyRepeatDelay());
        assertEquals(2 + 5, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        cmd("pad disconnect 4");
    }

    @Test public void zTiltControlLeansFromKeysAndStickAndFeedsTheSensor() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        float[] got = new float[3];
        HostInput.feedTilt();
        sm.registerListener(new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) { System.arraycopy(e.values, 0, got, 0, 3); }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        }, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        cmd("menu tilt");
        assertTrue(TiltControl.isEnabled());
        long t0 = System.nanoTime();
        float[] out = new float[4];
        TiltControl.sample(t0, out);
        cmd("key down 22");
        assertEquals("arrows are taken by Tilt Control", 0, activity.keys.size());
        TiltControl.sample(System.nanoTime() + 400_000_000L, out);
        assertEquals(30f, out[0], 0.01f);
        TiltControl.setPose(30f, 0f);
        HostInput.feedTilt();
        assertEquals(-SensorManager.STANDARD_GRAVITY * 0.5f, got[0], 0.01f);
        cmd("key up 22");
        // The left stick of a controller leans it too.
        cmd("pad connect 5 Pad");
        cmd("pad stick 5 -0.5 0");
        TiltControl.sample(System.nanoTime() + 2_000_000_000L, out);
        assertEquals(-15f, out[0], 0.01f);
        cmd("pad disconnect 5");
    }

    @Test public void zArrowPadTurnsArrowsIntoTheDpad() throws Exception {
        cmd("menu arrowpad");
        cmd("key down 21");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN));
        cmd("key up 21");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP));
        for (KeyEvent k : activity.keys) assertTrue("keys come from the virtual pad", k.getDeviceId() != 0);
    }

    @Test public void spaceTapTapsTheCentre() throws Exception {
        cmd("menu spacetap");
        cmd("key down 62");
        cmd("key up 62");
        assertEquals(2, activity.touches.size());
        MotionEvent down = activity.touches.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getActionMasked());
        assertEquals(DisplayConfig.realWidthPx() / 2f, down.getRawX(), 0.5f);
        assertEquals(DisplayConfig.realHeightPx() / 2f, down.getRawY(), 0.5f);
        assertEquals(MotionEvent.ACTION_UP, activity.touches.get(1).getActionMasked());
        assertEquals(0, activity.keys.size());
    }

    @Test public void profileFileErrors() throws Exception {
        File dir = new File(tmp.getRoot(), "Library/Application Support/Mac.apk/keybinds");
        assertTrue(dir.mkdirs());
        Files.writeString(new File(dir, "Broken.json").toPath(), "{\"name\": \"Broken\", \"bindings\": [");
        assertNull(KeyBindProfiles.load("Broken"));
        assertFalse(KeyBindProfiles.setActiveByName("Broken"));
        assertFalse(KeyBindProfiles.setActiveByName("Absent"));
        // A name cannot leave the profiles folder.
        assertTrue(KeyBindProfiles.save(new KeyBindProfiles.Profile("../../evil", null, List.of())));
        assertTrue(new File(dir, "evil.json").isFile());
        // A profile without bindings loads empty.
        Files.writeString(new File(dir, "Bare.json").toPath(), "{\"name\": \"Bare\"}");
        assertEquals(0, KeyBindProfiles.load("Bare").bindings.size());
    }

    @Test public void trackpadTwoFingersBecomeMultiTouch() throws Exception {
        cmd("trackpad 1:0:0.40:0.5 2:0:0.60:0.5");
        idle(TrackpadGestureMapper.SETTLE_MS + 10);
        cmd("trackpad 1:1:0.30:0.5 2:1:0.70:0.5");
        cmd("trackpad 1:3:0.30:0.5 2:1:0.70:0.5");
        cmd("trackpad 2:3:0.70:0.5");
        List<Integer> actions = new ArrayList<>();
        for (MotionEvent e : activity.touches) actions.add(e.getActionMasked());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP), actions);
        MotionEvent move = activity.touches.get(2);
        assertTrue("a spread", move.getX(1) - move.getX(0) > activity.touches.get(1).getX(1) - activity.touches.get(1).getX(0));
    }

    @Test public void systemBarsFollowTheWindowFlags() {
        float d = android.util.DisplayMetrics.DENSITY_DEVICE_STABLE / 160f;
        assertEquals(Math.round(24 * d), StatusBarDriver.heightPx(null));
        activity.getWindow().setStatusBarColor(0xFF336699);
        assertEquals(0xFF336699, StatusBarDriver.calvebexSystemBarColor(activity.getWindow().getDecorView(), true));
        int[] back = StatusBarDriver.navButtonHitRect(null, 1080, 2400, 0);
        assertEquals(List.of(0, 2400 - Math.round(48 * d), 360, 2400), List.of(back[0], back[1], back[2], back[3]));
        activity.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
        assertEquals(0, StatusBarDriver.heightPx(null));
        activity.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, StatusBarDriver.heightPx(null));
        activity.getWindow().setDecorFitsSystemWindows(false);
        assertEquals(0, StatusBarDriver.contentInsetBottomPx(null));
        assertNull(StatusBarDriver.navButtonHitRect(null, 1080, 2400, 0));
    }

    @Test public void configChangeSelectionDropsSizeChangesThatCrossNoThreshold() {
        Configuration seen = new Configuration();
        seen.screenWidthDp = 400;
        seen.screenHeightDp = 800;
        seen.smallestScreenWidthDp = 400;
        Configuration fwd = new Configuration(seen);
        fwd.screenWidthDp = 500;
        int diff = seen.diff(fwd);
        assertTrue((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
        int[][] none = {{}, {}, {}, {}, {0}};
        int[][] w480 = {{480}, {}, {}, {}, {0}};
        assertEquals(0, DisplayConfig.filterDiff(33, diff, seen, fwd, none, false) & ActivityInfo.CONFIG_SCREEN_SIZE);
        assertTrue((DisplayConfig.filterDiff(33, diff, seen, fwd, w480, false) & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
        // Up to R the raw diff passes, unless probing for undeclared changes.
        assertEquals(diff, DisplayConfig.filterDiff(30, diff, seen, fwd, none, false));
        assertEquals(0, DisplayConfig.filterDiff(30, diff, seen, fwd, none, true) & ActivityInfo.CONFIG_SCREEN_SIZE);
    }
}
