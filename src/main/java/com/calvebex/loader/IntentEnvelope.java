package com.calvebex.loader;

import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A Parcel-encoded target + Intent, one per file, published atomically into
 * a per-bundle inbox. {@link #read} verifies owner/size/freshness before
 * decoding.
 */
final class IntentEnvelope {

    static final int MAGIC = 0x4D415849;   // 'MAXI'
    static final int VERSION = 1;

    /** Upper bound on the encoded blob, so a garbled file can't make a
     *  reader allocate unboundedly. */
    static final int MAX_BYTES = 1040384;

    static final String SUFFIX = ".intent";

    /** The intent inbox inside the bundle at {@code bundlePath}. */
    static File inboxOfBundle(String bundlePath) {
        // Every envelope for the bundle's app is published into and read from this directory.
        return new File(bundlePath, "Contents/android/.calvebex/intents");
    }

    final long createdAtMillis;
    final String senderPackage;
    final String targetPackage;
    final String targetClass;
    final int requestCode;
    final Intent intent;

    private IntentEnvelope(long createdAtMillis, String senderPackage,
                           String targetPackage, String targetClass,
                           int requestCode, Intent intent) {
        this.createdAtMillis = createdAtMillis;
        this.senderPackage = senderPackage;
        this.targetPackage = targetPackage;
        this.targetClass = targetClass;
        this.requestCode = requestCode;
        this.intent = intent;
    }

    /**
     * Serializes {@code intent} with its sender, resolved target and the
     * current time. The request code is always written as -1.
     */
    static byte[] encode(String senderPackage, String targetPackage,
                         String targetClass, Intent intent) {
        Parcel p = Parcel.obtain();
        try {
            // Written fields must stay in exactly the order read() consumes them: magic, version,
            // time, sender, package, class, request code, intent.
            p.writeInt(MAGIC);
            p.writeInt(VERSION);
            p.writeLong(System.currentTimeMillis());
            p.writeString(senderPackage);
            p.writeString(targetPackage);
            p.writeString(targetClass);
            p.writeInt(-1);                 // requestCode
            intent.writeToParcel(p, 0);
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    /**
     * Publishes the encoded envelope into {@code inbox} atomically: write a
     * mode-600 {@code .tmp}, then {@code ATOMIC_MOVE} — the reader
     * sees the whole file or nothing. The inbox is set to mode 700.
     *
     * @return the published file.
     */
    static File publish(File inbox, byte[] payload) throws IOException {
        // isDirectory is checked again after mkdirs, since another writer may have created the
        // inbox between the two calls.
        if (!inbox.isDirectory() && !inbox.mkdirs() && !inbox.isDirectory()) {
            throw new IOException("cannot create inbox " + inbox);
        }
        try {
            Files.setPosixFilePermissions(inbox.toPath(),
                    PosixFilePermissions.fromString("rwx------"));
        } catch (Throwable ignore) { /* non-POSIX fs */ }

        // Millisecond time, nanoTime and a random long keep concurrently published names distinct.
        String name = System.currentTimeMillis() + "-" + System.nanoTime()
                + "-" + Long.toHexString(ThreadLocalRandom.current().nextLong()) + SUFFIX;
        // The leading dot and the .tmp ending keep the file from matching SUFFIX, so a reader
        // scanning for .intent files never picks up a half-written one.
        Path tmp = inbox.toPath().resolve("." + name + ".tmp");
        Files.write(tmp, payload);
        try {
            Files.setPosixFilePermissions(tmp,
                    PosixFilePermissions.fromString("rw-------"));
        } catch (Throwable ignore) { }
        Path dst = inbox.toPath().resolve(name);
        // Mode 600 is set before the move, so the published name never points to a file with
        // looser permissions.
        Files.move(tmp, dst, StandardCopyOption.ATOMIC_MOVE);
        return dst.toFile();
    }

    /**
     * Reads and decodes one envelope, verifying owner/size/freshness.
     *
     * @param maxAgeMillis drop (return null) if older than this
     * @param reason       out param: set to a short reason when rejected
     * @return the decoded envelope, or null if rejected / undecodable
     */
    static IntentEnvelope read(File f, long maxAgeMillis, String[] reason) {
        try {
            Path p = f.toPath();
            // No symlinks, regular file only.
            if (Files.isSymbolicLink(p)) {
                // Checked before the regular-file test, so a link to a regular file is still
                // rejected.
                reason[0] = "symlink"; return null;
            }
            if (!Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {
                reason[0] = "not a regular file"; return null;
            }
            String owner = Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).getName();
            String me = System.getProperty("user.name");
            // If user.name is unset, the owner check is skipped.
            if (me != null && !me.equals(owner)) {
                reason[0] = "owned by " + owner; return null;
            }
            long size = Files.size(p);
            // The size is bounded before readAllBytes, so an oversized file is never loaded into
            // memory; an empty file is rejected too.
            if (size <= 0 || size > MAX_BYTES) {
                reason[0] = "size " + size; return null;
            }
            byte[] data = Files.readAllBytes(p);

            Parcel pc = Parcel.obtain();
            try {
                pc.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data, so it must be rewound
                // before reading the fields.
                pc.setDataPosition(0);
                int magic = pc.readInt();
                if (magic != MAGIC) { reason[0] = "bad magic"; return null; }
                int version = pc.readInt();
                if (version != VERSION) { reason[0] = "version " + version; return null; }
                long created = pc.readLong();
                long age = System.currentTimeMillis() - created;
                if (age > maxAgeMillis) {
                    reason[0] = "stale (" + age + " ms old, ttl " + maxAgeMillis + ")";
                    return null;
                }
                // Up to 5 s of clock skew is tolerated; e.g. an envelope stamped 3 s ahead has age
                // -3000 and is accepted.
                if (age < -5000) {
                    reason[0] = "created in the future"; return null;
                }
                String sender = pc.readString();
                String tPkg = pc.readString();
                String tCls = pc.readString();
                int requestCode = pc.readInt();
                Intent intent = Intent.CREATOR.createFromParcel(pc);
                // The sender may be null; only the target and the intent are required.
                if (tPkg == null || tCls == null || intent == null) {
                    reason[0] = "incomplete"; return null;
                }
                return new IntentEnvelope(created, sender, tPkg, tCls, requestCode, intent);
            } finally {
                pc.recycle();
            }
        } catch (Throwable t) {
            // Catches runtime failures from a garbled parcel as well as I/O errors, so every
            // rejection comes back as null with a reason.
            reason[0] = "undecodable: " + t;
            return null;
        }
    }
}
