package com.calvebex.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * <b>Tilt Control</b>, a per-package simulated device tilt. The arrow keys, a
 * stick, or a direct pose set the lean; {@link #sample} hands out the current
 * roll and pitch with their rates.
 *
 * <p>The target holds at ±{@link #MAX_TILT_DEG} and RAMPS toward it at a finite
 * rate, so holding an arrow produces a smooth lean rather than a hard jump.
 * Turning Tilt Control on turns off the Arrow pad, Space Tap and any active
 * KeyBind profile.
 */
public final class TiltControl {

    private TiltControl() {}

    private static final String TAG = "Mac.apk.Tilt";

    // Ramp rates (deg/s): a steady lean to the target, quicker to release.
    public static final float RAMP_DEG_PER_S = 75f;
    /**
     * From full lean, release takes 0.2 s at 150°/s, while leaning out from level takes 0.4 s at
     * 75°/s.
     */
    public static final float RETURN_DEG_PER_S = 150f;
    /**
     * This is the bound clamp applies to every direct target, stick and pose.
     */
    public static final float MAX_TILT_DEG = 30f;

    private static final int KEYCODE_DPAD_UP = 19;
    private static final int KEYCODE_DPAD_DOWN = 20;
    private static final int KEYCODE_DPAD_LEFT = 21;
    private static final int KEYCODE_DPAD_RIGHT = 22;

    /**
     * These are bits of sHeld. Left with right, or up with down, held together cancel to zero on
     * that axis.
     */
    private static final int HELD_LEFT = 1, HELD_RIGHT = 2, HELD_UP = 4, HELD_DOWN = 8;

    /**
     * Only sEnabled is volatile. The attitude fields are read and written under the class lock.
     */
    private static volatile boolean sEnabled;
    private static String sPackage;

    private static int sHeld;
    private static float sTargetRoll, sTargetPitch;   // degrees, the held request
    private static float sRoll, sPitch;               // degrees, the ramped attitude
    private static float sRollRate, sPitchRate;        // deg/s
    /**
     * Zero means the clock has not started, and the next advance only records the time.
     */
    private static long sLastNanos;

    public static boolean isEnabled() {
        return sEnabled;
    }

    public static void setEnabled(boolean enabled) {
        // Mutually exclusive with the keyboard Arrow pad and Space Tap (same keys);
        // turning Tilt on supersedes both.
        if (enabled && ArrowPad.isEnabled()) {
            ArrowPad.setEnabled(false);
        }
        if (enabled && SpaceTap.isEnabled()) {
            SpaceTap.setEnabled(false);
        }
        // ...and ends any KeyBind profile's claim.
        if (enabled && KeyBindProfiles.active() != null) {
            KeyBindProfiles.setActive(null);
        }
        synchronized (TiltControl.class) {
            sEnabled = enabled;
            // Reset starts level with nothing held and the clock stopped, so no interval from
            // before the switch is integrated.
            resetLocked();
        }
        NativeLog.i(TAG, "Tilt Control " + (enabled ? "ON" : "OFF")
                + (sPackage != null ? " for " + sPackage : ""));
        // Persist runs outside the lock, and it runs even when the state did not change.
        persist(enabled);
    }

    public static boolean toggle() {
        setEnabled(!sEnabled);
        return sEnabled;
    }

    /** Launch glue. CALVEBEX_TILT_CONTROL=1/0 forces it; else the remembered per-app
     *  choice restores (default off). */
    public static void loadForPackage(String packageName) {
        sPackage = packageName;
        String env = System.getenv("CALVEBEX_TILT_CONTROL");
        boolean on;
        if ("1".equals(env)) {
            on = true;
        } else if ("0".equals(env)) {
            on = false;
        } else {
            // Only a stored "1" counts as on, and a missing file or key reads as off. Loading
            // never writes the store, so a forced value leaves the remembered choice intact.
            on = packageName != null && "1".equals(store().getProperty(packageName));
        }
        synchronized (TiltControl.class) {
            sEnabled = on;
            resetLocked();
        }
        if (on) {
            // Same mutual exclusion the toggle enforces.
            if (KeyBindProfiles.active() != null) {
                KeyBindProfiles.setActive(null);
            }
            NativeLog.i(TAG, "Tilt Control ON for " + packageName
                    + ("1".equals(env) ? " (CALVEBEX_TILT_CONTROL=1)" : " (remembered)"));
        }
    }

    // =========================================================================
    // DRIVE: the arrow keys (and a stick) set the target lean while held.
    // =========================================================================

    /** Key-bit update. Returns true if Tilt consumed the key (enabled + an arrow). */
    public static boolean handleKey(int action, int keyCode) {
        if (!sEnabled) {
            return false;
        }
        int bit;
        switch (keyCode) {
            case KEYCODE_DPAD_LEFT:  bit = HELD_LEFT;  break;
            case KEYCODE_DPAD_RIGHT: bit = HELD_RIGHT; break;
            case KEYCODE_DPAD_UP:    bit = HELD_UP;    break;
            case KEYCODE_DPAD_DOWN:  bit = HELD_DOWN;  break;
            default: return false;
        }
        synchronized (TiltControl.class) {
            // Advancing first integrates the elapsed time toward the old target before that target
            // changes.
            advanceLocked(now());
            if (action == 0) {          // key down
                sHeld |= bit;
            } else if (action == 1) {   // key up
                sHeld &= ~bit;
            } else {
                return true;
            }
            // The target is rebuilt from all held bits. Right plus up gives roll 30 and pitch 30,
            // while left plus right gives roll 0.
            float roll = 0f, pitch = 0f;
            if ((sHeld & HELD_RIGHT) != 0) roll += MAX_TILT_DEG;
            if ((sHeld & HELD_LEFT) != 0)  roll -= MAX_TILT_DEG;
            if ((sHeld & HELD_UP) != 0)    pitch += MAX_TILT_DEG;
            if ((sHeld & HELD_DOWN) != 0)  pitch -= MAX_TILT_DEG;
            sTargetRoll = roll;
            sTargetPitch = pitch;
            return true;
        }
    }

    /** Releases every held direction so the lean ramps back to level. */
    public static void releaseKeys() {
        synchronized (TiltControl.class) {
            // With nothing held there is nothing to release. A target from setTarget or setStick
            // never sets sHeld, so it survives this call.
            if (sHeld == 0) {
                return;
            }
            advanceLocked(now());
            sHeld = 0;
            sTargetRoll = 0f;
            sTargetPitch = 0f;
        }
    }

    /** Sets the target lean directly, in degrees, clamped to ±MAX_TILT_DEG.
     *  The attitude ramps toward it. */
    public static void setTarget(float roll, float pitch) {
        // Ignored while disabled, as is setPose, so the state stays level.
        if (!sEnabled) {
            return;
        }
        synchronized (TiltControl.class) {
            advanceLocked(now());
            sTargetRoll = clamp(roll);
            sTargetPitch = clamp(pitch);
        }
    }

    /** A stick's deflection in [-1,1], scaled to MAX_TILT_DEG. */
    public static void setStick(float sx, float sy) {
        // For example, sx = 0.5 gives a 15° roll target. Deflection past ±1 is clamped by
        // setTarget.
        setTarget(sx * MAX_TILT_DEG, sy * MAX_TILT_DEG);
    }

    /**
     * Sets the attitude directly, in degrees clamped to ±{@link #MAX_TILT_DEG},
     * without ramping. The pose also becomes the target, and the rates read zero.
     */
    public static void setPose(float rollDeg, float pitchDeg) {
        if (!sEnabled) {
            return;
        }
        synchronized (TiltControl.class) {
            long now = now();
            // Close the elapsed leg at the previous targets first.
            advanceLocked(now);
            float r = clamp(rollDeg), p = clamp(pitchDeg);
            sRoll = r;
            sPitch = p;
            // Hold it: no ramp, no easing.
            sTargetRoll = r;
            sTargetPitch = p;
            sRollRate = 0f;
            sPitchRate = 0f;
            // Restarting the clock here makes the next advance measure from the pose, not from
            // before it.
            sLastNanos = now;
        }
    }

    // =========================================================================
    // SAMPLE: the advancing attitude and its angular rates.
    // =========================================================================

    /** Advances a ramping attitude and returns (rollDeg, pitchDeg, roll°/s, pitch°/s). */
    public static void sample(long nowNanos, float[] outRamp) {
        synchronized (TiltControl.class) {
            // nowNanos must be on the System.nanoTime timebase that the key and target paths use.
            // outRamp needs at least four slots.
            advanceLocked(nowNanos);
            outRamp[0] = sRoll;
            outRamp[1] = sPitch;
            outRamp[2] = sRollRate;
            outRamp[3] = sPitchRate;
        }
    }

    // --- internals ----------------------------------------------------------

    private static long now() {
        return System.nanoTime();
    }

    private static float clamp(float d) {
        // NaN is taken as level rather than passed through min and max.
        if (Float.isNaN(d)) {
            return 0f;
        }
        return Math.max(-MAX_TILT_DEG, Math.min(MAX_TILT_DEG, d));
    }

    private static void resetLocked() {
        sHeld = 0;
        sTargetRoll = sTargetPitch = 0f;
        sRoll = sPitch = 0f;
        sRollRate = sPitchRate = 0f;
        sLastNanos = 0;
    }

    private static void advanceLocked(long nowNanos) {
        // A timestamp that does not advance changes nothing, and the rates keep their last values.
        if (sLastNanos == 0 || nowNanos <= sLastNanos) {
            if (sLastNanos == 0) {
                sLastNanos = nowNanos;
            }
            return;
        }
        // At 60 Hz, dt ≈ 0.0167 s, so a ramp step is about 1.25° and a return step about 2.5°.
        float dt = (nowNanos - sLastNanos) / 1_000_000_000f;
        sLastNanos = nowNanos;
        float nr = slew(sRoll, sTargetRoll, dt);
        float np = slew(sPitch, sTargetPitch, dt);
        // The rates are the actual change per step, so they read zero once the target is reached.
        // dt is always positive here.
        sRollRate = (nr - sRoll) / dt;
        sPitchRate = (np - sPitch) / dt;
        sRoll = nr;
        sPitch = np;
    }

    /** Moves {@code current} toward {@code target} by up to the rate, for {@code dt}.
     *  Leaning further out on the same side ramps; anything else moves at the
     *  faster return rate. */
    private static float slew(float current, float target, float dt) {
        if (current == target) {
            return current;
        }
        // Returning covers a shrinking magnitude and any sign flip. From +20 toward -30, the whole
        // move, past zero included, runs at 150°/s. From level, any nonzero target ramps at 75°/s.
        boolean returning = Math.abs(target) <= Math.abs(current)
                || (current != 0f && Math.signum(target) != Math.signum(current));
        float rate = returning ? RETURN_DEG_PER_S : RAMP_DEG_PER_S;
        float step = rate * dt;
        // Within one step, the value lands exactly on the target instead of overshooting.
        if (Math.abs(target - current) <= step) {
            return target;
        }
        return current + Math.copySign(step, target - current);
    }

    // --- per-package persistence --------------------------------------------

    private static File storeFile() {
        // Windows hosts keep the file where HostAppSupport places it. Elsewhere it goes under the
        // user's Application Support folder.
        if (HostAppSupport.windowsHost()) {
            return HostAppSupport.file("tilt-control.properties");
        }
        String home = System.getProperty("user.home");
        return new File(home + "/Library/Application Support/Mac.apk/tilt-control.properties");
    }

    private static Properties store() {
        Properties p = new Properties();
        File f = storeFile();
        // A missing or unreadable file yields empty properties, so every package reads as off.
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Throwable t) {
                NativeLog.w(TAG, "read " + f + ": " + t);
            }
        }
        return p;
    }

    private static void persist(boolean on) {
        String key = sPackage;
        // Nothing is stored without a package, or when CALVEBEX_TILT_NO_PERSIST=1.
        if (key == null || "1".equals(System.getenv("CALVEBEX_TILT_NO_PERSIST"))) {
            return;
        }
        // Read, change and write happen under one lock, so two writers in this process cannot drop
        // each other's keys.
        synchronized (TiltControl.class) {
            try {
                Properties p = store();
                // Off removes the key rather than storing 0, because loading only looks for "1".
                if (on) p.setProperty(key, "1"); else p.remove(key);
                File f = storeFile();
                File dir = f.getParentFile();
                if (dir != null) dir.mkdirs();
                // Writing to a temp file and then renaming keeps a half-written file from
                // replacing the old one.
                File tmp = new File(f.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    p.store(out, "Mac.apk Tilt Control: packages with it turned on");
                }
                // renameTo can fail when the target already exists on some platforms, so the
                // target is deleted and the rename tried again.
                if (!tmp.renameTo(f)) {
                    f.delete();
                    tmp.renameTo(f);
                }
            } catch (Throwable t) {
                // Failure is only logged, and the in-memory state has already changed.
                NativeLog.w(TAG, "persist: " + t);
            }
        }
    }
}
