package com.calvebex.loader;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Verified App Links: verification of the hosts an app claims with autoVerify, plus the gate that
 *  decides whether a sign-in URL opens in the Mac.apk window so its redirect_uri return lands back
 *  in the app. Kill-switch: CALVEBEX_APP_LINKS=0. */
public final class AppLinks {
    private static final String TAG = "Mac.apk.AppLinks";

    private AppLinks() {}

    /**
     * Any value but "0", including an unset variable, leaves App Links on. It is read once, when
     * the class loads.
     */
    static final boolean ON = !"0".equals(System.getenv("CALVEBEX_APP_LINKS"));

    /** Android's relation string for App Link verification. */
    static final String RELATION = "delegate_permission/common.handle_all_urls";
    /**
     * The timeout applies to the connect and to each read separately, so one fetch can run longer
     * than 8 s in total.
     */
    private static final int TIMEOUT_MS = 8000;
    /**
     * 512 KiB is 524288 bytes. A larger body is treated as not being an assetlinks file.
     */
    private static final int MAX_BYTES = 512 * 1024;

    /** Hosts claimed by an enabled, exported activity with an autoVerify VIEW/BROWSABLE/DEFAULT
     *  filter whose schemes are all http(s). Lowercased, in manifest order, wildcards kept as-is. */
    static List<String> autoVerifyHosts(Manifest manifest) {
        // The LinkedHashSet drops repeats (after lowercasing) and keeps the order in which hosts
        // were first seen in the manifest.
        Set<String> hosts = new LinkedHashSet<>();
        if (manifest == null || manifest.activities == null) {
            return new ArrayList<>(hosts);
        }
        for (Manifest.ActivityEntry a : manifest.activities.values()) {
            if (a == null || !a.enabled || !a.exported) continue;
            for (Manifest.IntentFilterEntry f : a.filters) {
                if (!f.autoVerify
                        || !f.actions.contains("android.intent.action.VIEW")
                        || !f.categories.contains("android.intent.category.BROWSABLE")
                        || !f.categories.contains("android.intent.category.DEFAULT")) {
                    continue;
                }
                List<String> schemes =
                        CalveBexPackageManager.calvebexResolvedDataValues(f.schemes);
                // An empty scheme list does not count as web. One non-http(s) scheme disqualifies
                // the whole filter, so {https, myapp} claims nothing.
                boolean web = !schemes.isEmpty();
                for (String scheme : schemes) {
                    if (!"http".equalsIgnoreCase(scheme)
                            && !"https".equalsIgnoreCase(scheme)) {
                        web = false;
                    }
                }
                if (!web) continue;
                // a wildcard host (*.example.com) is kept as claimed; verifyDomain strips it later
                for (String host : CalveBexPackageManager.calvebexResolvedDataValues(f.hosts)) {
                    if (host != null && !host.isEmpty()) hosts.add(host.toLowerCase(Locale.ROOT));
                }
            }
        }
        return new ArrayList<>(hosts);
    }

    /** The domain an entry verifies against — a leading "*." is stripped. */
    static String verifyDomain(String host) {
        // "*.example.com" becomes "example.com", so the wildcard and the bare domain share one
        // assetlinks fetch.
        return host.startsWith("*.") ? host.substring(2) : host;
    }

    /** SHA-256 cert fingerprint, colon-separated upper hex (Android's format). */
    static String fingerprint(byte[] certDer) throws Exception {
        // 32 digest bytes give 32 hex pairs and 31 colons, 95 characters in all, e.g. "AB:01:...".
        byte[] d = MessageDigest.getInstance("SHA-256").digest(certDer);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < d.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", d[i] & 0xff));
        }
        return sb.toString();
    }

    /** Does this assetlinks.json grant our relation to (pkg, one of our fingerprints)? Entries
     *  naming other targets are skipped. */
    static boolean grants(String assetlinksJson, String pkg, Set<String> ourFingerprints) {
        JSONArray statements;
        try {
            // Malformed JSON, or a top-level value that is not an array, means no grant.
            statements = new JSONArray(assetlinksJson);
        } catch (Throwable t) {
            return false;
        }
        for (int i = 0; i < statements.length(); i++) {
            JSONObject st = statements.optJSONObject(i);
            if (st == null) continue;
            boolean relation = false;
            JSONArray rels = st.optJSONArray("relation");
            for (int j = 0; rels != null && j < rels.length(); j++) {
                // relation is an array, and any one matching entry qualifies the statement.
                if (RELATION.equals(rels.optString(j))) relation = true;
            }
            if (!relation) continue;
            JSONObject target = st.optJSONObject("target");
            if (target == null
                    || !"android_app".equals(target.optString("namespace"))
                    || !pkg.equals(target.optString("package_name"))) {
                continue;
            }
            JSONArray fps = target.optJSONArray("sha256_cert_fingerprints");
            for (int j = 0; fps != null && j < fps.length(); j++) {
                // The file's fingerprint is uppercased to match fingerprint()'s output, so
                // lowercase hex still matches. The colons must be present.
                String fp = fps.optString(j).toUpperCase(Locale.ROOT);
                if (ourFingerprints.contains(fp)) return true;
            }
        }
        return false;
    }

    /** One HTTPS GET of the domain's /.well-known/assetlinks.json, no redirects followed. Null on
     *  anything but a 200, on any failure, or on a body over MAX_BYTES. */
    static String fetchAssetLinks(String domain) {
        HttpURLConnection http = null;
        try {
            URL url = new URL("https://" + domain + "/.well-known/assetlinks.json");
            http = (HttpURLConnection) url.openConnection();
            http.setInstanceFollowRedirects(false);   // no redirects: fetch exactly the URL we derived
            http.setConnectTimeout(TIMEOUT_MS);
            http.setReadTimeout(TIMEOUT_MS);
            http.setRequestProperty("Accept", "application/json");
            // With redirects off, a 3xx response also lands here and gives null.
            if (http.getResponseCode() != 200) return null;
            try (InputStream in = http.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // The size is checked after each chunk, so up to MAX_BYTES plus one buffer
                    // (8191 bytes) may be held before giving up.
                    if (out.size() > MAX_BYTES) return null;   // not an assetlinks file
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Throwable t) {
            return null;   // any failure = not verified
        } finally {
            if (http != null) http.disconnect();
        }
    }

    // -- async verification ----------------------------------------------------------------------

    private static volatile String sPkg;
    private static volatile PackageManager sPm;
    private static volatile Map<String, Integer> sStates = Collections.emptyMap();
    /**
     * The latch is one-shot. After its first release every await returns at once, even after a
     * later verifyAsync.
     */
    private static final CountDownLatch sDone = new CountDownLatch(1);

    /** Verifies the claimed hosts on a daemon thread; the result map (host -> 2 verified / 0 not)
     *  is published when done and the latch released. */
    static void verifyAsync(String pkg, Manifest manifest, PackageManager pm) {
        // These are set before any early return, so stateMapFor and the sign-in gate know the
        // package even when it claims no hosts.
        sPkg = pkg;
        sPm = pm;
        final List<String> hosts = ON ? autoVerifyHosts(manifest) : Collections.<String>emptyList();
        if (hosts.isEmpty()) {
            sDone.countDown();   // nothing claimed: the (empty) result is final right away
            return;
        }
        Thread t = new Thread(() -> {
            Map<String, Integer> states = new HashMap<>();
            try {
                Set<String> ours = new HashSet<>();
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
                if (pi != null && pi.signatures != null) {
                    for (Signature s : pi.signatures) ours.add(fingerprint(s.toByteArray()));
                }
                Map<String, Boolean> byDomain = new HashMap<>();
                for (String host : hosts) {
                    String domain = verifyDomain(host);
                    Boolean verdict = byDomain.get(domain);   // one fetch per domain, never per host
                    if (verdict == null) {
                        // Without a signing certificate no statement can match, so the fetch is
                        // skipped and every host gets 0.
                        String json = ours.isEmpty() ? null : fetchAssetLinks(domain);
                        verdict = json != null && grants(json, pkg, ours);
                        byDomain.put(domain, verdict);
                    }
                    states.put(host, verdict ? 2 : 0);
                }
                NativeLog.i("Mac.apk.AppLinks", "[applinks] " + pkg + ": " + states);
            } catch (Throwable t2) {
                NativeLog.w("Mac.apk.AppLinks", "[applinks] verification failed: " + t2);
            } finally {
                // This runs even after an exception and publishes whatever hosts were decided so
                // far. The map is unmodifiable so readers cannot change the snapshot.
                sStates = Collections.unmodifiableMap(states);
                sDone.countDown();
            }
        }, "calvebex-applinks");
        // The thread is a daemon so a slow fetch never keeps the process from exiting.
        t.setDaemon(true);
        t.start();
    }

    /** The verification snapshot for the served package, or null when there is nothing to report
     *  (kill-switch off, no claimed hosts, or not the package being served). */
    public static Map<String, Integer> stateMapFor(String pkg) {
        // Before verifyAsync runs, sPkg is null, so every package gets null.
        if (!ON || pkg == null || !pkg.equals(sPkg)) return null;
        try {   // bounded wait for the verification to finish
            // On timeout the snapshot is read anyway. Until the worker publishes, it is the empty
            // map, which is reported as null.
            sDone.await(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        Map<String, Integer> s = sStates;
        return s.isEmpty() ? null : s;
    }

    /** Block, bounded by millis, until verification finishes. */
    static void awaitVerification(long millis) {
        try {
            sDone.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    /** Is this host one the owning app verified? Exact host, or a verified wildcard
     *  (*.example.com covers a.example.com and example.com). */
    static boolean hostVerified(String host, Map<String, Integer> states) {
        if (host == null || states == null) return false;
        String h = host.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Integer> e : states.entrySet()) {
            if (e.getValue() == null || e.getValue() != 2) continue;   // 2 = VERIFIED
            String k = e.getKey();
            // Keys are already lowercase (from autoVerifyHosts), which is why h is lowercased
            // before comparing.
            if (k.equals(h)) return true;
            // The suffix keeps its dot. "*.example.com" matches "a.example.com", "x.a.example.com"
            // and "example.com", but not "badexample.com".
            if (k.startsWith("*.") && (h.endsWith(k.substring(1)) || h.equals(k.substring(2))))
                return true;
        }
        return false;
    }

    /** The decoded redirect_uri query parameter of a sign-in URL, or null. */
    static String redirectUriOf(String urlString) {
        try {
            String q = new URI(urlString).getRawQuery();
            if (q == null) return null;
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "redirect_uri".equals(pair.substring(0, eq)))
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        } catch (Throwable t) {
            // not a parseable URL: no redirect_uri
        }
        return null;
    }

    /** The prefix return URLs must start with: scheme + host [+ port] + path, no query, scheme and
     *  host lowercased. Null for a redirect_uri that is not an http(s) URL with a host. */
    static String returnPrefix(String redirectUri) {
        try {
            URI u = new URI(redirectUri);
            String scheme = u.getScheme();
            if (scheme == null || u.getHost() == null) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
            // The path stays percent-encoded as given. The query and fragment are dropped.
            String path = u.getRawPath() == null ? "" : u.getRawPath();
            String port = u.getPort() > 0 ? ":" + u.getPort() : "";
            return scheme + "://" + u.getHost().toLowerCase(Locale.ROOT) + port + path;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Scheme-based sign-in return windows, default ON, kill-switch CALVEBEX_SIGNIN_WINDOW_SCHEMES=0. */
    static final boolean SCHEMES_ON =
            !"0".equals(System.getenv("CALVEBEX_SIGNIN_WINDOW_SCHEMES"));

    /** Sign-in pages that refuse to run in an embedded window (accounts.google.com); an
     *  unparseable URL is refused too. */
    static boolean embeddedRefused(String urlString) {
        try {
            String host = new URI(urlString).getHost();
            // A URL without a host is not refused.
            return host != null && "accounts.google.com".equalsIgnoreCase(host);
        } catch (Throwable t) {
            return true;
        }
    }

    /** Lowercases only the scheme part of a URL (schemes are case-insensitive). */
    static String lowerScheme(String url) {
        if (url == null) return null;
        int i = url.indexOf(':');
        return i <= 0 ? url : url.substring(0, i).toLowerCase(Locale.ROOT) + url.substring(i);
    }

    /** True for http: and https: URLs, case-insensitively. */
    static boolean isWebScheme(String url) {
        // url must be non-null, because regionMatches is called on it directly.
        return url.regionMatches(true, 0, "https:", 0, 6)
                || url.regionMatches(true, 0, "http:", 0, 5);
    }

    /** Return prefix for a link-scheme redirect: the redirect up to its query or fragment, scheme
     *  lowercased. Null when scheme windows are off, the scheme does not resolve to our own
     *  package, the sign-in page refuses embedding, or nothing follows the scheme. */
    static String schemeReturnPrefix(
            String signInUrl, String redirectUri, boolean ownSchemeResolvable) {
        if (!SCHEMES_ON || !ownSchemeResolvable || redirectUri == null
                || embeddedRefused(signInUrl)) {
            return null;
        }
        // With no colon, or an empty scheme as in "://x", there is no scheme to return to.
        int colon = redirectUri.indexOf(':');
        if (colon <= 0) return null;
        int end = redirectUri.length();
        int q = redirectUri.indexOf('?');
        int h = redirectUri.indexOf('#');
        if (q >= 0) end = Math.min(end, q);
        if (h >= 0) end = Math.min(end, h);
        // Lowercase only the scheme; the rest of the redirect is kept as given.
        String prefix = redirectUri.substring(0, colon).toLowerCase(Locale.ROOT)
                + redirectUri.substring(colon, end);
        // "MyApp:/cb?code=1#f" gives "myapp:/cb". "myapp:?x" leaves only "myapp:", the scheme
        // alone, so the result is null.
        return prefix.length() > colon + 1 ? prefix : null;
    }

    /** Opens an http(s) sign-in URL in the Mac.apk window when its redirect_uri returns to a
     *  verified App Link host or to a link scheme of our own package. Returns true = opened (the
     *  caller must not also open the default browser); false = leave it to the browser. */
    static boolean maybeOpenSignInWindow(String url) {
        if (!ON || url == null) return false;
        if (!url.regionMatches(true, 0, "https:", 0, 6)
                && !url.regionMatches(true, 0, "http:", 0, 5)) return false;
        // Without a redirect_uri there is nothing to return to, so the browser handles the URL.
        if (redirectUriOf(url) == null) return false;
        String redirect = redirectUriOf(url);
        // A scheme return does not depend on host verification, so only an http(s) return waits,
        // up to 5 s. If verification is still unfinished, sStates stays empty and the URL goes to
        // the browser.
        if (redirect != null && isWebScheme(redirect)) {
            // an http(s) return needs the verification result
            awaitVerification(5_000L);
        }
        String prefix = signInReturnPrefix(url, sStates, sPkg, sPm);
        if (prefix == null) return false;
        boolean opened;
        try {
            // If the window reports false, or the call throws, the caller stays on the browser
            // path.
            opened = NativeCocoa.openAppLinkWindow(url, prefix);
        } catch (Throwable t) {
            NativeLog.w("Mac.apk.AppLinks", "[applinks] sign-in window unavailable: " + t);
            return false;
        }
        NativeLog.i("Mac.apk.AppLinks", "[applinks] sign-in opened in the Mac.apk window; "
                + "returns to " + prefix
                + (isWebScheme(prefix) ? " (a verified App Link of " : " (a link scheme of ")
                + sPkg + ") = " + opened);
        return opened;
    }

    /** Return prefix for a sign-in URL's redirect_uri under either rule: a verified http(s) host
     *  that resolves to our package, or a link scheme of our own package. Null otherwise. */
    static String signInReturnPrefix(String url, Map<String, Integer> states,
            String pkg, PackageManager pm) {
        String redirect = redirectUriOf(url);
        if (redirect == null) return null;
        if (!isWebScheme(redirect)) {
            // With pm null the scheme cannot be resolved to our package, so a scheme return gives
            // null.
            return schemeReturnPrefix(url, redirect,
                    pm != null && HostUrlIntake.resolveOwn(
                            HostUrlIntake.browserIntentFor(lowerScheme(redirect)), pkg, pm) != null);
        }
        String prefix = returnPrefix(redirect);
        if (prefix == null) return null;
        String host;
        try {
            host = new URI(redirect).getHost();
        } catch (Throwable t) {
            return null;
        }
        if (!hostVerified(host, states)) return null;
        // With pm null this check is skipped, and a verified host alone is enough.
        if (pm != null && HostUrlIntake.resolveOwn(
                HostUrlIntake.browserIntentFor(lowerScheme(redirect)),
                pkg, pm) == null) {
            // the return URL must resolve to our own package
            return null;
        }
        return prefix;
    }
}
