/*
 * The Google-services state of this host: the signed-in Google accounts (master token, per-account
 * data, cached auth tokens with their expiry) and the device's checkin identity (android id,
 * security token) plus the packages that hold a GCM registration. Kept in one properties file in the
 * host's data folder and written through at every change.
 */
package com.calvebex.gms;

import com.calvebex.loader.HostAppSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class GmsStore {
    private GmsStore() {}

    /* per-account entry prefixes: d. data, t. cached token, e. its expiry (epoch secs) */
    private static final String LST = "lst";

    private static File sFile;
    /** account name → entries, in store order. */
    private static final Map<String, Map<String, String>> sAccounts = new LinkedHashMap<>();
    /** device-wide entries (androidId, securityToken, registered.&lt;pkg&gt;). */
    private static final Map<String, String> sDevice = new LinkedHashMap<>();

    /** The store file: gms/store.properties under the host's data folder. */
    static File file() { return HostAppSupport.file("gms/store.properties"); }

    /** Load the file when first used, or again when the data folder has moved. */
    private static void load() {
        File f = file();
        if (f.equals(sFile)) return;
        sFile = f;
        sAccounts.clear();
        sDevice.clear();
        if (!f.isFile()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(f)) { p.load(in); }
        catch (IOException e) { return; }
        int n = parseInt(p.getProperty("n"));
        for (int i = 0; i < n; i++) {
            String name = p.getProperty("a." + i + ".name");
            if (name == null) continue;
            Map<String, String> m = new LinkedHashMap<>();
            String pre = "a." + i + ".";
            for (String k : p.stringPropertyNames())
                if (k.startsWith(pre) && !k.equals(pre + "name")) m.put(k.substring(pre.length()), p.getProperty(k));
            sAccounts.put(name, m);
        }
        for (String k : p.stringPropertyNames())
            if (k.startsWith("dev.")) sDevice.put(k.substring(4), p.getProperty(k));
    }

    private static int parseInt(String s) {
        try { return s == null ? 0 : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** Write the whole store atomically (temp file + move), owner-only. */
    private static void save() {
        Properties p = new Properties();
        int i = 0;
        for (Map.Entry<String, Map<String, String>> a : sAccounts.entrySet()) {
            p.setProperty("a." + i + ".name", a.getKey());
            for (Map.Entry<String, String> e : a.getValue().entrySet()) p.setProperty("a." + i + "." + e.getKey(), e.getValue());
            i++;
        }
        p.setProperty("n", Integer.toString(i));
        for (Map.Entry<String, String> e : sDevice.entrySet()) p.setProperty("dev." + e.getKey(), e.getValue());
        File f = sFile;
        try {
            f.getParentFile().mkdirs();
            File tmp = new File(f.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) { p.store(out, "Mac.apk Google services"); }
            tmp.setReadable(false, false); tmp.setReadable(true, true);
            tmp.setWritable(false, false); tmp.setWritable(true, true);
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            com.calvebex.loader.NativeLog.w("Mac.apk.GMS", "store: cannot save " + f + ": " + e);
        }
    }

    /** Google account names in store order; never null. */
    public static synchronized List<String> accountNames() {
        load();
        return new ArrayList<>(sAccounts.keySet());
    }

    /** Add an account, or update its master token; keeps its other data. */
    static synchronized void putAccount(String account, String masterToken) {
        load();
        Map<String, String> m = sAccounts.computeIfAbsent(account, k -> new LinkedHashMap<>());
        if (masterToken != null) m.put(LST, masterToken);
        save();
    }

    /** The account's master token (LST), or null for an unknown account. */
    public static synchronized String masterToken(String account) {
        load();
        Map<String, String> m = sAccounts.get(account);
        return m == null ? null : m.get(LST);
    }

    /** A per-account string, or null. */
    public static synchronized String accountData(String account, String key) {
        load();
        Map<String, String> m = sAccounts.get(account);
        return m == null ? null : m.get("d." + key);
    }

    /** Save a per-account string; a null value deletes the key. Unknown accounts are ignored. */
    public static synchronized void putAccountData(String account, String key, String value) {
        load();
        Map<String, String> m = sAccounts.get(account);
        if (m == null) return;
        if (value == null) { if (m.remove("d." + key) == null) return; }
        else m.put("d." + key, value);
        save();
    }

    /** A cached auth token, or null when missing or expired. */
    public static synchronized String authToken(String account, String key) {
        load();
        Map<String, String> m = sAccounts.get(account);
        if (m == null) return null;
        String tok = m.get("t." + key);
        if (tok == null) return null;
        long exp;
        try { exp = Long.parseLong(m.getOrDefault("e." + key, "0")); } catch (NumberFormatException e) { exp = 0; }
        if (System.currentTimeMillis() / 1000 >= exp) {
            m.remove("t." + key);
            m.remove("e." + key);
            save();
            return null;
        }
        return tok;
    }

    /** Cache a token for ttlSecs seconds from now. */
    public static synchronized void putAuthToken(String account, String key, String token, long ttlSecs) {
        load();
        Map<String, String> m = sAccounts.get(account);
        if (m == null || token == null || ttlSecs <= 0) return;
        m.put("t." + key, token);
        m.put("e." + key, Long.toString(System.currentTimeMillis() / 1000 + ttlSecs));
        save();
    }

    /** The checkin android id; 0 when not checked in. */
    static synchronized long androidId() { load(); return parseLong(sDevice.get("androidId")); }

    /** The checkin security token; 0 when not checked in. */
    public static synchronized long securityToken() { load(); return parseLong(sDevice.get("securityToken")); }

    /** Store the identity a checkin returned. */
    static synchronized void putCheckin(long androidId, long securityToken) {
        load();
        sDevice.put("androidId", Long.toUnsignedString(androidId));
        sDevice.put("securityToken", Long.toUnsignedString(securityToken));
        save();
    }

    /** Record that the package holds a GCM registration. */
    public static synchronized void markRegistered(String pkg) {
        load();
        if (pkg == null || sDevice.containsKey("registered." + pkg)) return;
        sDevice.put("registered." + pkg, Long.toString(System.currentTimeMillis() / 1000));
        save();
    }

    private static long parseLong(String s) {
        try { return s == null ? 0 : Long.parseUnsignedLong(s.trim()); } catch (NumberFormatException e) { return 0; }
    }
}
