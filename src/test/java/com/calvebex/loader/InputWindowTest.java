/*
 * Drives input and window handling by sending text commands to HostInput.command, as the host's
 * input source does, and checks what a recording activity receives. setUp points user.home at a
 * temporary folder, so profiles and recordings are written there, then registers PadActivity with
 * its declared configuration changes and builds it. tearDown switches off each static toggle a
 * test may leave on, clears the active profile and the overlay layers, and restores user.home,
 * because this state is static and outlives a test. The tests cover gamepads and key repeat, tilt,
 * the arrow pad, space tap, key-bind profiles, trackpad multi-touch, system bars, configuration
 * filtering, key-log redaction, recording and replay headers, overlay windows, wheel scrolling and
 * resizing.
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
@Config(sdk = 35, qualifiers = "w411dp-h914dp")
public class InputWindowTest {
    /**
     * A fresh folder for each test, used as the home directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An activity whose one focusable view records what reaches it. */
    public static class PadActivity extends Activity {
        /**
         * Events are copied as they arrive: a MotionEvent can be recycled after dispatch, and the
         * copies stay valid for later assertions.
         */
        final List<KeyEvent> keys = new ArrayList<>();
        final List<MotionEvent> touches = new ArrayList<>();
        final List<Configuration> configs = new ArrayList<>();
        View pad;

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            pad = new View(this) {
                // Every key is recorded and consumed here, so it never reaches the activity's own
                // handling.
                @Override public boolean dispatchKeyEvent(KeyEvent e) { keys.add(new KeyEvent(e)); return true; }
                @Override public boolean onTouchEvent(MotionEvent e) { touches.add(MotionEvent.obtain(e)); return true; }
            };
            // The view must be focusable and focused for key events to be dispatched to it, and it
            // fills the content area (-1 is MATCH_PARENT) so that every touch lands on it.
            pad.setFocusable(true);
            setContentView(pad, new FrameLayout.LayoutParams(-1, -1));
            pad.requestFocus();
        }

        /**
         * This is called only because setUp declares the orientation and size changes; without
         * that the activity would be recreated instead.
         */
        @Override public void onConfigurationChanged(Configuration c) {
            super.onConfigurationChanged(c);
            configs.add(new Configuration(c));
        }

        /**
         * Counts the recorded keys that match both the key code and the action; the count is 0
         * when nothing matched.
         */
        int count(int keyCode, int action) {
            int n = 0;
            for (KeyEvent k : keys) if (k.getKeyCode() == keyCode && k.getAction() == action) n++;
            return n;
        }
    }

    private PadActivity activity;
    /**
     * The real home directory, saved so that tearDown can restore it.
     */
    private String home;

    @Before public void setUp() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
        ActivityHost.track(RuntimeEnvironment.getApplication(), null);
        ActivityInfo info = new ActivityInfo();
        info.name = PadActivity.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        // These declared changes are what let a window resize reach onConfigurationChanged.
        info.configChanges = ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE
                | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE | ActivityInfo.CONFIG_SCREEN_LAYOUT;
        // Registered with the package manager before the activity is built, so the declared flags
        // are in effect for it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
        activity = Robolectric.buildActivity(PadActivity.class).setup().get();
    }

    @After public void tearDown() {
        activity.finish();
        // Each toggle is switched off only if it is on, because setEnabled is called with the
        // opposite state.
        if (TiltControl.isEnabled()) TiltControl.setEnabled(false);
        if (ArrowPad.isEnabled()) ArrowPad.setEnabled(false);
        if (SpaceTap.isEnabled()) SpaceTap.setEnabled(false);
        KeyBindProfiles.setActive(null);
        // Removes every overlay layer a test left behind, working from a snapshot.
        for (WindowOverlayStack.Layer l : WindowOverlayStack.snapshot()) WindowOverlayStack.remove(l.view);
        System.setProperty("user.home", home);
    }

    /**
     * Advances the main looper's clock, so delayed tasks such as key repeats run without waiting
     * in real time.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Fails the test if the host rejects the command line.
     */
    private static void cmd(String line) throws Exception { assertTrue(HostInput.command(line)); }

    @Test public void gamepadButtonsSticksAndHatReachTheActivity() throws Exception {
        // Connects host controller 7 named "Pad", with two extra hex identifiers; the test later
        // finds it by that name.
        cmd("pad connect 7 Pad 0x054C 0x05C4");
        InputManager im = activity.getSystemService(InputManager.class);
        InputDevice dev = null;
        for (int id : im.getInputDeviceIds()) if ("Pad".equals(im.getInputDevice(id).getName())) dev = im.getInputDevice(id);
        assertNotNull("the controller is listed", dev);
        assertTrue(dev.supportsSource(InputDevice.SOURCE_GAMEPAD));
        // The first connected controller gets controller number 1.
        assertEquals(1, dev.getControllerNumber());
        // The last argument is a mask of held buttons; 1 yields BUTTON_A, and later 2 yields B, 4
        // yields X and 8 yields the second scan code.
        cmd("pad buttons 7 1");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN));
        // Waits for the repeat timeout plus two repeat delays: the initial down plus at least two
        // repeats gives 3 or more downs.
        idle(ViewConfiguration.getKeyRepeatTimeout() + 2L * ViewConfiguration.getKeyRepeatDelay());
        assertTrue("held buttons repeat", activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN) >= 3);
        // A mask of 0 releases everything, and A gets exactly one up.
        cmd("pad buttons 7 0");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP));
        // X and Y carry their own scan codes.
        cmd("pad buttons 7 4");
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, activity.keys.get(activity.keys.size() - 1).getKeyCode());
        assertEquals(0x133, activity.keys.get(activity.keys.size() - 1).getScanCode());
        cmd("pad buttons 7 8");
        assertEquals(0x134, activity.keys.get(activity.keys.size() - 1).getScanCode());
        // Releases the Y button before the hat is tested.
        cmd("pad buttons 7 0");
        // The view does not take joystick motion: the hat becomes d-pad keys.
        cmd("pad hat 7 1 0");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        // Disconnecting releases the held hat with an up and removes the device from the
        // InputManager.
        cmd("pad disconnect 7");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP));
        assertNull(im.getInputDevice(dev.getId()));
    }

    @Test public void repeatTimingFollowsViewConfigurationAndFlagsTheFirstRepeat() throws Exception {
        cmd("pad connect 3 Pad");
        cmd("pad buttons 3 2");
        // One millisecond short of the timeout, only the initial down exists.
        idle(ViewConfiguration.getKeyRepeatTimeout() - 1);
        assertEquals(1, activity.count(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN));
        // One more millisecond fires the first repeat, and three delays add three more: 1 + 4 = 5
        // B events, all downs because the button is still held.
        idle(1 + 3L * ViewConfiguration.getKeyRepeatDelay());
        List<KeyEvent> downs = new ArrayList<>();
        for (KeyEvent k : activity.keys) if (k.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) downs.add(k);
        assertEquals(5, downs.size());
        // Only the first repeat carries FLAG_LONG_PRESS.
        assertTrue((downs.get(1).getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0);
        assertFalse((downs.get(2).getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0);
        // The fifth down is the fourth repeat, so its repeat count is 4.
        assertEquals(4, downs.get(4).getRepeatCount());
        cmd("pad disconnect 3");
    }

    @Test public void stickDeadZoneAndOneRepeatChainPerAxis() throws Exception {
        cmd("pad connect 4 Pad");
        // A stick value of 0.49 stays inside the dead zone and gives no key, while 0.5 below does
        // give one.
        cmd("pad stick 4 0.49 0");
        assertEquals(0, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        // Hat and stick both right: the axis keeps one repeat chain, not two.
        cmd("pad hat 4 1 0");
        cmd("pad stick 4 0.5 0");
        // The hat and the stick each send their own right down, giving 2.
        assertEquals(2, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        idle(ViewConfiguration.getKeyRepeatTimeout() + 4L * ViewConfiguration.getKeyRepeatDelay());
        // After the timeout plus four delays one chain adds 5 repeats (at the timeout and at each
        // of the four delays); two chains would have added 10.
        assertEquals(2 + 5, activity.count(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN));
        cmd("pad disconnect 4");
    }

    @Test public void tiltControlLeansFromKeysAndStickAndFeedsTheSensor() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        float[] got = new float[3];
        // The motion sensor is started before the listener is registered.
        HostInput.startMotionSensor();
        sm.registerListener(new SensorEventListener() {
            @Override public void onSensorChanged(SensorEvent e) { System.arraycopy(e.values, 0, got, 0, 3); }
            @Override public void onAccuracyChanged(Sensor s, int a) {}
        }, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        cmd("menu tilt");
        assertTrue(TiltControl.isEnabled());
        // The first sample at t0 sets the starting time for the lean.
        long t0 = System.nanoTime();
        float[] out = new float[4];
        TiltControl.sample(t0, out);
        // 22 is KEYCODE_DPAD_RIGHT; while tilt is on it is taken for leaning and never reaches the
        // view.
        cmd("key down 22");
        assertEquals("arrows are taken by Tilt Control", 0, activity.keys.size());
        // 400 ms later the held key has brought the lean to 30.
        TiltControl.sample(System.nanoTime() + 400_000_000L, out);
        assertEquals(30f, out[0], 0.01f);
        TiltControl.setPose(30f, 0f);
        idle(20);
        // With a pose of 30, the accelerometer's x reads -g × 0.5, which is -g·sin 30°.
        assertEquals(-SensorManager.STANDARD_GRAVITY * 0.5f, got[0], 0.01f);
        cmd("key up 22");
        // The left stick of a controller leans it too.
        cmd("pad connect 5 Pad");
        // A stick at -0.5 gives -15 after 2 s, half of the key's 30, in the other direction.
        cmd("pad stick 5 -0.5 0");
        TiltControl.sample(System.nanoTime() + 2_000_000_000L, out);
        assertEquals(-15f, out[0], 0.01f);
        cmd("pad disconnect 5");
    }

    @Test public void arrowPadTurnsArrowsIntoTheDpad() throws Exception {
        cmd("menu arrowpad");
        // 21 is the left-arrow key code; arrow pad turns it into a DPAD_LEFT down and up.
        cmd("key down 21");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN));
        cmd("key up 21");
        assertEquals(1, activity.count(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP));
        // Each key carries a nonzero device id, the virtual pad's.
        for (KeyEvent k : activity.keys) assertTrue("keys come from the virtual pad", k.getDeviceId() != 0);
    }

    @Test public void spaceTapTapsTheCentre() throws Exception {
        cmd("menu spacetap");
        // 62 is the space key; it becomes a touch down and a touch up, not keys.
        cmd("key down 62");
        cmd("key up 62");
        assertEquals(2, activity.touches.size());
        MotionEvent down = activity.touches.get(0);
        assertEquals(MotionEvent.ACTION_DOWN, down.getActionMasked());
        assertEquals(DisplayConfig.realWidthPx() / 2f, down.getRawX(), 0.5f);
        // Raw y is the screen centre minus the status bar height, so the tap is in content
        // coordinates.
        assertEquals(DisplayConfig.realHeightPx() / 2f - StatusBarDriver.heightPx(null), down.getRawY(), 0.5f);
        assertEquals(MotionEvent.ACTION_UP, activity.touches.get(1).getActionMasked());
        assertEquals(0, activity.keys.size());
    }

    @Test public void profileFileErrors() throws Exception {
        File dir = new File(tmp.getRoot(), "Library/Application Support/Mac.apk/keybinds");
        assertTrue(dir.mkdirs());
        // Writes truncated JSON; loading it returns null and activating it fails, the same as a
        // missing profile.
        Files.writeString(new File(dir, "Broken.json").toPath(), "{\"name\": \"Broken\", \"bindings\": [");
        assertNull(KeyBindProfiles.load("Broken"));
        assertFalse(KeyBindProfiles.setActiveByName("Broken"));
        assertFalse(KeyBindProfiles.setActiveByName("Absent"));
        // A name cannot leave the profiles folder.
        assertTrue(KeyBindProfiles.save(new KeyBindProfiles.Profile("../../evil", null, List.of())));
        assertTrue(new File(dir, "evil.json").isFile());
        // A profile without bindings loads empty.
        Files.writeString(new File(dir, "Bare.json").toPath(), "{\"name\": \"Bare\"}");
        // A file without a "bindings" field loads with an empty list rather than failing.
        assertEquals(0, KeyBindProfiles.load("Bare").bindings.size());
    }

    @Test public void trackpadTwoFingersBecomeMultiTouch() throws Exception {
        // Each touch is id:phase:x:y with x and y as fractions; the sequence here uses 0 to start,
        // 1 to move and 3 to lift.
        cmd("trackpad 1:0:0.40:0.5 2:0:0.60:0.5");
        // Waits past the mapper's settle time, so both fingers are taken as one two-finger
        // gesture.
        idle(TrackpadGestureMapper.SETTLE_MS + 10);
        cmd("trackpad 1:1:0.30:0.5 2:1:0.70:0.5");
        cmd("trackpad 1:3:0.30:0.5 2:1:0.70:0.5");
        cmd("trackpad 2:3:0.70:0.5");
        List<Integer> actions = new ArrayList<>();
        for (MotionEvent e : activity.touches) actions.add(e.getActionMasked());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP), actions);
        MotionEvent move = activity.touches.get(2);
        // The fingers move from 0.40/0.60 to 0.30/0.70, so their x gap in the move is wider than
        // in the pointer-down event.
        assertTrue("a spread", move.getX(1) - move.getX(0) > activity.touches.get(1).getX(1) - activity.touches.get(1).getX(0));
    }

    @Test public void systemBarsFollowTheWindowFlags() {
        // d converts dp to px at the stable device density.
        float d = android.util.DisplayMetrics.DENSITY_DEVICE_STABLE / 160f;
        // The status bar is 24 dp high while it is shown.
        assertEquals(Math.round(24 * d), StatusBarDriver.heightPx(null));
        activity.getWindow().setStatusBarColor(0xFF336699);
        assertEquals(0xFF336699, StatusBarDriver.calvebexSystemBarColor(activity.getWindow().getDecorView(), true));
        int[] back = StatusBarDriver.navButtonHitRect(null, 1080, 2400, 0);
        // For a 1080×2400 screen the back button is the left third (1080 / 3 = 360) of the bottom
        // 48 dp strip.
        assertEquals(List.of(0, 2400 - Math.round(48 * d), 360, 2400), List.of(back[0], back[1], back[2], back[3]));
        activity.getWindow().getDecorView().getWindowInsetsController().hide(WindowInsets.Type.statusBars());
        // Hiding the status bars through the insets controller drops the height to 0.
        assertEquals(0, StatusBarDriver.heightPx(null));
        activity.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.statusBars());
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // After the bars are shown again, FLAG_FULLSCREEN also makes the height 0.
        assertEquals(0, StatusBarDriver.heightPx(null));
        activity.getWindow().setDecorFitsSystemWindows(false);
        // Once the decor no longer fits system windows, there is no bottom inset and no navigation
        // button hit rect.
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
        // Width moves from 400 to 500 dp, so the raw diff has CONFIG_SCREEN_SIZE.
        assertTrue((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
        int[][] none = {{}, {}, {}, {}, {0}};
        // The first row holds width thresholds; 480 lies between 400 and 500, so this change
        // crosses it.
        int[][] w480 = {{480}, {}, {}, {}, {0}};
        // The first argument is the SDK level; at 33, with no thresholds, the size change is
        // dropped, and with 480 it is kept.
        assertEquals(0, DisplayConfig.filterDiff(33, diff, seen, fwd, none, false) & ActivityInfo.CONFIG_SCREEN_SIZE);
        assertTrue((DisplayConfig.filterDiff(33, diff, seen, fwd, w480, false) & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
        // Up to R the raw diff passes, unless probing for undeclared changes.
        assertEquals(diff, DisplayConfig.filterDiff(30, diff, seen, fwd, none, false));
        assertEquals(0, DisplayConfig.filterDiff(30, diff, seen, fwd, none, true) & ActivityInfo.CONFIG_SCREEN_SIZE);
    }

    @Test public void keyBindPressBecomesATouchAtTheProfilesPoint() throws Exception {
        // Binds A to the point at 25% across and 75% down, and B to the centre.
        assertTrue(KeyBindProfiles.save(new KeyBindProfiles.Profile("Game", null, List.of(
                new KeyBindProfiles.Binding(KeyEvent.KEYCODE_A, 0.25f, 0.75f, "A"),
                new KeyBindProfiles.Binding(KeyEvent.KEYCODE_B, 0.5f, 0.5f, "B")))));
        cmd("menu profile Game");
        // 29 and 30 are the A and B key codes, sent with their characters 97 and 98.
        cmd("key down 29 97");
        cmd("key down 30 98");
        cmd("key up 29 97");
        cmd("key up 30 98");
        List<Integer> actions = new ArrayList<>();
        for (MotionEvent e : activity.touches) actions.add(e.getActionMasked());
        // The second held key adds a second pointer, so the touches run down, pointer down,
        // pointer up and up.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP), actions);
        MotionEvent down = activity.touches.get(0);
        assertEquals(0.25f * DisplayConfig.realWidthPx(), down.getRawX(), 0.5f);
        // Raw y is the profile's fraction of the full height minus the status bar, matching the
        // space-tap rule.
        assertEquals(0.75f * DisplayConfig.realHeightPx() - StatusBarDriver.heightPx(null), down.getRawY(), 0.5f);
        assertEquals(2, activity.touches.get(1).getPointerCount());
        assertEquals(0, activity.keys.size());
    }

    @Test public void keyLogMasksPasswordFields() {
        // A printable key is logged as the redacted marker, while Enter (no character) is logged
        // in full.
        assertEquals(KeyLogPolicy.REDACTED_KEY, KeyLogPolicy.key(KeyEvent.KEYCODE_A, 'a', 0));
        assertEquals("keyCode=66 unicode=0 meta=0", KeyLogPolicy.key(KeyEvent.KEYCODE_ENTER, 0, 0));
        // Trace mode logs printable keys exactly, except while a password field is the target.
        assertEquals("keyCode=29 unicode=97 meta=0", KeyLogPolicy.describeKey(29, 'a', 0, true, false));
        assertEquals(KeyLogPolicy.REDACTED_KEY, KeyLogPolicy.describeKey(29, 'a', 0, true, true));
        // Key fields of a keyev line are redacted but its prefix is kept; a line with too few
        // fields becomes "<unparsed>".
        assertEquals("+5 keyev d " + KeyLogPolicy.REDACTED_KEY, KeyLogPolicy.injectLine("+5 keyev d 29 97 0"));
        assertEquals("keyev <unparsed>", KeyLogPolicy.injectLine("keyev d 29"));
        EditText pw = new EditText(activity);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Editable text is replaced by its length, whether or not the field is a password, while a
        // button's text is kept.
        assertEquals("<redacted:6>", KeyLogPolicy.viewText(pw, "secret"));
        assertEquals("<redacted:5>", KeyLogPolicy.viewText(new EditText(activity), "hello"));
        assertEquals("Title", KeyLogPolicy.viewText(new Button(activity), "Title"));
        // The focused password field is the input target the recorder's gate sees.
        activity.setContentView(pw);
        pw.requestFocus();
        assertTrue(InputRecorder.passwordTarget());
        // With a password field focused, a key that carries a character is not safe to record, and
        // Enter without one is.
        assertFalse(InputRecorder.passwordSafeKey(KeyEvent.KEYCODE_ENTER, 'x'));
        assertTrue(InputRecorder.passwordSafeKey(KeyEvent.KEYCODE_ENTER, 0));
    }

    @Test public void inputRecorderWritesARecordingAndChecksReplayHeaders() throws Exception {
        assertTrue(InputRecorder.ON);
        InputRecorder.start("com.example.app");
        cmd("touch down 100 200");
        cmd("touch up 100 200");
        cmd("key down 66");
        File rec = InputRecorder.path().toFile();
        List<String> lines = Files.readAllLines(rec.toPath(), StandardCharsets.UTF_8);
        // The first line is the header, starting with format version 1.
        assertTrue(lines.get(0), lines.get(0).startsWith("inputrec 1 "));
        String body = String.join("\n", lines);
        // A touch is recorded as a ptr line with its coordinates, and a key as a keyev line.
        assertTrue(body, body.contains(" ptr 0 100 200") && body.contains(" keyev 0 66 0 0"));
        // Printable keys typed into a password field are dropped and counted.
        EditText pw = new EditText(activity);
        pw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity.setContentView(pw);
        pw.requestFocus();
        // The file length before typing marks where the new lines begin.
        int before = Files.readString(rec.toPath()).length();
        cmd("key down 29 97");
        cmd("key down 30 98");
        cmd("key down 66");
        body = Files.readString(rec.toPath()).substring(before);
        // The two printable keys collapse into one "type-redacted 2" line while Enter keeps its
        // keyev line; each line starts with a plus sign and digits.
        assertTrue(body, body.matches("\\+\\d+ type-redacted 2\n\\+\\d+ keyev 0 66 0 0\n"));
        // Replay gates: format, package, window size, backing scale.
        float[] win = {NativeCocoa.phoneWidth(), NativeCocoa.phoneHeight()};
        String[] pkg = {null};
        InputRecorder.Sink sink = new InputRecorder.Sink() {
            @Override public float[] windowPts() { return win; }
            @Override public String packageName() { return pkg[0]; }
            @Override public float scale() { return 1f; }
            @Override public void pointer(int action, float px, float py) {}
            @Override public void key(int action, int keyCode, int unicode, int metaState) {}
            @Override public void motions(List<TrackpadGestureMapper.Motion> list) {}
        };
        // The recording's own header is accepted while the sink reports no package.
        assertFalse(InputRecorder.Replay.begin(lines.get(0), sink).refused);
        pkg[0] = "com.example.app";
        String w = InputRecorder.num(win[0]) + "x" + InputRecorder.num(win[1]);
        // Refused in turn: format version 2, another package, a different window, scale 2 against
        // the sink's 1, and an unreadable window.
        assertTrue(InputRecorder.Replay.begin("inputrec 2 package=com.example.app", sink).refused);
        assertTrue(InputRecorder.Replay.begin("inputrec 1 package=other.app window=" + w, sink).refused);
        assertTrue(InputRecorder.Replay.begin("inputrec 1 window=300x500", sink).refused);
        assertTrue(InputRecorder.Replay.begin("inputrec 1 window=" + w + " scale=2", sink).refused);
        assertTrue(InputRecorder.Replay.begin("inputrec 1 window=junk", sink).refused);
        InputRecorder.Replay r = InputRecorder.Replay.begin("inputrec 1", sink);
        // A redacted-typing line returns 1 and the end marker returns 2; the redacted counts add
        // up to 3.
        assertEquals(1, r.handle("type-redacted 3"));
        assertEquals(2, r.handle("inputrec-end events=9"));
        assertEquals(3, r.redacted);
    }

    @Test public void overlayWindowsStackDrawTakeClicksAndCancelOnTouchOutside() throws Exception {
        List<int[]> frames = new ArrayList<>();
        // Collects the size of each presented overlay frame.
        WindowOverlayStack.sPresentSink = (px, w, h) -> frames.add(new int[] {w, h});
        Dialog dialog = new Dialog(activity);
        int[] clicks = {0}, cancels = {0};
        Button ok = new Button(activity);
        ok.setOnClickListener(v -> clicks[0]++);
        dialog.setOnCancelListener(d -> cancels[0]++);
        dialog.setCanceledOnTouchOutside(true);
        FrameLayout root = new FrameLayout(activity);
        root.addView(ok, new FrameLayout.LayoutParams(-1, -1));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.width = 200;
        lp.height = 100;
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // A dim of 0.5 gives black at alpha 0x80 (0.5 × 255 ≈ 128), the color checked below.
        lp.dimAmount = 0.5f;
        CalveBexWindowManager wm = new CalveBexWindowManager();
        wm.addView(root, lp);
        // Makes the dialog the owner of the layer, so a touch outside can cancel it.
        WindowOverlayStack.calvebexSetOwner(root, dialog);
        View toast = new View(activity);
        WindowManager.LayoutParams tlp = new WindowManager.LayoutParams();
        tlp.width = tlp.height = 50;
        tlp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
        // The toast takes neither touches nor focus, so it cannot catch the clicks below.
        tlp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wm.addView(toast, tlp);
        assertEquals(2, WindowOverlayStack.size());
        // The first added view is at index 0 of the snapshot.
        assertEquals(root, WindowOverlayStack.snapshot().get(0).view);
        cmd("frame");
        assertEquals(1, frames.size());
        // The presented frame is as wide as the real display.
        assertEquals(DisplayConfig.realWidthPx(), frames.get(0)[0]);
        WindowOverlayStack.Layer layer = WindowOverlayStack.snapshot().get(0);
        assertEquals(200, layer.bounds.width());
        // The 200 px window is centred horizontally on the display.
        assertEquals(DisplayConfig.realWidthPx() / 2, layer.bounds.centerX());
        assertEquals(0x80000000, WindowOverlayStack.dimColorFor(layer));
        // A click inside reaches the button; the activity below sees nothing.
        int cx = layer.bounds.centerX(), cy = layer.bounds.centerY() + StatusBarDriver.heightPx(null);
        cmd("touch down " + cx + " " + cy);
        cmd("touch up " + cx + " " + cy);
        // Idling for the pressed-state duration lets the posted click run.
        idle(ViewConfiguration.getPressedStateDuration());
        assertEquals(1, clicks[0]);
        // A touch outside the modal window cancels the dialog and does not reach the activity.
        cmd("touch down 2 2");
        cmd("touch up 2 2");
        idle(1);
        assertEquals(1, cancels[0]);
        assertEquals(0, activity.touches.size());
        wm.removeView(root);
        wm.removeView(toast);
        assertTrue(WindowOverlayStack.isEmpty());
        // A frame with an empty stack is presented before the sink is cleared.
        cmd("frame");
        WindowOverlayStack.sPresentSink = null;
    }

    @Test public void wheelScrollsTheViewUnderThePointer() throws Exception {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        // Forty buttons make the column taller than the screen, so it can scroll.
        for (int k = 0; k < 40; k++) col.addView(new Button(activity));
        scroll.addView(col);
        activity.setContentView(scroll);
        // Lets layout run before the wheel event so the scroll range exists.
        idle(10);
        assertTrue(WheelScroll.VIEWS);
        // The wheel line gives x, y and an amount; a positive amount scrolls content down.
        cmd("wheel 50 400 2");
        int down = scroll.getScrollY();
        assertTrue(down > 0);
        // One notch back moves up only part of the way, leaving a positive offset.
        cmd("wheel 50 400 -1");
        assertTrue(scroll.getScrollY() < down && scroll.getScrollY() > 0);
    }

    @Test public void windowResizeReachesTheActivityAsAConfigurationChange() throws Exception {
        int w = DisplayConfig.realWidthPx(), h = DisplayConfig.realHeightPx();
        float k = android.util.DisplayMetrics.DENSITY_DEVICE_STABLE / 160f;
        // Swapping the dp width and height turns the portrait window landscape.
        cmd("resize " + Math.round(h / k) + " " + Math.round(w / k));
        idle(10);
        // The new width is the old height passed through dp and back, so it equals Math.round(h /
        // k × k).
        assertEquals(Math.round(h / k * k), DisplayConfig.realWidthPx());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
        assertFalse(activity.configs.isEmpty());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.configs.get(activity.configs.size() - 1).orientation);
        // Swapping back restores portrait, and that change is delivered too.
        cmd("resize " + Math.round(w / k) + " " + Math.round(h / k));
        idle(10);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.configs.get(activity.configs.size() - 1).orientation);
    }
}
