/*
 * Implements SharedPreferences over one XML file per preferences name, keeping every value in an
 * in-memory map that the getters read and the editors change. calvebexGet shares one instance per
 * canonical file path. Loads and saves of that file run under a per-path monitor, while map access
 * uses the instance lock. The constructor either migrates a legacy Properties file from the files
 * directory or loads the current file, first restoring a leftover .bak. Editor commits apply their
 * buffered changes to the map, rewrite the whole file when anything changed, and then notify
 * listeners outside the lock.
 */
package com.calvebex.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * File-backed {@link SharedPreferences}. Values are stored in the Android shared-preferences XML
 * format under {@code <dataDir>/shared_prefs/<name>.xml}.
 *
 * <p>Thread-safe: reads and edits go through {@code lock}, file access through a per-path monitor.
 */
public final class SharedPrefsImpl implements SharedPreferences {

    /**
     * Fixed at construction; its path also gives the .bak name and the key for the per-path
     * monitor.
     */
    private final File file;
    private final HashMap<String, Object> map = new HashMap<String, Object>();
    /**
     * Instance monitor for map; a commit takes it before the per-path monitor inside save and
     * before the editor's mModified.
     */
    private final Object lock = new Object();

    /** The guest app's {@code targetSdkVersion}, or 0 when unknown. */
    private int calvebexTargetSdk;
    /**
     * Listeners are told of a clear with a null key only when the target SDK is 30 or higher; an
     * unknown SDK of 0 gives false.
     */
    private boolean calvebexCallbackOnClear() {
        return calvebexTargetSdk >= 30; // Build.VERSION_CODES.R
    }

    /**
     * Keyed by canonical path, falling back to the absolute path, the same key calvebexPathLock
     * uses.
     */
    private static final HashMap<String, SharedPrefsImpl> sByPath = new HashMap<String, SharedPrefsImpl>();

    /** The AOSP path: {@code <dataDir>/shared_prefs/<name>.xml}. */
    static File calvebexFileFor(Context context, String name) {
        File dir = new File(context.getDataDir(), "shared_prefs");
        // Runs on every lookup so the later write does not fail for a missing directory; the
        // result is ignored because the directory may already exist.
        dir.mkdirs();
        return new File(dir, fileSafe(name) + ".xml");
    }

    /** On Windows, control characters and characters reserved in file names are percent-encoded;
     *  elsewhere the name is used verbatim. */
    static String fileSafe(String name) {
        // Only systems with a backslash separator are rewritten, and a null name is returned as
        // is, which calvebexFileFor then turns into "null.xml" by string concatenation.
        if (File.separatorChar != '\\' || name == null) return name;
        // Created lazily, so a name with no unsafe characters is returned as the same string
        // without copying.
        StringBuilder builder = null;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean unsafe = c < 0x20 || "<>:\"|?*".indexOf(c) >= 0;
            // At the first unsafe character the builder is seeded with the safe prefix before it,
            // and every later character is appended one by one.
            if (unsafe && builder == null) builder = new StringBuilder(name.substring(0, i));
            if (builder != null) {
                if (unsafe) {
                    // Example: "a:b" becomes "a%3Ab", and a tab becomes "%09".
                    builder.append('%').append(String.format("%02X", (int) c));
                } else builder.append(c);
            }
        }
        return builder == null ? name : builder.toString();
    }

    /**
     * Entries are never removed, so a path maps to the same monitor object for the life of the
     * process.
     */
    private static final HashMap<String, Object> sPathLocks = new HashMap<String, Object>();

    /** One monitor per canonical file path, so instances over the same file cannot overwrite each
     *  other's file or load it mid-write. */
    private Object calvebexPathLock() {
        String key;
        // getCanonicalPath can throw, so the absolute path is used instead, matching the key that
        // calvebexGet picks.
        try { key = file.getCanonicalPath(); } catch (Throwable t) { key = file.getAbsolutePath(); }
        // Lookup and insert happen under the map's own monitor, so two threads cannot create
        // separate monitors for one path.
        synchronized (sPathLocks) {
            Object lock = sPathLocks.get(key);
            if (lock == null) { lock = new Object(); sPathLocks.put(key, lock); }
            return lock;
        }
    }

    /** Per-process instance for a preferences file: one instance per file, since instances hold
     *  in-memory copies that would otherwise diverge. */
    public static SharedPrefsImpl calvebexGet(Context context, String name) {
        // Resolving to a file first makes any names that resolve to the same canonical path share
        // one instance.
        File prefsFile = calvebexFileFor(context, name);
        String key;
        try { key = prefsFile.getCanonicalPath(); }
        catch (Throwable t) { key = prefsFile.getAbsolutePath(); }
        // Check and insert under sByPath, so concurrent first calls for one file construct it only
        // once; the constructor's load or migration runs while this monitor is held.
        synchronized (sByPath) {
            SharedPrefsImpl prefs = sByPath.get(key);
            if (prefs == null) {
                prefs = new SharedPrefsImpl(context, name);
                sByPath.put(key, prefs);
            }
            return prefs;
        }
    }

    public SharedPrefsImpl(Context context, String name) {
        try {
            // The target SDK is recorded only when positive, so calvebexTargetSdk stays 0 if the
            // info is null or the call throws.
            ApplicationInfo info = context.getApplicationInfo();
            if (info != null && info.targetSdkVersion > 0) calvebexTargetSdk = info.targetSdkVersion;
        } catch (Throwable ignored) {}
        this.file = calvebexFileFor(context, name);
        // One-time migration from the legacy <filesDir>/shared_prefs file, done only when neither the
        // AOSP file nor its backup exists. The legacy file is deleted once the new file has content,
        // and kept on failure.
        File legacy = new File(new File(context.getFilesDir(), "shared_prefs"), name + ".xml");
        if (!file.exists() && !calvebexBackupFile().exists() && legacy.exists()) {
            try {
                // A failed read jumps to the catch below, so no save is attempted and the legacy
                // file stays.
                if (!loadLegacyProperties(legacy)) throw new java.io.IOException("cannot read " + legacy);
                // Writes the migrated entries in the Android XML format; if the save fails, the
                // partial new file is deleted, and the length check below then keeps the legacy
                // file.
                save();
                // An empty map still writes the XML header, so a legacy file that loaded with no
                // entries counts as migrated.
                if (file.exists() && file.length() > 0) {
                    boolean deleted = legacy.delete();
                    // The file is scheduled for deletion at JVM exit. Until then, the existence
                    // check above skips migration because the new file is present.
                    if (!deleted) legacy.deleteOnExit();
                    NativeLog.i("SharedPrefs", "migrated " + name + " to the AOSP path (" + map.size() + " entries)");
                }
            } catch (Throwable t) {
                NativeLog.w("SharedPrefs", "migration failed for " + name + ", keeping the legacy file: " + t);
            }
        } else load();
    }

    /** Load under the per-path monitor so a concurrent save is never read half-written. */
    private void load() {
        synchronized (calvebexPathLock()) {
            calvebexLoadLocked();
        }
    }

    private void calvebexLoadLocked() {
        // A leftover .bak means a write was interrupted; it holds the last committed state.
        File bak = calvebexBackupFile();
        if (bak.exists()) {
            // The main file is deleted first because File.renameTo may refuse an existing
            // destination. If the rename still fails, the file is missing and the load below
            // returns with the map unchanged.
            file.delete();
            if (bak.renameTo(file)) {
                NativeLog.w("SharedPrefs", "restored " + file.getName() + " from a backup left by an interrupted write");
            }
        }
        if (!file.exists()) return;
        String xml;
        // A read failure returns without changing the map, which is empty when called from the
        // constructor.
        try { xml = new String(Files.readAllBytes(file.toPath()), "UTF-8"); }
        catch (Throwable t) { return; }
        // Legacy Properties XML has <entry> elements and no <map>.
        if (xml.indexOf("<entry") >= 0 && xml.indexOf("<map") < 0) {
            // A file still in the Properties format is accepted here, and the next save rewrites
            // it as Android XML.
            loadLegacyProperties(file);
        } else {
            parseAndroidXml(xml);
        }
    }

    /**
     * Parses with regular expressions in three passes: scalar elements, named strings, then sets.
     * Attributes must appear as name then value in double quotes, the way calvebexSaveLocked
     * writes them.
     */
    private void parseAndroidXml(String xml) {
        Matcher m;
        // Names are unescaped but scalar values are not, since save writes them only from numbers
        // and booleans.
        m = Pattern.compile("<(boolean|int|long|float)\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"\\s*/>").matcher(xml);
        while (m.find()) {
            String t = m.group(1); String k = unesc(m.group(2)); String v = m.group(3);
            try {
                // Boolean.parseBoolean never throws and gives false for anything but "true" in any
                // case. A malformed number throws, and only that entry is skipped.
                if (t.equals("boolean")) map.put(k, Boolean.parseBoolean(v));
                else if (t.equals("int")) map.put(k, Integer.parseInt(v));
                else if (t.equals("long")) map.put(k, Long.parseLong(v));
                else map.put(k, Float.parseFloat(v));
            } catch (Throwable t2) { /* skip bad entry */ }
        }
        // The reluctant .*? with DOTALL stops at the first closing tag, so a string value may span
        // several lines.
        m = Pattern.compile("<string\\s+name=\"([^\"]*)\">(.*?)</string>", Pattern.DOTALL).matcher(xml);
        while (m.find()) map.put(unesc(m.group(1)), unesc(m.group(2)));
        m = Pattern.compile("<set\\s+name=\"([^\"]*)\">(.*?)</set>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            Set<String> s = new HashSet<String>();
            // Items are unescaped one by one; duplicates collapse in the HashSet.
            Matcher sm = Pattern.compile("<string>(.*?)</string>", Pattern.DOTALL).matcher(m.group(2));
            while (sm.find()) s.add(unesc(sm.group(1)));
            map.put(unesc(m.group(1)), s);
        }
    }

    /** Whether {@code f} was read; an unreadable or malformed file leaves the map unchanged. */
    private boolean loadLegacyProperties(File f) {
        // loadFromXML reads the java.util.Properties XML format; each value carries a type tag and
        // a colon, decoded below.
        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(f)) { p.loadFromXML(fis); }
        catch (Throwable t) { return false; }
        for (String key : p.stringPropertyNames()) {
            String raw = p.getProperty(key);
            if (raw == null) continue;
            // Example: "i:42" becomes Integer 42, and "S:3:abc1:d" becomes the set {abc, d}. A
            // value with no known tag is kept as the whole string.
            if (raw.startsWith("i:")) map.put(key, Integer.parseInt(raw.substring(2)));
            else if (raw.startsWith("l:")) map.put(key, Long.parseLong(raw.substring(2)));
            else if (raw.startsWith("f:")) map.put(key, Float.parseFloat(raw.substring(2)));
            else if (raw.startsWith("b:")) map.put(key, Boolean.parseBoolean(raw.substring(2)));
            else if (raw.startsWith("s:")) map.put(key, raw.substring(2));
            else if (raw.startsWith("S:")) map.put(key, decodeStringSet(raw.substring(2)));
            else map.put(key, raw);
        }
        return true;
    }

    /** Persist the in-memory map under the per-path monitor. Returns whether the file now reflects
     *  {@code map}; on false the previous contents are left in place. */
    private boolean save() {
        synchronized (calvebexPathLock()) {
            return calvebexSaveLocked();
        }
    }

    private boolean calvebexSaveLocked() {
        // The whole map is serialized into one string before any file is touched, so the file is
        // replaced in a single write.
        StringBuilder sb = new StringBuilder(256);
        sb.append("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            String k = esc(e.getKey());
            // Keys and string values go through esc; numbers and booleans are printed with
            // toString, so Float 1.5 is written as 1.5 and read back by Float.parseFloat.
            if (v instanceof Boolean) sb.append("    <boolean name=\"").append(k).append("\" value=\"").append(v).append("\" />\n");
            else if (v instanceof Integer) sb.append("    <int name=\"").append(k).append("\" value=\"").append(v).append("\" />\n");
            else if (v instanceof Long) sb.append("    <long name=\"").append(k).append("\" value=\"").append(v).append("\" />\n");
            else if (v instanceof Float) sb.append("    <float name=\"").append(k).append("\" value=\"").append(v).append("\" />\n");
            else if (v instanceof String) sb.append("    <string name=\"").append(k).append("\">").append(esc((String) v)).append("</string>\n");
            else if (v instanceof Set<?>) {
                sb.append("    <set name=\"").append(k).append("\">\n");
                // Members are written with String.valueOf, so a null member becomes the text
                // "null".
                for (Object it : (Set<?>) v) sb.append("        <string>").append(esc(String.valueOf(it))).append("</string>\n");
                sb.append("    </set>\n");
            }
        }
        sb.append("</map>\n");
        // Keep the previous contents as a .bak until the new file is fully written; an existing
        // .bak already holds them.
        File bak = calvebexBackupFile();
        // An existing .bak already holds the last good state, so the current file is simply
        // deleted; otherwise the current file is renamed to become the .bak.
        if (file.exists()) {
            if (bak.exists()) file.delete();
            else if (!file.renameTo(bak)) {
                NativeLog.w("SharedPrefs", "cannot move " + file.getName() + " aside; refusing to write rather than risk the existing data");
                // commit returns this false to its caller.
                return false;
            }
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(sb.toString().getBytes("UTF-8"));
            fos.flush();
            fos.getFD().sync(); // force to disk before the .bak removal below trusts this copy
        } catch (Throwable t) {
            file.delete(); // remove a torn write; the .bak survives
            NativeLog.w("SharedPrefs", "write failed for " + file.getName() + ", the previous contents are preserved: " + t);
            return false;
        }
        // The .bak is removed only after a synced write, so a crash at any earlier point leaves a
        // .bak that calvebexLoadLocked restores.
        bak.delete();
        return true;
    }

    /**
     * For example, prefs.xml gets prefs.xml.bak.
     */
    private File calvebexBackupFile() { return new File(file.getPath() + ".bak"); }

    /**
     * Escapes the five XML special characters, and null becomes the empty string. Example: a<b&"c"
     * becomes a&lt;b&amp;&quot;c&quot;.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An input that already holds "&lt;" is escaped again to "&amp;lt;", so it comes back
            // unchanged through unesc.
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append("&quot;");
            else if (c == '\'') b.append("&apos;");
            else b.append(c);
        }
        return b.toString();
    }

    /**
     * Inverse of esc for the five entities it writes; numeric character references are left as
     * they are.
     */
    private static String unesc(String s) {
        if (s == null) return "";
        // &amp; is replaced last, so "&amp;lt;" decodes to "&lt;", not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Writes each member as its length, a colon and the text, so members that contain colons stay
     * separable. Example: {ab, c:d} gives 2:ab3:c:d, in set iteration order.
     */
    private static String encodeStringSet(Set<?> s) {
        StringBuilder b = new StringBuilder();
        for (Object o : s) {
            String v = String.valueOf(o);
            b.append(v.length()).append(':').append(v);
        }
        return b.toString();
    }

    /** Decodes the legacy {@code <length>:<string>...} set encoding, stopping at the first malformed part. */
    private static Set<String> decodeStringSet(String blob) {
        Set<String> out = new HashSet<String>();
        int i = 0, len = blob.length();
        while (i < len) {
            // Reads a decimal length up to the next colon, then exactly that many characters, so
            // colons inside a member are kept.
            int colon = blob.indexOf(':', i);
            if (colon < 0) break;
            int n;
            try { n = Integer.parseInt(blob.substring(i, colon)); } catch (NumberFormatException nfe) { break; }
            int start = colon + 1;
            // Example: "2:ab9:x" yields {ab}, because the second length runs past the end; members
            // read before the break are kept.
            if (n < 0 || start + n > len) break;
            out.add(blob.substring(start, start + n));
            i = start + n;
        }
        return out;
    }

    // ---- View (SharedPreferences) ----

    public Map<String, ?> getAll() {
        // Returns a copy, so callers can iterate it while commits change map.
        synchronized (lock) { return new HashMap<String, Object>(map); }
    }

    public String getString(String k, String def) {
        // The cast is unchecked, so a key stored with another type throws ClassCastException
        // instead of returning def.
        synchronized (lock) { String v = (String) map.get(k); return v != null ? v : def; }
    }
    public Set<String> getStringSet(String k, Set<String> def) {
        synchronized (lock) { Set<String> v = (Set<String>) map.get(k); return v != null ? v : def; }
    }
    public int getInt(String k, int def) {
        // Unboxing happens only after the null check, so a missing key returns def.
        synchronized (lock) { Integer v = (Integer) map.get(k); return v != null ? v : def; }
    }
    public long getLong(String k, long def) {
        synchronized (lock) { Long v = (Long) map.get(k); return v != null ? v : def; }
    }
    public float getFloat(String k, float def) {
        synchronized (lock) { Float v = (Float) map.get(k); return v != null ? v : def; }
    }
    public boolean getBoolean(String k, boolean def) {
        synchronized (lock) { Boolean v = (Boolean) map.get(k); return v != null ? v : def; }
    }
    public boolean contains(String k) {
        synchronized (lock) { return map.containsKey(k); }
    }

    public Editor edit() {
        // Each call returns a fresh editor with its own pending changes; nothing reaches map until
        // commit or apply.
        return new EditorImpl();
    }

    /**
     * CopyOnWriteArrayList lets commits iterate the listeners outside lock while others register
     * or unregister, including a listener removing itself during its callback.
     */
    private final List<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<OnSharedPreferenceChangeListener>();
    /**
     * Null is ignored. The list allows duplicates, so a listener added twice is called twice for
     * each change.
     */
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { if (l != null) listeners.add(l); }
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { listeners.remove(l); }

    private final class EditorImpl implements Editor {
        /**
         * Pending changes; a later put for the same key replaces an earlier one.
         */
        private final HashMap<String, Object> mModified = new HashMap<String, Object>();
        /**
         * Applied before the pending puts, so clear().putInt("a", 1) leaves only a.
         */
        private boolean mClear = false;

        public Editor putString(String k, String v) { synchronized (mModified) { mModified.put(k, v); } return this; }
        public Editor putStringSet(String k, Set<String> set) {
            // The set is copied at put time, so later changes to the caller's set do not reach the
            // preferences; a null set counts as a removal in commit.
            synchronized (mModified) { mModified.put(k, set == null ? null : new HashSet<String>(set)); } return this;
        }
        public Editor putInt(String k, int v) { synchronized (mModified) { mModified.put(k, v); } return this; }
        public Editor putLong(String k, long v) { synchronized (mModified) { mModified.put(k, v); } return this; }
        public Editor putFloat(String k, float v) { synchronized (mModified) { mModified.put(k, v); } return this; }
        public Editor putBoolean(String k, boolean v) { synchronized (mModified) { mModified.put(k, v); } return this; }
        // The editor itself marks a removal.
        public Editor remove(String k) { synchronized (mModified) { mModified.put(k, this); } return this; }
        public Editor clear() { synchronized (mModified) { mClear = true; } return this; }
        /**
         * Returns false only when a needed save failed; apply ignores that result.
         */
        public boolean commit() { return commitToMemory(); }
        public void apply() { commitToMemory(); }

        private boolean commitToMemory() {
            // Applies the edits under the instance lock and saves synchronously (for apply() too);
            // listeners are notified outside the lock.
            ArrayList<String> modifiedKeys = new ArrayList<String>();
            // diskOk stays true when nothing changed, since no save is attempted.
            boolean stateChanged = false, diskOk = true, cleared = false;
            synchronized (lock) {
                // lock is taken before mModified, so two commits cannot interleave their changes
                // to map.
                synchronized (mModified) {
                    if (mClear) {
                        // Clearing an empty map is not a change and triggers no save, but cleared
                        // is still set for the callback.
                        if (!map.isEmpty()) { map.clear(); stateChanged = true; }
                        cleared = true; // listeners get key == null on API >= 30
                        mClear = false;
                    }
                    for (Map.Entry<String, Object> e : mModified.entrySet()) {
                        String k = e.getKey();
                        Object v = e.getValue();
                        // A null value removes the key, so putString(k, null) acts like remove(k).
                        if (v == this || v == null) {
                            if (map.containsKey(k)) { map.remove(k); stateChanged = true; modifiedKeys.add(k); }
                        } else {
                            Object existing = map.get(k);
                            // Equal values are skipped and are neither saved nor reported.
                            // Example: with a=1 stored, putInt("a", 1) changes nothing, but
                            // putLong("a", 1L) does, since Integer 1 does not equal Long 1.
                            if (existing == null || !existing.equals(v)) {
                                map.put(k, v); stateChanged = true; modifiedKeys.add(k);
                            }
                        }
                    }
                    // Emptied so that reusing this editor does not apply the same changes again.
                    mModified.clear();
                }
                // The save runs while lock is held, so getters wait for the disk write; map holds
                // the new values whatever the result.
                if (stateChanged) diskOk = save();
            }
            // The null-key callback comes before the per-key ones and is sent even when the map
            // was already empty.
            if (cleared && calvebexCallbackOnClear()) {
                for (OnSharedPreferenceChangeListener l : listeners) {
                    // Exceptions from listeners are swallowed, so one listener cannot stop the
                    // others or change the commit result.
                    try { l.onSharedPreferenceChanged(SharedPrefsImpl.this, null); } catch (Throwable t) {}
                }
            }
            // Changed keys are reported in reverse order.
            for (int i = modifiedKeys.size() - 1; i >= 0; i--) {
                // modifiedKeys follows the iteration order of the mModified HashMap, not the order
                // of the put calls, so the reported order is not tied to call order.
                String k = modifiedKeys.get(i);
                for (OnSharedPreferenceChangeListener l : listeners) {
                    try { l.onSharedPreferenceChanged(SharedPrefsImpl.this, k); } catch (Throwable t) {}
                }
            }
            // By the time a failed save is reported, the listeners have already run.
            return diskOk;
        }
    }
}
