package com.calvebex.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Host-wide UID registry for packages and shared user ids (android:sharedUserId).
 *
 *  File-backed so the assignment survives restarts and agrees between processes. Entries:
 *  - {@code shared:<sharedUserId>=<uid>} — one UID per shared user id.
 *  - {@code pkg:<pkg>=<uid>} — a package without a shared user id gets its own UID.
 *  - {@code member:<pkg>=<uid>} — the UID a package was handed.
 *  New UIDs start at FIRST and go one above the highest one handed out. */
public final class AppUids {

    /**
     * 10001 is the lowest UID handed out. Each new one is one above the highest bucket value.
     */
    public static final int FIRST = 10001;

    private AppUids() {
    }

    public static boolean enabled() {
        return SystemClient.enabled();
    }

    /** The host's own package and shared user id, used by selfUid(). */
    private static volatile String sSelfPkg;
    private static volatile String sSelfShared;

    /** Sets the host's identity; selfUid() returns -1 until this is called. */
    static void setSelf(String pkg, String sharedUserId) {
        sSelfPkg = pkg;
        sSelfShared = sharedUserId;
        sSelfUid = -1;   // identity changed: drop the cached UID, re-derive on demand
    }

    /** The host's lazily-assigned UID, -1 until derived. */
    private static volatile int sSelfUid = -1;

    public static int selfUid() {
        if (!enabled() || sSelfPkg == null) return -1;
        int u = sSelfUid;
        if (u < 0) {
            u = uidFor(sSelfPkg, sSelfShared);
            sSelfUid = u;
        }
        return u;
    }

    private static File file() {
        if (HostAppSupport.windowsHost()) return HostAppSupport.file("app_uids.properties");
        return new File(SharedStorage.hostHome(),
                "Library/Application Support/Mac.apk/app_uids.properties");
    }

    /** The UID for a package, assigned and recorded on first use under a file lock. A null
     *  sharedUserId falls back to the implied one. -1 on failure or an unknown package. */
    public static synchronized int uidFor(String pkg, String sharedUserId) {
        if (pkg == null || "com.calvebex.unknown".equals(pkg)) return -1;
        try {
            File f = file();
            f.getParentFile().mkdirs();
            // The method-level lock serialises threads in this JVM. A second FileLock on the same
            // file from this JVM throws OverlappingFileLockException instead of waiting. The
            // FileLock itself serialises processes.
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw");
                    FileLock lock = raf.getChannel().lock()) {
                Properties props = read(raf);
                String memberUid = props.getProperty("member:" + pkg);
                // Only a call without a sharedUserId takes this shortcut. An explicit one always
                // re-resolves the bucket and rewrites the member entry.
                if (sharedUserId == null && memberUid != null) {
                    // already known, nothing to rewrite
                    return Integer.parseInt(memberUid);
                }
                String resolved = sharedUserId != null
                        ? sharedUserId
                        : Manifest.impliedSharedUserId(pkg);
                // A package with a shared user id gets no pkg: entry. Every member of one shared
                // id gets that id's UID.
                String bucket = resolved != null ? "shared:" + resolved : "pkg:" + pkg;
                String existing = props.getProperty(bucket);
                int uid;
                if (existing != null) {
                    uid = Integer.parseInt(existing);
                } else {
                    uid = FIRST;
                    // Only bucket keys are scanned, since member values always copy a bucket
                    // value. pkg:a=10001 and shared:s=10003 give 10004.
                    for (String key : props.stringPropertyNames()) {
                        if (key.startsWith("pkg:") || key.startsWith("shared:")) {
                            // A non-numeric value throws, and the whole call returns -1.
                            int used = Integer.parseInt(props.getProperty(key));
                            if (used >= uid) uid = used + 1;
                        }
                    }
                    props.setProperty(bucket, Integer.toString(uid));
                }
                props.setProperty("member:" + pkg, Integer.toString(uid));
                write(raf, props);
                return uid;
            }
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The packages recorded with this UID, sorted; null when none or the registry is missing
     *  or unreadable. */
    public static synchronized String[] packagesFor(int uid) {
        try {
            File f = file();
            if (!f.isFile()) return null;
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(f);
                    FileLock lock = in.getChannel().lock(0L, Long.MAX_VALUE, true)) {
                props.load(in);
            }
            List<String> out = new ArrayList<>();
            for (String k : props.stringPropertyNames()) {
                // The UID is compared as decimal text, so only an exact canonical value matches.
                if (k.startsWith("member:")
                        && Integer.toString(uid).equals(props.getProperty(k))) {
                    out.add(k.substring("member:".length()));
                }
            }
            if (out.isEmpty()) return null;
            Collections.sort(out);
            return out.toArray(new String[0]);
        } catch (Throwable t) { return null; }
    }

    /** The shared user id recorded with this UID, or null. */
    public static synchronized String sharedNameFor(int uid) {
        try {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(file());
                    FileLock lock = in.getChannel().lock(0L, Long.MAX_VALUE, true)) {
                props.load(in);
            }
            for (String k : props.stringPropertyNames()) {
                if (k.startsWith("shared:") && Integer.toString(uid).equals(props.getProperty(k))) {
                    return k.substring("shared:".length());
                }
            }
            return null;
        } catch (Throwable t) { return null; }
    }

    /** Reads the whole locked file as ISO-8859-1 properties. */
    private static Properties read(RandomAccessFile raf) throws IOException {
        Properties props = new Properties();
        // The whole file is read into one array, with its length cast to int.
        byte[] data = new byte[(int) raf.length()];
        raf.seek(0);
        raf.readFully(data);
        // This is the same charset write() encodes with, so a written file reads back the same.
        props.load(new StringReader(new String(data, StandardCharsets.ISO_8859_1)));
        return props;
    }

    /** Replaces the locked file's contents with the properties. */
    private static void write(RandomAccessFile raf, Properties props) throws IOException {
        StringWriter sw = new StringWriter();
        props.store(sw, "Mac.apk app uids (com.calvebex.loader.AppUids)");
        byte[] data = sw.toString().getBytes(StandardCharsets.ISO_8859_1);
        // Truncating first means a shorter rewrite leaves no stale tail from the old contents.
        raf.setLength(0);
        raf.seek(0);
        raf.write(data);
    }
}
