package com.calvebex.loader;

import com.android.apksig.ApkVerifier;
import com.android.apksig.SigningCertificateLineage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Verifies the signature of an installed application with apksig, for the rules of
 * {@link #PLATFORM_SDK}, and caches the verdict in memory and on disk.
 */
public final class ApkVerification {
    private ApkVerification() {}

    public static final class Result {
        /** Every APK of the set is signed and its signature verifies. */
        public final boolean verified;
        /** Why verification failed. Null when verified. */
        public final String reason;
        /** Signature scheme that was used (1, 2 or 3). 0 when not verified. */
        public final int scheme;
        /** Encoded certificates of the signers. Empty when not verified. */
        public final List<byte[]> signers;
        /**
         * Encoded certificates of the v3 lineage, oldest first, ending at the current signer.
         * Null when there is no lineage.
         */
        public final List<byte[]> past;
        /**
         * {@code CAP_*} flags of each entry of {@link #past}. Null when {@code past} is null.
         */
        public final int[] pastFlags;

        Result(boolean verified, String reason, int scheme, List<byte[]> signers,
               List<byte[]> past, int[] pastFlags) {
            this.verified = verified;
            this.reason = reason;
            this.scheme = scheme;
            this.signers = signers;
            this.past = past;
            this.pastFlags = pastFlags;
        }

        static Result failed(String reason) {
            return new Result(false, reason, 0, new ArrayList<>(), null, null);
        }

        /**
         * Whether the given encoded certificate signed the APK, currently or earlier in its lineage.
         */
        public boolean signedBy(byte[] certSha256) {
            if (!verified || certSha256 == null) return false;
            // MessageDigest.isEqual compares byte content; comparing with == or equals on arrays
            // would only match the identical array object.
            for (byte[] s : signers) if (MessageDigest.isEqual(s, certSha256)) return true;
            if (past != null) for (byte[] s : past) if (MessageDigest.isEqual(s, certSha256)) return true;
            return false;
        }
    }

    /**
     * The platform version whose signature rules are checked.
     */
    public static final int PLATFORM_SDK = 36;

    /**
     * Starts every cache key; changing it invalidates all cached verdicts.
     */
    private static final String CACHE_VERSION = "1 apksig-9.5.1 sdk" + PLATFORM_SDK;

    // ---- capabilities (SigningCertificateLineage.SignerCapabilities) ----

    public static final int CAP_INSTALLED_DATA = 1;
    public static final int CAP_SHARED_USER_ID = 1 << 1;
    public static final int CAP_PERMISSION = 1 << 2;
    public static final int CAP_ROLLBACK = 1 << 3;
    public static final int CAP_AUTH = 1 << 4;

    // ---- cache ----

    /** Cache directory; when null, {@code cache/apk-verify} of {@link HostAppSupport} is used. */
    private static volatile File cacheDirOverride;

    /**
     * Sets the directory of the disk cache and drops the verdicts held in memory.
     */
    public static void setCacheDir(File hostRootDir) {
        cacheDirOverride = hostRootDir;
        // Memory keys do not include the directory, so verdicts already held could disagree with
        // the new disk cache.
        MEMORY.clear();
    }

    private static final Map<String, Result> MEMORY = new ConcurrentHashMap<>();

    /**
     * One lock per cache key, so that the same set of files is verified only once at a time.
     */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private static Object lockFor(String key) {
        return LOCKS.computeIfAbsent(key, k -> new Object());
    }

    /** Cache key: the cache version, then path, size and modification time of every file. */
    private static String keyOf(List<File> files) throws IOException {
        StringBuilder k = new StringBuilder(CACHE_VERSION);
        for (File f : files) {
            if (!f.isFile()) throw new FileNotFoundException(f.getPath());
            // Size and modification time are in the key, so rewriting any file gives a new key and
            // forces a new verification. Example: "1 apksig-9.5.1
            // sdk36\n/data/base.apk|4096|1000".
            k.append('\n').append(f.getCanonicalPath())
                    .append('|').append(f.length())
                    .append('|').append(f.lastModified());
        }
        return k.toString();
    }

    // ---- verification ----

    /**
     * Verifies the installed APK {@code which} together with all its splits. Bundles are
     * expanded and every APK in them must be signed by the same signers. Never throws:
     * a failure is described in {@link Result#reason}.
     */
    public static Result of(String which) {
        // Every failure below comes back as a Result rather than an exception, including a missing
        // split (keyOf throws FileNotFoundException).
        if (which == null || which.isEmpty()) return Result.failed("no path");
        List<File> files = InstalledSplits.of(which);
        String key;
        try {
            key = keyOf(files);
        } catch (Throwable t) {
            return Result.failed("unreadable: " + t);
        }
        Result memory = MEMORY.get(key);
        if (memory != null) return memory;
        // The key is checked again under the lock: a thread that waited here finds the verdict
        // stored by the thread that held the lock and does not verify a second time.
        synchronized (lockFor(key)) {
            memory = MEMORY.get(key);
            if (memory != null) return memory;
            File cache = cacheFile(key);
            Result r = cache != null ? load(cache, key) : null;
            if (r == null) {
                long t0 = System.nanoTime();
                r = verifySet(files);
                long ms = (System.nanoTime() - t0) / 1_000_000;
                if (r.verified) {
                    logi("signature of " + which + " verifies (v" + r.scheme + ", "
                            + files.size() + " file(s), " + ms + " ms)"
                            + (r.past == null ? "" : ", " + r.past.size() + " certificates in its lineage"));
                } else {
                    logw("signature of " + which + " does NOT verify: " + r.reason
                            + " -- reported as unsigned, and trusted as nothing");
                }
                if (cache != null) store(cache, key, r);
            }
            // Failed verdicts are cached too. The same unchanged files always give the same
            // answer, so there is no point retrying them.
            MEMORY.put(key, r);
            return r;
        }
    }

    private static Result verifySet(List<File> files) {
        Result merged = null;
        for (File f : files) {
            List<File> applicable = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            try {
                // A zip without a manifest is expanded, and each contained APK is verified on its
                // own. Any other file, or a bundle holding no .apk, is verified as it is.
                if (!expandBundle(f, applicable, labels)) {
                    // A single APK
                    applicable.add(f);
                    labels.add(f.getName());
                }
                for (int i = 0; i < applicable.size(); i++) {
                    Result r = verifyOne(applicable.get(i));
                    String label = labels.get(i);
                    // The first failing APK fails the whole set, so a result only verifies when
                    // every file verifies.
                    if (!r.verified) return Result.failed(label + ": " + r.reason);
                    // The first verified APK, the base when a bundle is expanded, fixes the
                    // signers that every later APK must match.
                    if (merged == null) {
                        merged = r;
                    } else if (!sameSigners(merged.signers, r.signers)) {
                        return Result.failed(label + ": signed by another certificate than the base APK");
                    }
                }
            } catch (Throwable t) {
                return Result.failed(f.getName() + ": " + t);
            } finally {
                // Only temporary copies are deleted; the installed file itself is in the list when
                // it was not a bundle.
                for (File e : applicable) if (e != f) e.delete();
            }
        }
        return merged != null ? merged : Result.failed("no APK");
    }

    /**
     * If the file is a bundle (no {@code AndroidManifest.xml}, but {@code .apk} entries),
     * copies each contained APK to a temporary file, the base APK first.
     */
    private static boolean expandBundle(File f, List<File> applicable, List<String> labels) throws IOException {
        try (ZipFile z = new ZipFile(f)) {
            if (z.getEntry("AndroidManifest.xml") != null) return false;
            List<ZipEntry> apks = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> en = z.entries();
                 en.hasMoreElements(); ) {
                ZipEntry e = en.nextElement();
                if (!e.isDirectory()
                        && e.getName().toLowerCase(Locale.ROOT).endsWith(".apk")) {
                    apks.add(e);
                }
            }
            if (apks.isEmpty()) return false;
            ZipEntry base = Manifest.bundleBaseEntry(z);
            // Putting the base first makes the base's result the merged result, and makes a
            // mismatching split be reported against it.
            for (int i = 0; base != null && i < apks.size(); i++) {
                if (apks.get(i).getName().equals(base.getName())) {
                    apks.add(0, apks.remove(i));
                }
            }
            for (ZipEntry e : apks) {
                File tmp = File.createTempFile("winapk-verify-", ".apk");
                // The file is added before copying so the finally in verifySet deletes it even
                // when the copy fails.
                applicable.add(tmp);
                labels.add(f.getName() + "!" + e.getName());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            return true;
        }
    }

    private static Result verifyOne(File apk) throws Exception {
        // Min and max are both PLATFORM_SDK, so only the rules of that one platform version decide
        // the verdict.
        ApkVerifier.Result r = new ApkVerifier.Builder(apk)
                .setMinCheckedPlatformVersion(PLATFORM_SDK)
                .setMaxCheckedPlatformVersion(PLATFORM_SDK)
                .build().verify();
        if (!r.isVerified()) {
            // Without any error reported, the APK carries no signature at all.
            List<ApkVerifier.IssueWithParams> errors = r.getAllErrors();
            // Only the first error is reported; the count of the rest is appended, e.g. "(+2
            // more)".
            String reason = errors.isEmpty() ? "not signed" : String.valueOf(errors.get(0));
            if (errors.size() > 1) reason += " (+" + (errors.size() - 1) + " more)";
            return Result.failed(reason);
        }

        // ---- scheme and signer ----

        ApkVerifier.Result.V3SchemeSignerInfo v3 = null;
        // A v3.1 signer is preferred. v3 is used only when no v3.1 slot covers PLATFORM_SDK.
        if (r.isVerifiedUsingV31Scheme()) {
            // The v3.1 signer whose SDK range covers the platform, if any
            v3 = signerFor(r.getV31SchemeSigners());
        }
        if (v3 == null && r.isVerifiedUsingV3Scheme()) {
            v3 = signerFor(r.getV3SchemeSigners());
        }
        if (v3 == null) {
            // No v3 signer applies: fall back to v2, then v1, without a lineage.
            List<byte[]> signers = new ArrayList<>();
            // v2 outranks v1. Neither carries a lineage, so past stays null.
            if (r.isVerifiedUsingV2Scheme()) {
                for (ApkVerifier.Result.V2SchemeSignerInfo s : r.getV2SchemeSigners())
                    signers.add(s.getCertificate().getEncoded());
                return signers.isEmpty()
                        ? Result.failed("no v2 signer")
                        : new Result(true, null, 2, signers, null, null);
            }
            if (r.isVerifiedUsingV1Scheme()) {
                for (ApkVerifier.Result.V1SchemeSignerInfo s : r.getV1SchemeSigners())
                    signers.add(s.getCertificate().getEncoded());
                return signers.isEmpty()
                        ? Result.failed("no v1 signer")
                        : new Result(true, null, 1, signers, null, null);
            }
            return Result.failed("no scheme that applies to API " + PLATFORM_SDK + " verified");
        }

        List<byte[]> signers = new ArrayList<>();
        signers.add(v3.getCertificate().getEncoded());

        List<byte[]> past = null;
        int[] caps = null;
        SigningCertificateLineage lin = v3.getSigningCertificateLineage();
        if (lin != null) {
            List<X509Certificate> certs = lin.getCertificatesInLineage();
            past = new ArrayList<>();
            caps = new int[certs.size()];
            for (int i = 0; i < certs.size(); i++) {
                past.add(certs.get(i).getEncoded());
                caps[i] = capabilities(lin.getSignerCapabilities(certs.get(i)));
            }
            // The lineage must end at the signer itself; otherwise checkCapability would treat the
            // wrong entry as the current signer.
            if (past.isEmpty() || !MessageDigest.isEqual(past.get(past.size() - 1), signers.get(0))) {
                return Result.failed("the v3 lineage does not end at the APK's signer");
            }
        }
        return new Result(true, null, 3, signers, past, caps);
    }

    private static ApkVerifier.Result.V3SchemeSignerInfo signerFor(
            List<ApkVerifier.Result.V3SchemeSignerInfo> slots) {
        for (ApkVerifier.Result.V3SchemeSignerInfo v3 : slots) {
            // Both ends of the range are inclusive: a slot with min 33 and max 36 applies to 36.
            if (v3.getMinSdkVersion() <= PLATFORM_SDK && PLATFORM_SDK <= v3.getMaxSdkVersion()) {
                return v3;
            }
        }
        return null;
    }

    private static int capabilities(SigningCertificateLineage.SignerCapabilities c) {
        // No capabilities are recorded as 0, which only satisfies a request with req 0.
        if (c == null) return 0;
        return (c.hasInstalledData() ? CAP_INSTALLED_DATA : 0)
                | (c.hasSharedUid() ? CAP_SHARED_USER_ID : 0)
                | (c.hasPermission() ? CAP_PERMISSION : 0)
                | (c.hasRollback() ? CAP_ROLLBACK : 0)
                | (c.hasAuth() ? CAP_AUTH : 0);
    }

    // ---- capability checks ----

    /**
     * Whether both results are verified, have signers, and either the caller's signer or
     * lineage grants the addressee's signer the {@code req} capabilities, or the addressee's
     * signer or lineage contains the caller's signer.
     */
    public static boolean hasSignatureCapability(Result caller, Result addressee, int req) {
        if (caller == null || addressee == null) return false;
        if (!caller.verified || !addressee.verified) return false;
        if (caller.signers.isEmpty() || addressee.signers.isEmpty()) return false;
        // Second check: the addressee rotated away from the caller's key, so its lineage holds the
        // caller's signer. No capability is required for that direction.
        return checkCapability(caller, addressee, req) || checkCapability(addressee, caller, 0);
    }

    private static boolean checkCapability(Result caller, Result addressee, int req) {
        // With several signers there is no lineage to consult; both sides need exactly the same
        // signer set.
        if (addressee.signers.size() > 1) return sameSigners(caller.signers, addressee.signers);
        byte[] sign = addressee.signers.get(0);
        if (caller.past != null) {
            // Earlier certificates of the lineage; the last entry is the current signer
            for (int i = 0; i < caller.past.size() - 1; i++) {
                if (MessageDigest.isEqual(caller.past.get(i), sign)) {
                    // Every requested bit must be granted. Example: req CAP_PERMISSION|CAP_AUTH is
                    // 20; flags 4 give 4, not 20, so the check fails.
                    if (req == 0 || (caller.pastFlags[i] & req) == req) return true;
                }
            }
        }
        // Otherwise only the same single current signer counts.
        return caller.signers.size() == 1 && MessageDigest.isEqual(caller.signers.get(0), sign);
    }

    /**
     * The comparison is order-independent, but the lists must be the same size, so {A, B} equals
     * {B, A} but not {A, A, B}.
     */
    private static boolean sameSigners(List<byte[]> a, List<byte[]> b) {
        if (a.size() != b.size()) return false;
        for (byte[] sa : a) {
            boolean found = false;
            for (byte[] sb : b) {
                if (MessageDigest.isEqual(sa, sb)) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    // ---- disk cache ----

    private static File cacheFile(String key) {
        try {
            File root = cacheDirOverride;
            if (root == null) root = HostAppSupport.file("cache/apk-verify");
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder n = new StringBuilder();
            // Only the first 16 bytes of the digest are used, giving a 32-character name. A name
            // shared by two keys is caught in load, which compares the stored key.
            for (int i = 0; i < 16; i++) n.append(String.format("%02x", d[i]));
            return new File(root, n + ".properties");
        } catch (Throwable t) {
            // Without a cache file the verdict is only kept in memory
            return null;
        }
    }

    private static Result load(File f, String key) {
        if (!f.isFile()) return null;
        try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(in);
            // A file written for another key, or by an older CACHE_VERSION, is ignored and then
            // overwritten.
            if (!key.equals(p.getProperty("key"))) return null;
            if (!"true".equals(p.getProperty("verified"))) {
                // A cached failure keeps its reason but has no signers, like Result.failed.
                return Result.failed(p.getProperty("reason", "did not verify"));
            }
            Base64.Decoder b64 = Base64.getDecoder();
            List<byte[]> signers = new ArrayList<>();
            for (int i = 0; ; i++) {
                String v = p.getProperty("signer." + i);
                if (v == null) break;
                signers.add(b64.decode(v));
            }
            List<byte[]> past = null;
            int[] caps = null;
            // A missing "past" means no lineage (null), while "past=0" gives an empty lineage.
            int pastSwitch = Integer.parseInt(p.getProperty("past", "-1"));
            if (pastSwitch >= 0) {
                past = new ArrayList<>();
                caps = new int[pastSwitch];
                for (int i = 0; i < pastSwitch; i++) {
                    past.add(b64.decode(p.getProperty("past." + i)));
                    caps[i] = Integer.parseInt(p.getProperty("pastFlags." + i, "0"));
                }
            }
            // A verified entry without signers counts as unreadable and returns null, so the files
            // are verified again.
            return signers.isEmpty() ? null : new Result(true, null,
                    Integer.parseInt(p.getProperty("scheme")), signers, past, caps);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void store(File f, String key, Result r) {
        try {
            File dir = f.getParentFile();
            if (dir != null) dir.mkdirs();
            Properties p = new Properties();
            p.setProperty("key", key);
            p.setProperty("verified", String.valueOf(r.verified));
            if (r.reason != null) p.setProperty("reason", r.reason);
            p.setProperty("scheme", String.valueOf(r.scheme));
            Base64.Encoder b64 = Base64.getEncoder();
            for (int i = 0; i < r.signers.size(); i++) {
                p.setProperty("signer." + i, b64.encodeToString(r.signers.get(i)));
            }
            if (r.past != null) {
                p.setProperty("past", String.valueOf(r.past.size()));
                for (int i = 0; i < r.past.size(); i++) {
                    p.setProperty("past." + i, b64.encodeToString(r.past.get(i)));
                    p.setProperty("pastFlags." + i, String.valueOf(r.pastFlags[i]));
                }
            }
            // The process id in the name keeps concurrent processes from writing the same
            // temporary file.
            File tmp = new File(dir, f.getName() + "." + ProcessHandle.current().pid() + ".tmp");
            try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                p.store(out, null);
            }
            // The atomic move means a reader sees either the old file or the complete new one,
            // never a partial write.
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            // The cache is optional: a failure only means verifying again later
            logw("could not cache the signature verdict in " + f + ": " + t);
        }
    }

    private static void logi(String m) {
        // If the native logger cannot be reached, the message goes to standard error instead.
        try { NativeLog.i("Win.apk.ApkVerify", m); }
        catch (Throwable t) { System.err.println("[I] Win.apk.ApkVerify: " + m); }
    }

    private static void logw(String m) {
        try { NativeLog.w("Win.apk.ApkVerify", m); }
        catch (Throwable t) { System.err.println("[W] Win.apk.ApkVerify: " + m); }
    }
}
