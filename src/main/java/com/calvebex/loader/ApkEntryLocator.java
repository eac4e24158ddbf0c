package com.calvebex.loader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Locates an entry inside an APK/zip file: the absolute offset of its data,
 * its compressed and uncompressed sizes and its compression method, so the
 * caller can read the entry's bytes straight from the APK file. The central
 * directory of each APK is parsed once and cached, keyed by path, size and
 * modification time. ZIP64 archives are supported.
 */
public final class ApkEntryLocator {
    private ApkEntryLocator() {}

    /**
     * Result of a lookup: apkPath is the path of the .apk file, dataOffset the
     * absolute byte offset of the entry's data inside it, compressedSize and size
     * the compressed and uncompressed sizes, method the zip compression method.
     */
    public static final class Location {
        public final String apkPath;
        public final long dataOffset;
        public final long compressedSize;
        public final long size;
        public final int method;

        Location(String apkPath, long dataOffset, long compressedSize, long size, int method) {
            this.apkPath = apkPath;
            this.dataOffset = dataOffset;
            this.compressedSize = compressedSize;
            this.size = size;
            this.method = method;
        }

        /** True when the entry is stored uncompressed (method 0). */
        public boolean isStored() { return method == 0; }
    }

    private static final class Raw {  // one central-directory entry, not yet resolved to a data offset
        long lho;    // local-header offset in the APK
        long csize;
        long usize;
        int method;  // 0 == stored, 8 == deflate, etc.
        long dataOffset = -1; // -1 == not yet resolved (resolved lazily on first locate() of this entry)
    }

    private static final class Index {
        final String key; // apkAbsPath + size + mtime -- invalidates the cached index if the APK changed
        final Map<String, Raw> entries = new HashMap<>();
        Index(String key) { this.key = key; }
    }

    private static final Map<String, Index> sCache = new HashMap<>();

    /**
     * Look up |entryName| in |apkPath|'s (cached) central directory, resolve its
     * data offset via its local file header, and return it — null when the path
     * is not an existing file, no central directory is found, the entry is
     * absent, or the local header's signature does not match.
     */
    public static Location locate(String apkPath, String entryName) throws IOException {
        Index ix = indexFor(apkPath);
        if (ix == null) return null;
        Raw raw;
        // The map is fully built before the index is cached, but reads still take its lock.
        synchronized (ix) { raw = ix.entries.get(entryName); }
        if (raw == null) return null;
        // Locking the entry lets one thread resolve and store dataOffset while others wait, then
        // see the stored value.
        synchronized (raw) {
            if (raw.dataOffset < 0) {
                // Read the LOCAL FILE HEADER at lho and add its OWN name_len +
                // extra_len -- these may differ from the central directory's.
                try (RandomAccessFile raf = new RandomAccessFile(apkPath, "r")) {
                    byte[] hdr = new byte[30];
                    raf.seek(raw.lho);
                    raf.readFully(hdr);
                    // Returning here leaves dataOffset at -1, so a later lookup of this entry
                    // reads the header again.
                    if (le32(hdr, 0) != 0x04034b50L) return null; // local header signature
                    // Data starts after the 30-byte fixed local header plus the local name and
                    // extra lengths. For example, lho 1000, name 20 and extra 4 give 1054.
                    raw.dataOffset = raw.lho + 30 + le16(hdr, 26) + le16(hdr, 28);
                }
            }
        }
        return new Location(apkPath, raw.dataOffset, raw.csize, raw.usize, raw.method);
    }

    /**
     * Build (or reuse a cached) central-directory index for |apkPath| — null
     * when apkPath is not an existing regular file, no EOCD record is found,
     * a required ZIP64 record is missing, or the central directory does not
     * fit inside the file.
     */
    private static Index indexFor(String apkPath) throws IOException {
        File f = new File(apkPath);
        if (!f.isFile()) return null;
        String key = f.getAbsolutePath() + "|" + f.length() + "|" + f.lastModified();
        synchronized (sCache) {
            // The cache is keyed by absolute path alone. A stale index is detected by the size and
            // mtime in its key and is replaced at the put below.
            Index cached = sCache.get(f.getAbsolutePath());
            if (cached != null && cached.key.equals(key)) return cached;
        }
        Index ix = new Index(key);
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long flen = raf.length();
            // A file under 22 bytes cannot hold an EOCD record.
            if (flen < 22) return null;
            // EOCD sits within the last 22 + 65535 bytes of the file (zip comment <= 65535).
            int tailLen = (int) Math.min(flen, 22 + 65535);
            byte[] tail = new byte[tailLen];
            raf.seek(flen - tailLen);
            raf.readFully(tail);
            int eocd = -1;
            // The scan starts at the last position where a 22-byte EOCD still fits and walks
            // backwards, so the match nearest the end wins.
            for (int i = tailLen - 22; i >= 0; i--) {
                if (le32(tail, i) == 0x06054b50L) { eocd = i; break; }
            }
            if (eocd < 0) return null;
            long nEntries = le16(tail, eocd + 10);
            long cdSize   = le32(tail, eocd + 12);
            long cdOff    = le32(tail, eocd + 16);
            // ZIP64: the EOCD carries 0xFFFF count / 0xFFFFFFFF sizes with the
            // real values in the ZIP64 EOCD record, found through the ZIP64
            // locator that precedes the classic EOCD.
            if (nEntries == 0xFFFF || cdSize == 0xFFFFFFFFL || cdOff == 0xFFFFFFFFL) {
                // The 20-byte ZIP64 locator must sit immediately before the EOCD inside the tail
                // buffer. Otherwise loc is negative and the method gives up.
                int loc = eocd - 20;
                if (loc < 0 || le32(tail, loc) != 0x07064b50L) return null; // no zip64 locator -> give up
                long z64End = le64(tail, loc + 8); // offset of the zip64 EOCD record
                // 56 bytes covers the record's fixed fields up to the 8-byte directory offset at
                // 48.
                byte[] r64 = new byte[56];
                raf.seek(z64End);
                raf.readFully(r64);
                if (le32(r64, 0) != 0x06064b50L) return null;
                nEntries = le64(r64, 32);
                cdSize   = le64(r64, 40);
                cdOff    = le64(r64, 48);
            }
            // Sanity: the central directory must fit inside the file and in one array.
            if (cdOff + cdSize > flen || cdSize > Integer.MAX_VALUE) return null;
            byte[] cd = new byte[(int) cdSize];
            raf.seek(cdOff);
            raf.readFully(cd);
            int p = 0;
            // The loop stops at the declared count or when fewer than the 46 fixed header bytes
            // remain, whichever comes first.
            for (long i = 0; i < nEntries && p + 46 <= cd.length; i++) {
                if (le32(cd, p) != 0x02014b50L) break; // central directory header signature
                Raw raw = new Raw();
                raw.method = le16(cd, p + 10);
                raw.csize  = le32(cd, p + 20);
                raw.usize  = le32(cd, p + 24);
                int nameLen  = le16(cd, p + 28);
                int extraLen = le16(cd, p + 30);
                int commLen  = le16(cd, p + 32);
                long localHeaderOffset = le32(cd, p + 42);
                // A truncated entry stops parsing, and the entries already read are kept.
                if (p + 46 + nameLen + extraLen + commLen > cd.length) break;
                String name = new String(cd, p + 46, nameLen, StandardCharsets.UTF_8);
                // ZIP64 extended-information extra field (0x0001): holds the real
                // 64-bit sizes/offset whenever the 32-bit central-directory
                // fields are the 0xFFFFFFFF sentinel. Values appear IN ORDER
                // (uncompressed, compressed, local-offset), only for the fields
                // that are sentinels.
                if (raw.usize == 0xFFFFFFFFL || raw.csize == 0xFFFFFFFFL
                        || localHeaderOffset == 0xFFFFFFFFL) {
                    int ex = p + 46 + nameLen;
                    int exEnd = ex + extraLen;
                    while (ex + 4 <= exEnd) {
                        int hid = le16(cd, ex);
                        int hsz = le16(cd, ex + 2);
                        int q = ex + 4;
                        if (hid == 0x0001) {
                            // Each 8-byte read is bounded by the end of this entry's extra data,
                            // not by hsz.
                            if (raw.usize == 0xFFFFFFFFL && q + 8 <= exEnd)
                                { raw.usize = le64(cd, q); q += 8; }
                            if (raw.csize == 0xFFFFFFFFL && q + 8 <= exEnd)
                                { raw.csize = le64(cd, q); q += 8; }
                            if (localHeaderOffset == 0xFFFFFFFFL && q + 8 <= exEnd)
                                { localHeaderOffset = le64(cd, q); q += 8; }
                            // Only the first 0x0001 field is used.
                            break;
                        }
                        ex += 4 + hsz;
                    }
                }
                raw.lho = localHeaderOffset;
                // Record only real files — not directory entries (name ends "/").
                if (!name.isEmpty() && !name.endsWith("/")) ix.entries.put(name, raw);
                p += 46 + nameLen + extraLen + commLen;
            }
        }
        // Only a fully parsed index is cached. The early null returns cache nothing, so the next
        // call parses the file again.
        synchronized (sCache) { sCache.put(f.getAbsolutePath(), ix); }
        return ix;
    }

    /**
     * The result is always in 0..65535.
     */
    private static int le16(byte[] b, int off) { return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8); }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8)
                | ((b[off + 2] & 0xffL) << 16) | ((b[off + 3] & 0xffL) << 24);
    }

    // Little-endian 64-bit read for the ZIP64 EOCD + extra-field records.
    private static long le64(byte[] b, int off) {
        // le32 never returns a negative value, so OR-ing the shifted high word cannot sign-extend
        // into it.
        return le32(b, off) | (le32(b, off + 4) << 32);
    }
}
