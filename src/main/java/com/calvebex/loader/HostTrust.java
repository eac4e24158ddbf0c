package com.calvebex.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Widens the TLS trust anchors to include the ones Windows trusts.
 *
 * <p>Java builds chains only from the JDK's own trust anchors, so a host whose
 * certificate chains to a root that only Windows trusts fails with "PKIX path
 * building failed". This class merges the JDK's anchors with the roots exposed
 * by the {@code Windows-ROOT} key store into a JKS trust store and points the
 * {@code javax.net.ssl.trustStore} properties at it.
 *
 * <p>The trust store is written once to the temp directory and reused, and
 * rebuilt in the background once older than a day, so a CA added in Windows
 * reaches it. Nothing is done off Windows or when a trust store is already set.
 */
public final class HostTrust {
    private static final String TAG = "Win.apk.HostTrust";
    private static final String PASSWORD = "winapk";
    private static final long MAX_AGE_MS = 24L * 60 * 60 * 1000;
    /** Delay before a background rebuild of a stale trust store starts. */
    private static final long REFRESH_DELAY_MS = 20_000;

    private HostTrust() { }

    public static synchronized void install() {
        if (!System.getProperty("os.name", "").startsWith("Windows")) return;
        // Once a call succeeds this property is set, so any later call returns here.
        if (System.getProperty("javax.net.ssl.trustStore") != null) return;
        final File store = new File(System.getProperty("java.io.tmpdir"), "winapk-trust.jks");
        if (store.isFile() && store.length() > 0) {
            // The properties point at the existing store before its age is checked, so even a
            // stale store is used right away while the refresh replaces it in place.
            use(store);
            final long age = System.currentTimeMillis() - store.lastModified();
            // A negative age means the file's time is ahead of the clock; it counts as stale and
            // gets refreshed.
            if (age >= 0 && age < MAX_AGE_MS) {
                log(false, "TLS trust anchors: the JDK's and Windows' from " + store);
                return;
            }
            // `store` is rebuilt atomically, so this read never sees a half-file.
            final var thread = new Thread(() -> {
                try {
                    Thread.sleep(REFRESH_DELAY_MS);
                    build(store);
                } catch (Throwable t) {
                    log(true, "TLS trust anchors: refresh failed (" + t + ")");
                }
            }, "winapk-trust-refresh");
            // A daemon thread never keeps the JVM running.
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            log(false, "TLS trust anchors: the JDK's and Windows' from " + store
                    + " (refreshed in the background)");
            return;
        }
        try {
            build(store);
            use(store);
        } catch (Throwable t) {
            // The properties stay unset here, so TLS keeps the JDK's default anchors.
            log(true, "TLS trust anchors: kept the JDK's (" + t + ")");
        }
    }

    /** Points the default trust store properties at {@code store}. */
    private static void use(File store) {
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
    }

    private static void build(File target) throws Exception {
        final var out = KeyStore.getInstance("JKS");
        // A key store must be loaded before entries can be added; null loads an empty one.
        out.load(null, null);

        final var defaultTmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        defaultTmf.init((KeyStore) null);
        var jdk = 0;
        for (var tm : defaultTmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager x509) {
                for (var c : x509.getAcceptedIssuers()) {
                    out.setCertificateEntry("jdk-" + (jdk++), c);
                }
            }
        }

        var windows = 0;
        var winStore = KeyStore.getInstance("Windows-ROOT");
        winStore.load(null, null);
        for (var aliases = winStore.aliases(); aliases.hasMoreElements(); ) {
            var cert = winStore.getCertificate(aliases.nextElement());
            // Roots the JDK already supplied are skipped, so each anchor is stored once and the
            // windows count covers only the added ones.
            if (cert != null && out.getCertificateAlias(cert) == null) {
                out.setCertificateEntry("windows-" + (windows++), cert);
            }
        }

        // Written to a temporary file and moved into place, so a build cut off
        // never leaves a truncated store behind.
        final var tmp = File.createTempFile("winapk-trust-", ".part", target.getParentFile());
        try {
            try (var fos = new FileOutputStream(tmp)) {
                out.store(fos, PASSWORD.toCharArray());
            }
            // The temp file sits beside the target, so the move stays on one file store; if an
            // atomic move is refused, this throws and the old store stays.
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move this finds nothing to delete; after a failure it removes the
            // partial file.
            tmp.delete();
        }
        log(false, "TLS trust anchors: " + jdk + " from the JDK + " + windows
                + " more that Windows trusts, written to " + target);
    }

    private static void log(boolean warn, String msg) {
        try {
            if (warn) NativeLog.w(TAG, msg);
            else NativeLog.i(TAG, msg);
        } catch (Throwable t) {
            System.err.println("[" + TAG + "] " + msg);
        }
    }
}
