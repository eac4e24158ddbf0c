package com.calvebex.loader;

import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * <i>Mac.apk's</i> <b>Space Bar Taps Center</b>: while enabled, holding the space bar holds key
 * bind {@code #62} down at the center of the screen, and releasing space lifts it.
 *
 * <p>Off by default, remembered per package and re-applied on every package switch
 * ({@link #loadForPackage}). {@code CALVEBEX_SPACE_TAP=1|0} forces the start state, and
 * {@code CALVEBEX_SPACE_TAP_NO_PERSIST=1} keeps changes from being saved.
 *
 * <p>Enabling it turns off {@link TiltControl}, {@link ArrowPad} and the active key-bind profile.
 */
public final class SpaceTap {

    private static final String TAG = "Mac.apk.SpaceTap";

    /** Key code of the space bar; also the key bind id held at the tap center. */
    private static final int KEYCODE_SPACE = 62;

    /**
     * Volatile so the key-event thread sees changes made from other threads. sPackage is not
     * volatile.
     */
    private static volatile boolean sEnabled;
    /** True while space is held (DOWN seen, UP not yet). */
    private static volatile boolean sHeld;
    private static String sPackage;

    private SpaceTap() {}

    public static boolean isEnabled() { return sEnabled; }

    /** Enabling turns off Tilt control, the arrow pad and the active key-bind profile; disabling
     *  leaves them alone. */
    public static void setEnabled(boolean on) {
        // The conflicting modes are turned off before this one is marked on.
        if (on) {
            if (TiltControl.isEnabled()) TiltControl.setEnabled(false);
            if (ArrowPad.isEnabled()) ArrowPad.setEnabled(false);
            if (KeyBindProfiles.active() != null) KeyBindProfiles.setActive(null);
        } else {
            // Lift a held space first, so disabling mid-hold cannot leave #62 down.
            releaseKeys();
        }
        sEnabled = on;
        NativeLog.i(TAG, "Space Bar Taps Center " + (on ? "ON" : "OFF")
            + (sPackage != null ? " for " + sPackage : ""));
        // Only saved when a package is active and CALVEBEX_SPACE_TAP_NO_PERSIST is not 1.
        persist(on);
    }

    /** Flip state and return the new value. */
    public static boolean toggle() {
        setEnabled(!sEnabled);
        return sEnabled;
    }

    /**
     * Applies the start state for a package: the {@code CALVEBEX_SPACE_TAP} override if set to 1 or 0,
     * otherwise the remembered setting. Nothing is persisted here.
     */
    public static void loadForPackage(String packageName) {
        sPackage = packageName;
        // Any value other than exactly "1" or "0", including unset, falls back to the remembered
        // setting.
        String override = System.getenv("CALVEBEX_SPACE_TAP");
        boolean initial;
        if ("1".equals(override))       initial = true;
        else if ("0".equals(override)) initial = false;
        else                            initial = packageName != null
                                             && "1".equals(store().getProperty(packageName));
        // A startup opt-in applies the same mutual exclusion a live one does.
        if (initial && TiltControl.isEnabled()) TiltControl.setEnabled(false);
        if (initial && ArrowPad.isEnabled()) ArrowPad.setEnabled(false);
        if (initial && KeyBindProfiles.active() != null) KeyBindProfiles.setActive(null);
        // Unlike setEnabled, this does not save; a held key is lifted when the feature starts off.
        if (!initial) releaseKeys();
        sEnabled = initial;
        if (initial) {
            NativeLog.i(TAG, "Space Bar Taps Center ON for " + packageName
                + ("1".equals(override) ? " (CALVEBEX_SPACE_TAP=1)" : " (remembered)"));
        }
    }

    /**
     * Handles a key event. While enabled, space is consumed: DOWN holds {@code #62} at the center of
     * a {@code w} x {@code h} surface (nothing is pressed while the size is still unknown), UP lifts it.
     * Returns whether the key was consumed.
     */
    public static boolean handleKey(int action, int keyCode, int w, int h) {
        // Any other action on space, not DOWN or UP, is still consumed with no press or lift.
        if (!sEnabled || keyCode != KEYCODE_SPACE) return false;
        if (action == KeyEvent.ACTION_DOWN) {
            // sHeld stays false here, but the matching UP still calls calvebexKeyBindUp.
            if (w <= 0 || h <= 0) return true;          // swallow the key, press nothing
            sHeld = true;
            // Example: a 1280 x 720 surface presses at (640, 360).
            TouchDispatcher.calvebexKeyBindDown(KEYCODE_SPACE, w * 0.5f, h * 0.5f);
        } else if (action == KeyEvent.ACTION_UP) {
            sHeld = false;
            TouchDispatcher.calvebexKeyBindUp(KEYCODE_SPACE);
        }
        return true;
    }

    /** Lift {@code #62} if space is held. Safe to call at any time. */
    public static void releaseKeys() {
        if (!sHeld) return;
        sHeld = false;
        TouchDispatcher.calvebexKeyBindUp(KEYCODE_SPACE);
    }

    // ---------- persisted state: packages with the feature turned on ----------

    private static File storeFile() {
        // Non-Windows hosts use the macOS Application Support folder under the user home.
        if (HostAppSupport.windowsHost()) return HostAppSupport.file("space-tap.properties");
        return new File(System.getProperty("user.home")
            + "/Library/Application Support/Mac.apk/space-tap.properties");
    }

    private static Properties store() {
        Properties props = new Properties();
        File file = storeFile();
        // Without a file, every package reads as off.
        if (!file.isFile()) return props;                 // nothing saved yet
        try (FileInputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Throwable t) {
            NativeLog.w(TAG, "read " + file + ": " + t);
        }
        return props;
    }

    private static void persist(boolean on) {
        String pkg = sPackage;
        if (pkg == null) return;                          // no active app to remember against
        if ("1".equals(System.getenv("CALVEBEX_SPACE_TAP_NO_PERSIST"))) return;

        // The class monitor serializes this read-modify-write of the shared file within the
        // process.
        synchronized (SpaceTap.class) {
            try {
                Properties props = store();
                // Only enabled packages are stored, as "1"; disabling removes the entry.
                if (on) props.setProperty(pkg, "1");
                else props.remove(pkg);

                File target = storeFile();
                File dir = target.getParentFile();
                if (dir != null) dir.mkdirs();

                // Write to a temporary file, then rename it over the store.
                File tmp = new File(target.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    props.store(out, "Mac.apk Space Bar Taps Center: packages with it turned on");
                }
                // In the fallback, no store file exists between the delete and the second rename.
                if (!tmp.renameTo(target)) {              // the rename can fail while the destination exists
                    target.delete();
                    tmp.renameTo(target);
                }
            } catch (Throwable t) {
                // Failures are only logged; the in-memory state keeps the new value.
                NativeLog.w(TAG, "persist: " + t);
            }
        }
    }
}
