package com.calvebex.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/** Arrow keys as a virtual Android D-pad: while on, arrow keys are consumed and drive the left
 *  stick of a synthetic gamepad.
 *
 *  Remembered per package. Override: CALVEBEX_ARROW_PAD=1 forces it on, CALVEBEX_ARROW_PAD=0 forces
 *  it off regardless of what was remembered. Turning it on turns off Tilt Control, Space Tap and
 *  the active key-bind profile. */
public final class ArrowPad {
    private static final String TAG = "Mac.apk.ArrowPad";

    private ArrowPad() {}

    /** Name the synthetic pad is connected with. */
    static final String DEVICE_NAME = "Mac Arrow Keys";

    /** The synthetic pad's handle. */
    static final long HANDLE = -2L;

    // Android KeyEvent D-pad keycodes
    private static final int KEYCODE_DPAD_UP    = 19;
    private static final int KEYCODE_DPAD_DOWN  = 20;
    private static final int KEYCODE_DPAD_LEFT  = 21;
    private static final int KEYCODE_DPAD_RIGHT = 22;
    // bitmask of held arrows
    private static final int HELD_LEFT = 1, HELD_RIGHT = 2, HELD_UP = 4, HELD_DOWN = 8;

    private static volatile boolean sEnabled;
    private static String sPackage;     // package the remembered choice is keyed on
    private static int sHeld;           // arrows currently held, as HELD_* bits
    private static boolean sConnected;  // the synthetic pad is currently up

    public static boolean isEnabled() { return sEnabled; }

    /** Turns it on or off now, turning off the conflicting features, and remembers the choice for
     *  the current package (turning it off forgets it). */
    public static void setEnabled(boolean on) {
        // Conflicting features are switched off before the pad connects. Turning the pad off
        // leaves them as they are.
        if (on && TiltControl.isEnabled()) TiltControl.setEnabled(false);
        if (on && SpaceTap.isEnabled()) SpaceTap.setEnabled(false);
        if (on && KeyBindProfiles.active() != null) KeyBindProfiles.setActive(null);
        apply(on);
        NativeLog.i("Mac.apk.ArrowPad", "Arrow Keys as D-pad " + (on ? "ON" : "OFF")
                + (sPackage != null ? " for " + sPackage : ""));
        // The choice is persisted after it is applied, so a failed write still leaves the pad on
        // for this launch.
        persist(on);
    }

    /** Flips the switch and remembers it; returns the new state. */
    public static boolean toggle() {
        setEnabled(!sEnabled);
        return sEnabled;
    }

    /** Decides on for one launch: the env var wins ("1" on, "0" off); otherwise the remembered
     *  per-package choice decides. Off by default. Nothing is persisted here. */
    public static void loadForPackage(String pkg) {
        sPackage = pkg;
        String env = System.getenv("CALVEBEX_ARROW_PAD");
        final boolean on;
        if ("1".equals(env)) on = true;
        else if ("0".equals(env)) on = false;
        else on = pkg != null && "1".equals(store().getProperty(pkg));
        // Conflicts are handled as in setEnabled, but the choice is not written back.
        if (on && TiltControl.isEnabled()) TiltControl.setEnabled(false);
        if (on && SpaceTap.isEnabled()) SpaceTap.setEnabled(false);
        if (on && KeyBindProfiles.active() != null) KeyBindProfiles.setActive(null);
        apply(on);
        if (on) NativeLog.i("Mac.apk.ArrowPad", "Arrow Keys as D-pad ON for " + pkg
                + ("1".equals(env) ? " (CALVEBEX_ARROW_PAD=1)" : " (remembered)"));
    }

    /** Sets the state and clears held arrows; connects or disconnects the pad only on a change. */
    private static void apply(boolean on) {
        final boolean doConnect, doDisconnect;
        // Connect and disconnect are decided under the lock, so two callers cannot both connect.
        // The bridge calls run after the lock is released.
        synchronized (ArrowPad.class) {
            sEnabled = on;
            // Held bits are cleared on every change, so a key held across a toggle does not
            // linger.
            sHeld = 0;
            doConnect = on && !sConnected;
            doDisconnect = !on && sConnected;
            sConnected = on;
        }
        if (doConnect) {
            GamepadBridge.calvebexVirtualConnect(HANDLE, DEVICE_NAME);
        }
        if (doDisconnect) {
            GamepadBridge.calvebexTestDisconnect(HANDLE);
        }
    }

    /** Consumes an arrow key while on: action 0 (down) sets its held bit, action 1 (up) clears
     *  it, any other action is consumed without change. Returns false when off or not an arrow. */
    public static boolean handleKey(int actionByte, int androidKey) {
        if (!sEnabled) return false;
        final int bit;
        switch (androidKey) {
            case KEYCODE_DPAD_UP: bit = HELD_UP; break;
            case KEYCODE_DPAD_DOWN: bit = HELD_DOWN; break;
            case KEYCODE_DPAD_LEFT: bit = HELD_LEFT; break;
            case KEYCODE_DPAD_RIGHT: bit = HELD_RIGHT; break;
            default: return false;
        }
        final int mask;
        synchronized (ArrowPad.class) {
            // A second down keeps the bit set, and an up for an arrow not held leaves it clear.
            if (actionByte == 0) sHeld |= bit;       // ACTION_DOWN
            else if (actionByte == 1) sHeld &= ~bit; // ACTION_UP
            else return true;                        // consume, ignore
            mask = sHeld;
        }
        // The mask is captured inside the lock and sent outside it.
        send(mask);
        return true;
    }

    /** Releases every held arrow so none stays stuck; no-op when nothing is held. */
    public static void releaseKeys() {
        final int mask;
        synchronized (ArrowPad.class) {
            if (sHeld == 0) return;
            sHeld = 0;
            mask = 0;
        }
        send(mask);
    }

    /** Publishes the held arrows as the left stick's X/Y (the last two of the eight cells):
     *  left/right → X -1/+1, up/down → Y -1/+1. */
    private static void send(int held) {
        float x = 0f, y = 0f;
        // Opposite arrows cancel, so left+right gives x = 0. A diagonal is not scaled: left+up
        // gives (-1, -1).
        if ((held & HELD_LEFT) != 0) x -= 1f;
        if ((held & HELD_RIGHT) != 0) x += 1f;
        if ((held & HELD_UP) != 0) y -= 1f;
        if ((held & HELD_DOWN) != 0) y += 1f;
        // The six leading cells stay at 0, and only cells 6 and 7 move.
        GamepadBridge.calvebexTestState(HANDLE, 0,
                new float[]{0f, 0f, 0f, 0f, 0f, 0f, x, y});
    }

    // ---- persistence: which packages keep the switch on ----

    private static File storeFile() {
        if (HostAppSupport.windowsHost()) return HostAppSupport.file("arrow-pad.properties");
        return new File(System.getProperty("user.home")
                + "/Library/Application Support/Mac.apk/arrow-pad.properties");
    }

    private static Properties store() {
        Properties p = new Properties();
        File f = storeFile();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Throwable t) {
                NativeLog.w("Mac.apk.ArrowPad", "read " + f + ": " + t);
            }
        }
        return p;
    }

    /** Rewrites the store under the class lock and replaces it via temp file + rename.
     *  Best-effort: a failed write just means the choice is not remembered. Skipped when
     *  CALVEBEX_ARROW_PAD_NO_PERSIST=1. */
    private static void persist(boolean on) {
        final String pkg = sPackage;
        // Without a package there is no key to store the choice under.
        if (pkg == null || "1".equals(System.getenv("CALVEBEX_ARROW_PAD_NO_PERSIST"))) return;
        // The class lock keeps this process's read-modify-write from interleaving with another
        // persist.
        synchronized (ArrowPad.class) {
            try {
                Properties p = store();
                if (on) p.setProperty(pkg, "1"); else p.remove(pkg);
                final File f = storeFile();
                File dir = f.getParentFile();
                if (dir != null) dir.mkdirs();
                // Writing a temp file and renaming it means readers see either the old store or
                // the new one, never a partial file.
                File tmp = new File(f.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    p.store(out, "Mac.apk Arrow Keys as D-pad: packages with it turned on");
                }
                if (!tmp.renameTo(f)) {
                    // rename can fail over an existing target: delete it and retry
                    f.delete();
                    tmp.renameTo(f);
                }
            } catch (Throwable t) {
                NativeLog.w("Mac.apk.ArrowPad", "persist: " + t);
            }
        }
    }
}
