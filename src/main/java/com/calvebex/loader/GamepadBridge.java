/*
 * Keeps a table of connected host controllers keyed by a native handle and turns each reported
 * state snapshot into Android key and joystick events. onConnected builds an InputDevice whose
 * buttons come from the reported capabilities and registers it with the framework. onState diffs
 * buttons and axes against the stored Pad under the class lock, then hands the events to route,
 * which picks a thread and calls dispatchKey or dispatchJoystick. Delivery tries window overlays,
 * then a taken input queue, then the window callback; an unhandled press can be re-sent as its
 * key-character-map fallback, and unhandled stick or hat motion becomes d-pad keys in Synthetic.
 * One shared timer repeats the most recently pressed button, and onDisconnected releases whatever
 * a pad still held before unregistering it.
 */
package com.calvebex.loader;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Bridges host game controllers to the Android side: each controller is registered as an
 * input device with the {@link InputManager} shim, and its button and axis state is turned
 * into {@link KeyEvent}s and joystick {@link MotionEvent}s dispatched to the top overlay or
 * activity. Held buttons auto-repeat on the {@code ViewConfiguration} key-repeat clock, and
 * unhandled stick/hat motion is echoed as synthetic d-pad keys.
 *
 * Disabled with {@code CALVEBEX_GAMEPAD=0}; every step is best-effort and logged.
 */
public final class GamepadBridge {
    private static final String TAG = "Mac.apk.Gamepad";
    /** Default on; {@code CALVEBEX_GAMEPAD=0} disables. */
    public static final boolean ON = !"0".equals(System.getenv("CALVEBEX_GAMEPAD"));

    private static native void nativeStart();

    /** Idempotent start of the native controller layer. Never throws into the caller. */
    public static synchronized void calvebexStart() {
        if (sStarted) {
            return;
        }
        // sStarted is set before the ON check and before the native call. A disabled start, or a
        // start whose native call threw (for example an UnsatisfiedLinkError when no native
        // implementation is bound), is therefore never retried.
        sStarted = true;
        if (!ON) {
            NativeLog.i(TAG, "CALVEBEX_GAMEPAD=0: host game controllers are not bridged");
            return;
        }
        try {
            nativeStart();
        } catch (Throwable t) {
            NativeLog.w(TAG, "host game controllers unavailable: " + t);
        }
    }

    /**
     * Guarded by the class lock through the synchronized calvebexStart.
     */
    private static boolean sStarted;

    // === The button/axis tables ==============================================================

    static final int BTN_A = 0x0001, BTN_B = 0x0002, BTN_X = 0x0004, BTN_Y = 0x0008;
    /**
     * Each BTN_ value is its own bit, so a state's button field is a bitwise OR of the held
     * buttons; A plus START is 0x0401.
     */
    static final int BTN_L1 = 0x0010, BTN_R1 = 0x0020, BTN_L2 = 0x0040, BTN_R2 = 0x0080;
    static final int BTN_THUMBL = 0x0100, BTN_THUMBR = 0x0200, BTN_START = 0x0400, BTN_SELECT = 0x0800;
    static final int BTN_MODE = 0x1000;
    /** Capability bits passed to {@link #onConnected}. */
    static final int CAP_OPTIONS = 0x01, CAP_HOME = 0x02, CAP_THUMB_BUTTONS = 0x04;

    /**
     * Row order fixes the index used by Pad.downTime and the order in which key events are emitted
     * within one state. The third column is passed unchanged as the KeyEvent scan code.
     */
    private static final int[][] BUTTONS = { // {buttonMask, androidKeyCode, scanCode}
            {BTN_A, KeyEvent.KEYCODE_BUTTON_A, 0x130},
            {BTN_B, KeyEvent.KEYCODE_BUTTON_B, 0x131},
            {BTN_X, KeyEvent.KEYCODE_BUTTON_X, 0x133},
            {BTN_Y, KeyEvent.KEYCODE_BUTTON_Y, 0x134},
            {BTN_L1, KeyEvent.KEYCODE_BUTTON_L1, 0x136},
            {BTN_R1, KeyEvent.KEYCODE_BUTTON_R1, 0x137},
            {BTN_L2, KeyEvent.KEYCODE_BUTTON_L2, 0x138},
            {BTN_R2, KeyEvent.KEYCODE_BUTTON_R2, 0x139},
            {BTN_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBL, 0x13d},
            {BTN_THUMBR, KeyEvent.KEYCODE_BUTTON_THUMBR, 0x13e},
            {BTN_START, KeyEvent.KEYCODE_BUTTON_START, 0x13b},
            {BTN_SELECT, KeyEvent.KEYCODE_BUTTON_SELECT, 0x13a},
            {BTN_MODE, KeyEvent.KEYCODE_BUTTON_MODE, 0x13c},
    };
    /**
     * Key events carry gamepad plus keyboard sources. The registered device advertises these
     * together with the joystick sources.
     */
    static final int SOURCE_KEYS = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD;
    static final int SOURCES = SOURCE_KEYS
            | InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_CLASS_JOYSTICK;

    /** MotionEvent axis ↔ state slot. */
    private static final int AX_X = 0, AX_Y = 1, AX_Z = 2, AX_RZ = 3, AX_LT = 4, AX_RT = 5,
            AX_HAT_X = 6, AX_HAT_Y = 7, AX_COUNT = 8;
    /**
     * AXIS_IDS[i] is the MotionEvent axis for state slot i. Its order must match the AX_ constants
     * and the array onState builds from its float parameters.
     */
    private static final int[] AXIS_IDS = {
            MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
            MotionEvent.AXIS_LTRIGGER, MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y,
    };

    // === Per-controller state =================================================================

    static final class Pad {
        /**
         * The native identity of the controller and the key under which the pad is stored in
         * sPads.
         */
        final long handle;
        final int deviceId;
        final int controllerNumber;
        /**
         * Bits outside this mask are dropped from every reported state, so a button the pad was
         * not registered with never produces a key.
         */
        final int buttonMask; // capability-derived subset
        /**
         * Last accepted masked bitset; XOR with the next state yields the buttons that changed.
         */
        int buttons;
        /**
         * Last value per AX_ slot. Any difference from the next state produces one joystick event.
         */
        final float[] axes = new float[AX_COUNT];
        /**
         * Stamped when button i goes down and reused for its up, so both events of a press carry
         * the same down time.
         */
        final long[] downTime = new long[BUTTONS.length]; // for KeyEvent down/up pairs
        Pad(long handle, int deviceId, int controllerNumber, int buttonMask) {
            this.handle = handle;
            this.deviceId = deviceId;
            this.controllerNumber = controllerNumber;
            this.buttonMask = buttonMask;
        }
    }

    /**
     * Keyed by native handle; every read and write happens under the GamepadBridge class lock.
     */
    private static final HashMap<Long, Pad> sPads = new HashMap<>();

    /** Register a host controller with the input-device shim. Returns its 1-based
     *  controller number. */
    static int onConnected(long handle, String name, int vendorId, int productId, String systemName,
                           int capabilities) {
        Pad pad;
        InputDevice dev;
        int[] keyCodes;
        // Lookup, number assignment and insertion share one lock block, so two different handles
        // connecting at once cannot take the same controller number.
        synchronized (GamepadBridge.class) {
            Pad existing = sPads.get(handle);
            if (existing != null) {
                // A repeated connect for a known handle returns the existing number and registers
                // nothing new.
                return existing.controllerNumber; // dup register — first wins
            }
            // Base buttons, plus those the reported capabilities add.
            int mask = BTN_A | BTN_B | BTN_X | BTN_Y | BTN_L1 | BTN_R1 | BTN_START;
            // With no capability bits the mask is 0x043F (seven buttons). Capabilities 0x07 add
            // the thumb buttons, SELECT and MODE, which gives 0x1F3F.
            if ((capabilities & CAP_THUMB_BUTTONS) != 0) {
                mask |= BTN_THUMBL | BTN_THUMBR;
            }
            if ((capabilities & CAP_OPTIONS) != 0) {
                mask |= BTN_SELECT;
            }
            if ((capabilities & CAP_HOME) != 0) {
                mask |= BTN_MODE;
            }
            // Vendor 0x054C additionally exposes L2 and R2 as buttons. For every other vendor the
            // triggers exist only as axes.
            if (vendorId == 0x054C) {
                mask |= BTN_L2 | BTN_R2; // Sony: L2/R2 also as buttons
            }
            // The device id comes from the framework's external-device counter. The controller
            // number is the lowest one no connected pad holds.
            int devId = android.app.MacApkFramework.calvebexNextExternalDeviceId();
            int ctlNum = nextControllerNumber();
            pad = new Pad(handle, devId, ctlNum, mask);
            // A null or empty name registers as "Gamepad"; the same string also feeds the
            // descriptor.
            String devName = (name == null || name.isEmpty()) ? "Gamepad" : name;
            // The key character map is loaded for the new device id. The descriptor is salted
            // until no registered device shares it.
            InputDevice.Builder b = new InputDevice.Builder().setId(devId).setGeneration(0).setControllerNumber(ctlNum)
                    .setName(devName).setVendorId(vendorId).setProductId(productId)
                    .setDescriptor(descriptor(vendorId, productId, systemName, devName)).setExternal(true)
                    .setSources(SOURCES).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC)
                    .setKeyCharacterMap(KeyCharacterMap.load(devId)).setHasVibrator(false)
                    .setHasMicrophone(false).setHasButtonUnderPad(false);
            // Sticks and hat span -1..1 and triggers span 0..1. GAS and BRAKE get trigger ranges
            // because joystickEvent copies the right and left trigger values onto them.
            b.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_Z, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_RZ, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_GAS, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_BRAKE, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0, 0, 0);
            b.addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0, 0, 0);
            dev = b.build();
            // Collects key codes for the masked buttons in BUTTONS order, and copyOf trims the
            // array to the count n. A pad with no capability bits ends up with seven codes.
            int n = 0;
            int[] codes = new int[BUTTONS.length];
            for (int[] binding : BUTTONS) {
                if ((mask & binding[0]) != 0) {
                    codes[n++] = binding[1];
                }
            }
            keyCodes = Arrays.copyOf(codes, n);
            // The pad is inserted only after the device has been built, so a throw while building
            // leaves nothing registered.
            sPads.put(handle, pad);
        }
        // Registration runs outside the lock. The pad is already visible to onState before the
        // framework knows the device.
        android.app.MacApkFramework.calvebexAddExternalDevice(dev, keyCodes);
        NativeLog.i(TAG, "controller connected: id=" + pad.deviceId + " \"" + dev.getName()
                + "\" vendor=0x" + Integer.toHexString(vendorId)
                + " product=0x" + Integer.toHexString(productId)
                + " controllerNumber=" + pad.controllerNumber
                + " keys=" + keyCodes.length);
        return pad.controllerNumber;
    }

    /** Drop a controller: synthesize a full release for everything it held, then unregister. */
    static void onDisconnected(long handle) {
        Pad pad;
        synchronized (GamepadBridge.class) {
            // Removing the pad first makes a second disconnect, or a later onState for this
            // handle, a no-op.
            pad = sPads.remove(handle);
            if (pad == null) {
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        ArrayList<KeyEvent> events = new ArrayList<>();
        MotionEvent stop = null;
        boolean moved = false;
        // The pad's fields are still touched under the same class lock that onState and the repeat
        // tick use.
        synchronized (GamepadBridge.class) {
            for (int i = 0; i < BUTTONS.length; i++) {
                if ((pad.buttons & BUTTONS[i][0]) != 0) {
                    // Each still-held button gets a canceled up that carries its original down
                    // time, so listeners can close the press.
                    events.add(new KeyEvent(pad.downTime[i], now, KeyEvent.ACTION_UP,
                            BUTTONS[i][1], 0, 0, pad.deviceId, BUTTONS[i][2],
                            KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_CANCELED, SOURCE_KEYS));
                }
            }
            // Axes are zeroed. Only when at least one was nonzero is a final all-zero joystick
            // event built.
            pad.buttons = 0;
            for (int i = 0; i < AX_COUNT; i++) {
                if (pad.axes[i] != 0f) {
                    pad.axes[i] = 0f;
                    moved = true;
                }
            }
            // The shared repeat timer stops only if the key it is repeating belongs to this
            // device.
            cancelRepeatFor(pad.deviceId);
        }
        if (moved) {
            stop = joystickEvent(pad, now);
        }
        MotionEvent finalStop = stop;
        // On the routed thread the releases go out in order: key ups, then the zero motion, then
        // the synthetic d-pad release for this device.
        route(() -> {
            for (KeyEvent e : events) {
                dispatchKey(e);
            }
            if (finalStop != null) {
                dispatchJoystick(finalStop);
            }
            Synthetic.cancel(pad.deviceId);
        });
        // Unregistering runs at once on the calling thread, so when route posts the releases, the
        // device may already be gone by the time they are delivered.
        android.app.MacApkFramework.calvebexRemoveExternalDevice(pad.deviceId);
        NativeLog.i(TAG, "controller disconnected: id=" + pad.deviceId);
    }

    /** Apply one controller state. Button diffs synthesize down/up KeyEvents; axes become
     *  one JOYSTICK MotionEvent when anything moved. */
    static void onState(long handle, int buttons,
                        float x, float y, float z, float rz, float lt, float rt,
                        float hatX, float hatY) {
        // Entry for real controller state. Presses are noted as real input unless
        // CALVEBEX_GAMEPAD_REAL_INPUT=0.
        onState(handle, buttons, x, y, z, rz, lt, rt, hatX, hatY, true);
    }

    /** {@code CALVEBEX_GAMEPAD_REAL_INPUT=0} keeps controller presses from being noted as real input. */
    private static final boolean REAL_INPUT = !"0".equals(System.getenv("CALVEBEX_GAMEPAD_REAL_INPUT"));

    /**
     * realInput is false only from the test hop, so synthetic states never count as user input.
     */
    private static void onState(long handle, int buttons,
                                float x, float y, float z, float rz, float lt, float rt,
                                float hatX, float hatY, boolean realInput) {
        long now = SystemClock.uptimeMillis();
        // Events are built under the lock and dispatched only after it is released, so listeners
        // never run while the class lock is held.
        ArrayList<InputEvent> events = new ArrayList<>(4);
        boolean leftSticked = false;
        float leftX = 0, leftY = 0;
        Pad pad;
        synchronized (GamepadBridge.class) {
            pad = sPads.get(handle);
            if (pad == null) {
                return;
            }
            // --- buttons (capability-masked) ------------------------------------------------
            int next = buttons & pad.buttonMask;
            // Example: the previous state is A (0x0001) and the next is A plus B (0x0003). The
            // change is 0x0002, so only a B down is emitted.
            int change = pad.buttons ^ next;
            // The change check only skips the loop when nothing differs; once entered, every row
            // is examined.
            for (int i = 0; change != 0 && i < BUTTONS.length; i++) {
                int mask = BUTTONS[i][0];
                if ((change & mask) != 0) {
                    boolean down = (next & mask) != 0;
                    if (down) {
                        // The down time is stamped only on a down. An up reads back the value
                        // stored for that press.
                        pad.downTime[i] = now;
                    }
                    // Only downs of genuinely reported input are noted; ups never are.
                    if (down && realInput && REAL_INPUT) {
                        TouchDispatcher.noteRealInputFromHostView();
                    }
                    KeyEvent event = new KeyEvent(pad.downTime[i], now,
                            down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                            BUTTONS[i][1], 0, 0, pad.deviceId, BUTTONS[i][2],
                            KeyEvent.FLAG_FROM_SYSTEM, SOURCE_KEYS);
                    events.add(event);
                    // Every down re-arms the single shared repeat timer, so the last pressed
                    // button repeats. An up cancels repeating only when it releases that same key.
                    if (down) {
                        armRepeat(event);
                    } else {
                        cancelRepeat(pad.deviceId, BUTTONS[i][1]);
                    }
                }
            }
            // Stores the masked state, so masked-out bits never appear as a change later.
            pad.buttons = next;
            // --- axes ---------------------------------------------------------------------
            float[] in = {x, y, z, rz, lt, rt, hatX, hatY};
            // Comparison is exact, so any float difference, however small, yields a joystick
            // event.
            boolean changed = false;
            for (int i = 0; i < AX_COUNT; i++) {
                float value = in[i];
                if (value != pad.axes[i]) {
                    // Only a change of the left stick's X or Y feeds the tilt control below.
                    if (i == AX_X || i == AX_Y) leftSticked = true;
                    pad.axes[i] = value;
                    changed = true;
                }
            }
            // One event carries the current value of all eight slots, not just the slots that
            // moved.
            if (changed) {
                events.add(joystickEvent(pad, now));
            }
            // The left stick is copied while still under the lock, for use after it is released.
            leftX = pad.axes[AX_X];
            leftY = pad.axes[AX_Y];
        }
        // The left stick also drives the tilt control; the virtual pad (handle -2) does not.
        if (leftSticked && handle != -2L && TiltControl.isEnabled()) {
            // Y is negated: a reported Y of -0.5 is passed on as 0.5.
            TiltControl.setStick(leftX, -leftY);
        }
        if (events.isEmpty()) {
            return;
        }
        // Only the first LOG_CAP states that produced events are logged.
        if (sLoggedEvents < LOG_CAP) {
            sLoggedEvents++;
            StringBuilder b = new StringBuilder("state id=").append(pad.deviceId);
            for (InputEvent e : events) {
                if (e instanceof KeyEvent) {
                    KeyEvent k = (KeyEvent) e;
                    b.append(' ').append(KeyEvent.keyCodeToString(k.getKeyCode()))
                            .append(k.getAction() == KeyEvent.ACTION_DOWN ? "-down" : "-up");
                } else {
                    MotionEvent m = (MotionEvent) e;
                    b.append(" joystick");
                    for (int i = 0; i < AX_COUNT; i++) {
                        // Zero axes are left out of the log line.
                        float v = m.getAxisValue(AXIS_IDS[i]);
                        if (v != 0f) {
                            b.append(' ').append(MotionEvent.axisToString(AXIS_IDS[i])).append('=').append(v);
                        }
                    }
                }
            }
            NativeLog.i(TAG, b.toString());
        }
        // Dispatch keeps collection order: this state's key events first, then its joystick event.
        route(() -> {
            for (InputEvent e : events) {
                if (e instanceof KeyEvent) {
                    dispatchKey((KeyEvent) e);
                } else {
                    dispatchJoystick((MotionEvent) e);
                }
            }
        });
    }
    // === Device mapping ========================================================================

    private static int nextControllerNumber() {
        // Lowest controller number not taken by a connected pad.
        int n = 1;
        // Linear scan from 1 upward; the caller holds the class lock. With pads numbered 1 and 3
        // connected, this returns 2.
        while (true) {
            boolean taken = false;
            for (Pad p : sPads.values()) {
                if (p.controllerNumber == n) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return n;
            }
            n++;
        }
    }

    /** Descriptor from vendor:product, the unique id if any, and the name when vendor and
     *  product are both 0; salted with a nonce until no registered device shares it. */
    private static String descriptor(int vendorId, int productId, String systemName, String name) {
        // Salt 0 adds no nonce. Each retry appends nonce:0001, nonce:0002 and so on, until the
        // hash matches no device InputManager reports.
        for (int salt = 0; ; salt++) {
            // Ids are formatted as four lowercase hex digits: vendor 0x1234 with product 0x5678
            // gives ":1234:5678:".
            StringBuilder b = new StringBuilder(String.format(":%04x:%04x:", vendorId, productId));
            if (systemName != null && !systemName.isEmpty()) {
                b.append("uniqueId:").append(systemName);
            }
            if (salt != 0) {
                b.append(String.format("nonce:%04x", salt));
            }
            // The name is included only when both ids are zero, as for the virtual pad, so such
            // pads still differ by name.
            if (vendorId == 0 && productId == 0) {
                b.append("name:").append(name);
            }
            String desc = sha1(b.toString());
            boolean taken = false;
            for (int id : InputManager.getInstance().getInputDeviceIds()) {
                InputDevice d = InputManager.getInstance().getInputDevice(id);
                if (d != null && desc.equals(d.getDescriptor())) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return desc;
            }
        }
    }

    /**
     * Returns 40 lowercase hex characters. If SHA-1 is unavailable, the unhashed text with a fixed
     * prefix is used instead.
     */
    private static String sha1(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(40);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so a byte such as -1 prints
                // as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "calvebex:gamepad:" + text;
        }
    }
    // === Event construction + routing ==========================================================

    private static MotionEvent joystickEvent(Pad pad, long when) {
        // A single pointer with id 0. Its coordinates carry all eight slots plus the trigger
        // copies on BRAKE and GAS.
        MotionEvent.PointerProperties props = new MotionEvent.PointerProperties();
        props.id = 0;
        props.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        for (int i = 0; i < AX_COUNT; i++) {
            coords.setAxisValue(AXIS_IDS[i], pad.axes[i]);
        }
        // Triggers also on the brake/gas axes.
        coords.setAxisValue(MotionEvent.AXIS_BRAKE, pad.axes[AX_LT]);
        coords.setAxisValue(MotionEvent.AXIS_GAS, pad.axes[AX_RT]);
        // The down time equals the event time, pointer count is 1, meta and button state are 0,
        // precision is 1, and the source is SOURCE_JOYSTICK.
        return MotionEvent.obtain(when, when, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[]{props},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f,
                pad.deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * Created lazily on first use by the synchronized mainHandler and bound to the main looper.
     */
    private static Handler sMain;

    private static synchronized Handler mainHandler() {
        if (sMain == null) {
            sMain = new Handler(Looper.getMainLooper());
        }
        return sMain;
    }

    /** Picks the delivery thread: with the real looper and a content view outside the host
     *  input tree, the main thread; otherwise the GL thread when called on the activity
     *  thread, else inline. */
    static void route(Runnable action) {
        // The content view is looked up only when the real-looper flag is on and an activity is
        // hosted. Otherwise toMain stays false.
        Activity hosted = ActivityHost.peek();
        View content = android.app.MacApkFramework.CALVEBEX_REAL_LOOPER && hosted != null ? hosted.findViewById(android.R.id.content) : null;
        boolean toMain = content != null && !TouchDispatcher.hostInputTree(content);
        // Main-thread delivery runs inline when already on the main thread, and is posted
        // otherwise.
        if (toMain) {
            if (Looper.getMainLooper().isCurrentThread()) {
                action.run();
            } else {
                mainHandler().post(action);
            }
            return;
        }
        // Otherwise a call made on the main thread is posted to run later on it, and a call from
        // any other thread runs inline there.
        if (Looper.getMainLooper().isCurrentThread()) {
            mainHandler().post(action); // no GL thread on this host: the main thread
        } else {
            action.run();
        }
    }
    // === Activity-side dispatch ================================================================

    // Fallback key code per (deviceId, keyCode) of a fresh down that went unhandled, so the
    // rest of that press is delivered as the same fallback key.
    private static final HashMap<Long, Integer> sFallbacks = new HashMap<>();

    /**
     * A single cap counter shared by the key and joystick dispatch logs.
     */
    private static int sLoggedDispatch;
    /**
     * Device id in the high 32 bits, key code in the low 32. Device 5 with key code 96 packs to
     * 0x0000000500000060, and the mask stops sign extension of a negative key code.
     */
    private static long fbKey(int deviceId, int keyCode) {
        return ((long) deviceId << 32) | (keyCode & 0xFFFFFFFFL);
    }

    private static final int LOG_CAP = 32;

    /** Dispatch one button event and, for a press whose fresh down went unhandled, its
     *  key-character-map fallback key. Returns whether the event was handled. */
    static boolean dispatchKey(KeyEvent event) {
        Activity activity = ActivityHost.peek();
        // Primary delivery always happens first; the fallback logic below only reacts to its
        // result.
        boolean handled0 = deliverToFocusedWindow(activity, event);
        if (sLoggedDispatch < LOG_CAP) {
            sLoggedDispatch++;
            NativeLog.i(TAG, "  " + KeyEvent.keyCodeToString(event.getKeyCode())
                    + (event.getAction() == KeyEvent.ACTION_DOWN ? " down" : " up")
                    + ((event.getFlags() & KeyEvent.FLAG_FALLBACK) != 0 ? " (fallback)" : "")
                    + " id=" + event.getDeviceId()
                    + " -> handled=" + handled0 + focusNote(activity));
        }
        // Events already marked as fallback return here. This covers Synthetic's d-pad keys and
        // keys built below, so fallbacks never chain.
        if ((event.getFlags() & KeyEvent.FLAG_FALLBACK) != 0) {
            return handled0;
        }
        long key = fbKey(event.getDeviceId(), event.getKeyCode());
        // A fresh down is an ACTION_DOWN with repeat count 0; repeats share the same key.
        boolean freshDown = event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0;
        Integer fallback;
        synchronized (sFallbacks) {
            if (freshDown) {
                // A new press discards any stale mapping. Only an unhandled fresh down asks the
                // event's key character map for a fallback, using its current meta state.
                sFallbacks.remove(key);
                if (!handled0) {
                    KeyCharacterMap.FallbackAction fb =
                            event.getKeyCharacterMap().getFallbackAction(event.getKeyCode(), event.getMetaState());
                    if (fb != null) {
                        sFallbacks.put(key, fb.keyCode);
                    }
                }
            }
            // Repeats and the up of that press look up the recorded fallback. The up removes it,
            // so a mapping lasts for one press only.
            fallback = sFallbacks.get(key);
            if (fallback != null && event.getAction() == KeyEvent.ACTION_UP) {
                sFallbacks.remove(key);
            }
        }
        if (fallback == null) {
            return handled0;
        }
        int flags = event.getFlags() | KeyEvent.FLAG_FALLBACK;
        if (handled0) { // now handled: cancel the fallback key already pressed
            synchronized (sFallbacks) {
                sFallbacks.remove(key);
            }
            // A repeat or up handled directly ends the fallback key with a canceled up. Later
            // events of this press then go only to the primary path.
            deliverFallback(activity, new KeyEvent(event.getDownTime(), event.getEventTime(),
                    KeyEvent.ACTION_UP, fallback, 0, event.getMetaState(), event.getDeviceId(),
                    event.getScanCode(), flags | KeyEvent.FLAG_CANCELED, event.getSource()));
            // The primary path handled it, so true is returned whatever the canceled fallback
            // delivery reports.
            return true;
        }
        // The fallback mirrors the original's action, repeat count, meta state and scan code. Its
        // delivery result becomes the return value.
        return deliverFallback(activity, new KeyEvent(event.getDownTime(), event.getEventTime(),
                event.getAction(), fallback, event.getRepeatCount(), event.getMetaState(),
                event.getDeviceId(), event.getScanCode(), flags, event.getSource()));
    }

    /** Send a fallback key to the focused window; KEYCODE_HOME is swallowed. */
    private static boolean deliverFallback(Activity activity, KeyEvent event) {
        // HOME is reported as handled without being delivered anywhere.
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        try {
            return TouchDispatcher.dispatchKeyToFocusedWindow(activity, event);
        } catch (Throwable t) { // deliberate Throwable: be loud, never propagate
            NativeLog.w(TAG, "fallback key threw: " + t);
            return false;
        }
    }

    /** Deliver a key event: window overlays first, then the activity's taken input queue,
     *  then its window callback (or the activity itself). */
    private static boolean deliverToFocusedWindow(Activity activity, KeyEvent event) {
        try {
            // A result of -1 lets the event pass on. Any other result ends delivery, and only 1
            // counts as handled.
            int overlay = WindowOverlayStack.deliverKeyResult(event);
            if (overlay != -1) {
                return overlay == 1;
            }
            if (activity != null) {
                // A taken input queue that accepts the event ends delivery as handled.
                if (TouchDispatcher.deliverToTakenInputQueue(activity, event)) {
                    return true;
                }
                Window window = activity.getWindow();
                Window.Callback callback = window != null ? window.getCallback() : null;
                // The window's callback is preferred; the activity itself is used only when the
                // window or its callback is null.
                return callback != null ? callback.dispatchKeyEvent(event)
                        : activity.dispatchKeyEvent(event);
            }
        } catch (Throwable t) { // deliberate Throwable: be loud, never propagate
            NativeLog.w(TAG, "dispatchKeyEvent threw: " + t);
        }
        // A null activity or a throw both report unhandled, which makes a fresh down eligible for
        // a fallback.
        return false;
    }

    private static int sLoggedEvents;

    /** Deliver a joystick event in the same order as key events; when nobody handles it,
     *  the stick and hat feed the synthetic d-pad. */
    static void dispatchJoystick(MotionEvent event) {
        Activity activity = ActivityHost.peek();
        boolean handled;
        try {
            // Same order as deliverToFocusedWindow, but for generic motion events.
            int overlay = WindowOverlayStack.deliverGenericMotion(event);
            if (overlay != -1) {
                handled = overlay == 1;
            } else if (activity != null && TouchDispatcher.deliverToTakenInputQueue(activity, event)) {
                handled = true;
            } else if (activity != null) {
                Window window = activity.getWindow();
                Window.Callback callback = window != null ? window.getCallback() : null;
                handled = callback != null
                        ? callback.dispatchGenericMotionEvent(event)
                        : activity.dispatchGenericMotionEvent(event);
            } else {
                handled = false;
            }
        } catch (Throwable t) { // deliberate Throwable: be loud, never propagate
            handled = false;
            NativeLog.w(TAG, "dispatchGenericMotionEvent threw: " + t);
        }
        if (sLoggedDispatch < LOG_CAP) {
            sLoggedDispatch++;
            NativeLog.i(TAG, "  joystick id=" + event.getDeviceId()
                    + " -> handled=" + handled + focusNote(activity));
        }
        // Synthetic state advances only on unhandled events. Handled motion leaves the d-pad
        // directions where they were.
        if (!handled) {
            Synthetic.update(event);
        }
    }

    /** Current focus for the dispatch log. Best-effort: the host tree may not exist yet. */
    private static String focusNote(Activity activity) {
        // Any throw yields an empty note, so logging never disturbs dispatch.
        try {
            if (activity == null) return " (no activity)";
            View content = activity.findViewById(android.R.id.content);
            View focused = content != null ? content.findFocus() : null;
            return " focus=" + (focused == null ? "none" : focused.getClass().getName());
        } catch (Throwable t) {
            return "";
        }
    }

    // === Synthetic d-pad + physical auto-repeat ================================================

    /** Left stick and hat axes of unhandled joystick events → DPAD KeyEvents, edge-based,
     *  with auto-repeat per held direction on the ViewConfiguration key-repeat clock. */
    static final class Synthetic {
        /**
         * Direction per axis: negative means up or left, positive means down or right.
         */
        private static final int UP_OR_LEFT = -1, NEUTRAL = 0, DOWN_OR_RIGHT = 1;
        /**
         * Slots per the formula in axis: 0 hat X, 1 hat Y, 2 stick X, 3 stick Y.
         */
        private static final HashMap<Integer, int[]> sStates = new HashMap<>(); // device -> {hatX,hatY,stickX,stickY}
        /**
         * Index 0 holds the current horizontal key and 1 the vertical key. The stick and hat on
         * the same axis share one entry.
         */
        private static final HashMap<Integer, KeyEvent[]> sHeld = new HashMap<>(); // device -> {x,y} auto-repeat refs

        /**
         * Axes are handled in order X, Y, HAT_X, HAT_Y under the Synthetic lock, so stick edges
         * are dispatched before hat edges.
         */
        static synchronized void update(MotionEvent e) {
            long when = e.getEventTime();
            axis(e, when, MotionEvent.AXIS_X, e.getAxisValue(MotionEvent.AXIS_X));
            axis(e, when, MotionEvent.AXIS_Y, e.getAxisValue(MotionEvent.AXIS_Y));
            axis(e, when, MotionEvent.AXIS_HAT_X, e.getAxisValue(MotionEvent.AXIS_HAT_X));
            axis(e, when, MotionEvent.AXIS_HAT_Y, e.getAxisValue(MotionEvent.AXIS_HAT_Y));
        }

        private static void axis(MotionEvent e, long when, int axis, float value) {
            final boolean isX = axis == MotionEvent.AXIS_X || axis == MotionEvent.AXIS_HAT_X;
            final boolean isLeft = axis == MotionEvent.AXIS_X || axis == MotionEvent.AXIS_Y;
            int dev = e.getDeviceId();
            int[] state = sStates.computeIfAbsent(dev, d -> new int[4]);
            KeyEvent[] held = sHeld.computeIfAbsent(dev, d -> new KeyEvent[2]);
            // AXIS_X maps to slot 2, AXIS_Y to 3, AXIS_HAT_X to 0 and AXIS_HAT_Y to 1.
            int slot = (isLeft ? 2 : 0) + (isX ? 0 : 1);          // hat-vs-stick never shares a slot
            int refIdx = isX ? 0 : 1;
            // The threshold includes 0.5: 0.6 gives down or right, -0.5 gives up or left, and 0.49
            // stays neutral.
            int dir = value >= 0.5f ? DOWN_OR_RIGHT : value <= -0.5f ? UP_OR_LEFT : NEUTRAL;
            int last = state[slot];
            // Edge-based: while the direction is unchanged, no key is sent; repeats come only from
            // the runner.
            if (last == dir) {
                return;
            }
            int meta = e.getMetaState(), src = e.getSource();
            // Leaving a direction sends its up, clears the axis's held key and removes that axis's
            // pending repeater.
            if (last != NEUTRAL) {
                // FLAG_FALLBACK keeps dispatchKey from looking up a further fallback. The call
                // runs directly on the thread that is dispatching the joystick event.
                GamepadBridge.dispatchKey(new KeyEvent(when, when, KeyEvent.ACTION_UP, keyCode(isX, last),
                        0, meta, dev, 0, KeyEvent.FLAG_FALLBACK, src));
                held[refIdx] = null;
                GamepadBridge.mainHandler().removeCallbacks(repeaters(dev)[refIdx]);
            }
            // The new direction's down is sent, stored as the held key, and its repeater starts
            // after the key-repeat timeout.
            if (dir != NEUTRAL) {
                KeyEvent down = new KeyEvent(when, when, KeyEvent.ACTION_DOWN, keyCode(isX, dir),
                        0, meta, dev, 0, KeyEvent.FLAG_FALLBACK, src);
                GamepadBridge.dispatchKey(down);
                held[refIdx] = down;
                // Any pending runner of this axis is removed first (the other control on the
                // axis may still hold it), so each axis has at most one pending runner.
                GamepadBridge.mainHandler().removeCallbacks(repeaters(dev)[refIdx]);
                GamepadBridge.mainHandler().postDelayed(repeaters(dev)[refIdx],
                        ViewConfiguration.getKeyRepeatTimeout());
            }
            state[slot] = dir;
        }

        /**
         * Horizontal: negative gives DPAD_LEFT and positive gives DPAD_RIGHT. Vertical: negative
         * gives DPAD_UP and positive gives DPAD_DOWN.
         */
        private static int keyCode(boolean isX, int dir) {
            if (isX) {
                return dir == UP_OR_LEFT ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
            }
            return dir == UP_OR_LEFT ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;
        }

        /**
         * Each run bumps the held key's repeat count and stores it, reposts itself at the repeat
         * delay, then routes the dispatch. It stops once the held entry is cleared.
         */
        private static Runnable makeRepeater(int dev, int refIdx) {
            return new Runnable() {
                public void run() {
                    KeyEvent next;
                    synchronized (Synthetic.class) {
                        KeyEvent[] held = sHeld.get(dev);
                        if (held == null || held[refIdx] == null) {
                            return;
                        }
                        next = KeyEvent.changeTimeRepeat(held[refIdx], SystemClock.uptimeMillis(),
                                held[refIdx].getRepeatCount() + 1);
                        held[refIdx] = next;
                    }
                    // The next run is queued before dispatch, so only removeCallbacks or a cleared
                    // held entry ends the chain.
                    GamepadBridge.mainHandler().postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
                    GamepadBridge.route(() -> GamepadBridge.dispatchKey(next));
                }
            };
        }

        /** Lazily-built per-device {x,y} repeat runners. */
        private static final HashMap<Integer, Runnable[]> sRepeaters = new HashMap<>();

        /**
         * One runner pair per device is created once and reused. removeCallbacks matches by
         * instance, so it must receive the same Runnable that was posted.
         */
        private static synchronized Runnable[] repeaters(int dev) {
            return sRepeaters.computeIfAbsent(dev, d -> {
                Runnable[] pair = new Runnable[2];
                pair[0] = makeRepeater(dev, 0);
                pair[1] = makeRepeater(dev, 1);
                return pair;
            });
        }

        /** Forget a device's d-pad state and release any direction it still held. */
        static void cancel(int dev) {
            ArrayList<KeyEvent> out = new ArrayList<>(2);
            synchronized (Synthetic.class) {
                // State is dropped, so the device's next update starts from neutral on every axis.
                KeyEvent[] held = sHeld.remove(dev);
                sStates.remove(dev);
                if (held != null) {
                    for (int i = 0; i < 2; i++) {
                        if (held[i] == null) continue;
                        GamepadBridge.mainHandler().removeCallbacks(repeaters(dev)[i]);
                        long now = SystemClock.uptimeMillis();
                        // The canceled up uses the current time as both down time and event time.
                        out.add(new KeyEvent(now, now, KeyEvent.ACTION_UP,
                                held[i].getKeyCode(), 0, held[i].getMetaState(), dev, 0,
                                KeyEvent.FLAG_FALLBACK | KeyEvent.FLAG_CANCELED,
                                held[i].getSource()));
                    }
                }
            }
            // Dispatch runs outside the Synthetic lock, on the caller's thread.
            for (KeyEvent key : out) GamepadBridge.dispatchKey(key);
        }
    }

    /**
     * A single slot shared by all pads: only one physical button repeats at a time.
     */
    private static final KeyEvent[] sRepeatKey = new KeyEvent[1]; // the held press, for the timer
    private static final Runnable sRepeatTick = new Runnable() {
        public void run() {
            KeyEvent next;
            synchronized (GamepadBridge.class) {
                if (sRepeatKey[0] == null) {
                    return; // released/disconnected mid-timer
                }
                long now = SystemClock.uptimeMillis();
                // The first tick yields repeat count 1 with FLAG_LONG_PRESS. The second yields
                // count 2 with that flag cleared.
                int count = sRepeatKey[0].getRepeatCount() + 1;
                int flags = sRepeatKey[0].getFlags();
                // FLAG_LONG_PRESS only on the first repeat.
                flags = count == 1 ? flags | KeyEvent.FLAG_LONG_PRESS
                        : flags & ~KeyEvent.FLAG_LONG_PRESS;
                next = KeyEvent.changeTimeRepeat(sRepeatKey[0], now, count, flags);
                sRepeatKey[0] = next;
            }
            // Rescheduled before dispatch. Clearing sRepeatKey or removing the callback ends the
            // chain.
            mainHandler().postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
            route(() -> dispatchKey(next));
        }
    };

    /** Start the key-repeat clock for a held button. */
    private static void armRepeat(KeyEvent down) {
        // Called from onState with the class lock held. Removing the pending tick first leaves at
        // most one queued, and the timeout comes before the first repeat.
        sRepeatKey[0] = down;
        mainHandler().removeCallbacks(sRepeatTick);
        mainHandler().postDelayed(sRepeatTick, ViewConfiguration.getKeyRepeatTimeout());
    }

    /**
     * Only a matching device and key stops repeating. Releasing an older button while a newer one
     * repeats leaves the newer one running.
     */
    private static void cancelRepeat(int deviceId, int keyCode) {
        if (sRepeatKey[0] != null && sRepeatKey[0].getDeviceId() == deviceId
                && sRepeatKey[0].getKeyCode() == keyCode) {
            sRepeatKey[0] = null;
            mainHandler().removeCallbacks(sRepeatTick);
        }
    }

    /**
     * Stops the repeat for any key of this device.
     */
    private static void cancelRepeatFor(int deviceId) {
        if (sRepeatKey[0] != null && sRepeatKey[0].getDeviceId() == deviceId) {
            sRepeatKey[0] = null;
            mainHandler().removeCallbacks(sRepeatTick);
        }
    }

    // === Test hops =============================================================================

    /** Test hop: register a controller through the real ingest (capability mask, controller
     *  numbering, device registration) with all capability bits set. */
    public static void calvebexTestConnect(long handle, String name, int vendorId, int productId) {
        // 0x07 sets all three CAP_ bits. The empty system name leaves uniqueId out of the
        // descriptor.
        onConnected(handle, name, vendorId, productId, "", 0x07);
    }

    /** Push one synthetic state (button bits in the BTN_* scheme) through the real
     *  diff-and-dispatch path — dispatch chain, BUTTON_* mapping, repeat arming. */
    public static void calvebexTestState(long handle, int buttons, float[] axes) {
        // axes must hold at least eight values in AX_ slot order: x, y, z, rz, lt, rt, hatX, hatY.
        onState(handle, buttons, axes[0], axes[1], axes[2], axes[3], axes[4], axes[5],
                axes[6], axes[7], false); // synthetic — not noted as real input
    }

    public static void calvebexTestDisconnect(long handle) {
        onDisconnected(handle);
    }

    /** Register a virtual pad with no vendor, product or capability bits. */
    public static void calvebexVirtualConnect(long handle, String name) {
        // Zero vendor and product put the name into the descriptor. With no capability bits, the
        // pad gets the seven base buttons.
        onConnected(handle, name, 0, 0, "", 0);
    }
}
