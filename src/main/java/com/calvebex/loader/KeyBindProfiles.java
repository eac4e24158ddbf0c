package com.calvebex.loader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Key-binding profiles: a profile binds keyboard keys to normalized
 * (0.0-1.0) screen points.
 *
 * <p><b>Storage:</b> one small JSON file per profile under
 * {@code ~/Library/Application Support/Mac.apk/keybinds/} on macOS.
 * On the Windows host the directory is {@code keybinds/} as resolved
 * by {@link HostAppSupport#file}.
 *
 * <p>{@link #installDefaultsIfAbsent()} copies the shipped profiles
 * from this package's {@code keybinds/} resources, never overwriting an
 * existing file. The shipped set is listed in an {@code index.txt}
 * resource, one file name per line.
 */
public final class KeyBindProfiles {

    /** One keyboard-to-point binding. */
    public static final class Binding {
        /** {@code KeyEvent.KEYCODE_*} of the bound key. */
        public final int keyCode;
        /** Normalized X (0.0-1.0). */
        public final float nx;
        /** Normalized Y (0.0-1.0). */
        public final float ny;
        /** Short label for the binding. */
        public final String label;

        public Binding(int keyCode, float nx, float ny, String label) {
            this.keyCode = keyCode;
            this.nx = nx;
            this.ny = ny;
            // A null label is stored as "", so save always writes a string.
            this.label = label == null ? "" : label;
        }
    }

    /** One profile: a named set of bindings, optionally tied to a
     *  package for auto-selection. */
    public static final class Profile {
        public final String name;
        /** Package this profile belongs to, or null for a global profile. */
        public final String packageName;
        public final List<Binding> bindings;

        public Profile(String name, String packageName, List<Binding> bindings) {
            this.name = name;
            this.packageName = packageName;
            // A copy is wrapped unmodifiable, so later changes to the caller's list do not reach
            // the profile; null becomes an empty list.
            this.bindings = bindings == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(bindings));
        }

        /** The binding for {@code keyCode}, or null if unbound. */
        public Binding forKey(int keyCode) {
            // If several bindings share a key code, the first in list order wins.
            for (Binding b : bindings) if (b.keyCode == keyCode) return b;
            return null;
        }
    }

    private KeyBindProfiles() {
    }

    // ---- Storage ----

    private static File profilesDir() {
        // The Windows host uses HostAppSupport's location; every other host uses the macOS path
        // under user.home.
        if (HostAppSupport.windowsHost()) {
            return HostAppSupport.file("keybinds");
        }
        String home = System.getProperty("user.home");
        return new File(home + "/Library/Application Support/Mac.apk/keybinds");
    }

    private static File profileFile(String name) {
        return new File(profilesDir(), sanitize(name) + ".json");
    }

    /** Profile names double as file names - keep them to a boring
     *  alphanumeric subset so nothing can escape the directory. */
    private static String sanitize(String name) {
        StringBuilder out = new StringBuilder();
        // Characters outside the allowed set are dropped, and at most 64 are kept. For example,
        // "../My Game!" becomes "My Game". Names that differ only in dropped characters map to the
        // same file.
        for (int i = 0; i < name.length() && out.length() < 64; i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') {
                out.append(c);
            }
        }
        String s = out.toString().trim();
        return s.isEmpty() ? "profile" : s;
    }

    /** Profile names on disk, sorted. */
    public static List<String> list() {
        List<String> names = new ArrayList<>();
        // A missing directory gives null here and so an empty list. The names are file stems, not
        // the "name" field inside each file.
        File[] files = profilesDir().listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.endsWith(".json")) {
                    names.add(n.substring(0, n.length() - ".json".length()));
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /** Load a profile by name, or null if missing/corrupt. */
    public static Profile load(String name) {
        File f = profileFile(name);
        // A missing file returns null without logging; parse failures are logged.
        if (!f.isFile()) return null;
        try {
            JSONObject root = new JSONObject(new String(
                    Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            JSONArray arr = root.optJSONArray("bindings");
            List<Binding> bindings = new ArrayList<>();
            // A missing "bindings" array gives an empty profile. Non-object entries are skipped,
            // and absent fields default to key code 0, point (0,0) and label "".
            for (int i = 0; arr != null && i < arr.length(); i++) {
                JSONObject b = arr.optJSONObject(i);
                if (b == null) continue;
                bindings.add(new Binding(
                        b.optInt("keyCode", 0),
                        (float) b.optDouble("x", 0),
                        (float) b.optDouble("y", 0),
                        b.optString("label", "")));
            }
            // The stored "name" wins over the requested name; an absent "package" makes the
            // profile global.
            return new Profile(root.optString("name", name),
                    root.has("package") ? root.optString("package") : null,
                    bindings);
        } catch (Throwable t) {
            NativeLog.w("Mac.apk.KeyBind", "load(" + name + ") failed: " + t);
            return null;
        }
    }

    /** Save a profile; returns whether it landed on disk. */
    public static boolean save(Profile profile) {
        if (profile == null || profile.name == null) return false;
        try {
            File dir = profilesDir();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                NativeLog.w("Mac.apk.KeyBind", "cannot create " + dir);
                return false;
            }
            JSONArray arr = new JSONArray();
            for (Binding b : profile.bindings) {
                JSONObject o = new JSONObject();
                o.put("keyCode", b.keyCode);
                o.put("x", b.nx);
                o.put("y", b.ny);
                o.put("label", b.label);
                arr.put(o);
            }
            JSONObject root = new JSONObject();
            root.put("name", profile.name);
            if (profile.packageName != null) {
                root.put("package", profile.packageName);
            }
            root.put("bindings", arr);
            byte[] bytes = root.toString(2).getBytes(StandardCharsets.UTF_8);
            // The file name comes from the sanitized profile.name, and an existing file with that
            // name is overwritten.
            try (FileOutputStream out = new FileOutputStream(profileFile(profile.name))) {
                out.write(bytes);
            }
            return true;
        } catch (Throwable t) {
            NativeLog.w("Mac.apk.KeyBind", "save(" + profile.name + ") failed: " + t);
            return false;
        }
    }

    // ---- Active profile ----

    /** The currently active profile, or null. */
    private static volatile Profile sActive;

    public static Profile active() {
        return sActive;
    }

    public static String activeName() {
        Profile p = sActive;
        return p == null ? null : p.name;
    }

    public static void setActive(Profile profile) {
        sActive = profile;
        NativeLog.i("Mac.apk.KeyBind", "active profile -> "
                + (profile == null ? "(none)" : profile.name
                + " (" + profile.bindings.size() + " bindings)"));
    }

    /** Set the active profile by name; returns whether it was found
     *  (null name clears the active profile). */
    public static boolean setActiveByName(String name) {
        // The change is noted before the lookup, so it is recorded even when the name is not
        // found.
        if (InputRecorder.ON) InputRecorder.unrecorded(
                "key-binding profile -> "
                + (name == null ? "(none)" : name));
        if (name == null) {
            setActive(null);
            return true;
        }
        Profile p = load(name);
        // An unknown or unreadable name leaves the current active profile in place.
        if (p == null) return false;
        setActive(p);
        return true;
    }

    /**
     * Menu selection is exclusive: choosing a key-binding profile
     * turns off tilt, the arrow pad and Space Tap first.
     */
    public static boolean selectFromMenu(String name) {
        // The other modes are switched off even when the name then fails to load.
        if (TiltControl.isEnabled()) TiltControl.setEnabled(false);
        if (ArrowPad.isEnabled()) ArrowPad.setEnabled(false);
        if (SpaceTap.isEnabled()) SpaceTap.setEnabled(false);
        return setActiveByName(name);
    }

    /**
     * Activate the first stored profile whose {@code package} is
     * {@code packageName}; if none does, the current selection is left
     * untouched.
     */
    public static void autoSelectForPackage(String packageName) {
        if (packageName == null) return;
        // list() is sorted, so the first match is the alphabetically first file stem; every stored
        // profile may be read.
        for (String name : list()) {
            Profile p = load(name);
            if (p != null && packageName.equals(p.packageName)) {
                setActive(p);
                return;
            }
        }
    }

    // ---- Shipped defaults ----

    /**
     * Copy this package's shipped {@code keybinds/} resources into the
     * on-disk profiles directory for any that are not already there -
     * never overwriting, so a user-customized file survives. Driven by
     * the {@code index.txt} resource. Best-effort: anything that cannot
     * be copied is skipped.
     */
    public static void installDefaultsIfAbsent() {
        for (String resourceName : bundledProfileNames()) {
            File out = profileFile(stripJson(resourceName));
            // The resource name is sanitized like a profile name, so the existence check is
            // against the same file save would write.
            if (out.exists()) continue; // never clobber a user/seeded file
            byte[] bytes = readBundled(resourceName);
            if (bytes == null) continue;
            try {
                File dir = profilesDir();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    NativeLog.w("Mac.apk.KeyBind", "cannot create " + dir);
                    // Without a directory no later resource can be written either, so the whole
                    // install stops.
                    return;
                }
                try (FileOutputStream o = new FileOutputStream(out)) { o.write(bytes); }
                NativeLog.i("Mac.apk.KeyBind", "installed shipped profile " + resourceName);
            } catch (IOException e) {
                NativeLog.w("Mac.apk.KeyBind", "could not install " + resourceName + ": " + e);
            }
        }
    }

    /** The shipped profile file names, read from the {@code index.txt}
     *  resource listing (never null; empty if the listing is absent). */
    private static List<String> bundledProfileNames() {
        List<String> names = new ArrayList<>();
        byte[] index = readBundled("index.txt");
        if (index == null) return names;
        // Trimming also removes a trailing \r from CRLF listings; blank lines and lines starting
        // with "#" are skipped.
        for (String line : new String(index, StandardCharsets.UTF_8).split("\n")) {
            String s = line.trim();
            if (!s.isEmpty() && !s.startsWith("#")) names.add(s);
        }
        return names;
    }

    /** Read one shipped resource from this package, or null if absent. */
    private static byte[] readBundled(String resourceName) {
        try (InputStream in = KeyBindProfiles.class
                .getResourceAsStream("keybinds/" + resourceName)) {
            if (in == null) return null;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Strip a trailing {@code .json} - profile names double as file stems. */
    private static String stripJson(String name) {
        // 5 is the length of ".json".
        return name.endsWith(".json") ? name.substring(0, name.length() - 5) : name;
    }
}
