/*
 * Manages URL schemes and incoming URLs for an Android app packaged as a macOS bundle. At
 * registration, the BROWSABLE schemes from the manifest are filtered to valid and non-reserved
 * ones, narrowed by a LaunchServices handler probe, and written into the bundle's Info.plist with
 * plutil. The bundle is then re-registered, and the claimed set is kept in volatile statics. At
 * reception, bootTakeRoot must run first: it records the package, the PackageManager and the
 * handoff directory, and returns the first URL as the cold-start root. Later URLs go through
 * postDrain to the owner thread, where each is pinned to an exported activity of this package and
 * delivered.
 */
package com.calvebex.loader;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Host-side URL/deep-link intake. The bundle claims its manifest's BROWSABLE
 * schemes as native CFBundleURLSchemes in its Info.plist, and URLs macOS
 * routes to the bundle (or that a second launch hands over) are re-resolved
 * to an exported activity of this app before delivery.
 */
public final class HostUrlIntake {

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "Mac.apk.URL";
    /** Kill switch; CALVEBEX_URL_SCHEMES=0 disables. */
    static final boolean ON = !"0".equals(System.getenv("CALVEBEX_URL_SCHEMES"));

    // Referrer recorded on every delivered URL intent.
    static final String SENDER = "com.calvebex.host";
    // Which Info.plist key the claimed scheme list is stored under.
    static final String MARKER_KEY = "CalvebexUrlSchemes";

    // Schemes owned by the host itself; never claimed.
    static final Set<String> HOST_OWNED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "http", "https", "geo", "mailto", "tel", "file", "content", "data",
            "javascript", "about", "blob", "intent", "android-app", "chrome",
            "ftp", "sms", "smsto", "mms", "mmsto", "ws", "wss")));
    // Schemes reserved by macOS; never claimed. The prefix checks in
    // osReserved() additionally cover x-apple-* and itms*.
    static final Set<String> OS_RESERVED = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "smb", "afp", "nfs", "cifs", "vnc", "ssh", "sftp", "ftps", "ftpes",
            "rtsp", "rtsps", "rtmp", "rtmps", "rtp", "udp", "mmsh",
            "otpauth", "otpauth-migration",
            "itpc", "pcast", "podcast", "podcasts", "feed", "webcal",
            "facetime", "facetime-audio", "message", "news", "nntp",
            "macappstore")));
    /**
     * Absolute path of the LaunchServices registration tool; registerAsync passes it to
     * registerNow, which runs it with -f on the bundle after a plist change.
     */
    static final String LSREGISTER = "/System/Library/Frameworks/CoreServices.framework/Versions/A/Frameworks/LaunchServices.framework/Versions/A/Support/lsregister";

    /**
     * Callers pass a lowercased scheme, so the set lookup and the prefix tests are effectively
     * case-insensitive; e.g. "ITMS-Apps" lowercased to "itms-apps" is reserved.
     */
    static boolean osReserved(String scheme) {
        return OS_RESERVED.contains(scheme)
                || scheme.startsWith("x-apple-")
                || scheme.startsWith("itms");
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private HostUrlIntake() {}

    /** Whether s is a syntactically valid URI scheme of at most 64 characters
        (a letter followed by letters, digits, '+', '-' or '.'). */
    static boolean validScheme(String s) {
        // For example, "my-app+1.x" passes, while "1app", "my app" and a 65-character string are
        // rejected.
        if (s == null || s.isEmpty() || s.length() > 64) return false;
        char c0 = s.charAt(0);
        if (!((c0 >= 'a' && c0 <= 'z') || (c0 >= 'A' && c0 <= 'Z'))) return false;
        // Starts at index 1 because the first character was already checked to be a letter.
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.';
            if (!ok) return false;
        }
        return true;
    }
    /**
     * The claimable schemes from the manifest's BROWSABLE list: valid, not
     * host-owned or OS-reserved (checked lowercased), de-duplicated
     * case-insensitively, order preserved.
     */
    static List<String> hostSchemes(List<String> manifestBrowsable) {
        // Returns an empty list for null input rather than null, so callers can always add to and
        // iterate the result.
        List<String> out = new ArrayList<>();
        Set<String> taken = new HashSet<>();
        if (manifestBrowsable == null) return out;
        for (String s0 : manifestBrowsable) {
            if (!validScheme(s0)) continue;
            // Locale.ROOT keeps lowercasing independent of the user's locale when matching the
            // ASCII scheme sets.
            String lc = s0.toLowerCase(Locale.ROOT);
            if (HOST_OWNED.contains(lc) || osReserved(lc)) continue;
            // Set.add returns false for a repeat, so a later spelling of an already accepted
            // scheme is dropped. For ["MyApp", "myapp", "https", "x-apple-foo"] the result is
            // ["MyApp"].
            if (!taken.add(lc)) continue;
            out.add(s0);   // keep the author's spelling
        }
        return out;
    }

    // === intent: URL handoff ===
    // When enabled and at least one scheme is claimed, the bundle also
    // claims "intent"; received intent: URLs are parsed, restricted to this
    // package and re-resolved like any other URL.
    static final boolean INTENT_HANDOFF =
            ON && !"0".equals(System.getenv("CALVEBEX_URL_INTENT_HANDOFF"));
    static final String INTENT_SCHEME = "intent";
    // Removed from parsed intent: URLs before delivery.
    static final String EXTRA_BROWSER_FALLBACK_URL = "browser_fallback_url";
    // Flags an intent: URL may carry; all others are stripped.
    static final int ALLOWED_INTENT_FLAGS = 0x3c083810;
    /** The scheme list plus "intent" iff enabled and the list is non-empty. */
    static List<String> withIntentHandoff(List<String> hostSchemes,
                                          boolean enabled) {
        // Always a fresh copy, so adding "intent" never modifies the caller's list.
        List<String> out =
                new ArrayList<>(hostSchemes == null ? Collections.emptyList() : hostSchemes);
        // "intent" is claimed only alongside a real app scheme, so an app with no BROWSABLE
        // schemes never takes the intent: scheme.
        if (enabled && !out.isEmpty()) out.add(INTENT_SCHEME);
        return out;
    }
    /** URI-scheme match only; Intent.parseUri below is the parsing authority. */
    static boolean isIntentUri(String url) {
        return url != null && url.regionMatches(true, 0, INTENT_SCHEME + ':', 0, 7);
    }
    /**
     * The Intent for a URL received by this bundle, or null to drop.
     * intent: URLs are parsed by Android's own parser; one naming another
     * package is dropped, its flags are narrowed to ALLOWED_INTENT_FLAGS and
     * component and selector are cleared. Everything else becomes a
     * BROWSABLE VIEW intent.
     */
    static Intent hostIntentFor(String url, String ownPackage,
                                boolean intentHandoff) {
        // When handoff is disabled, intent: URLs fall through to the plain VIEW path like any
        // other URL.
        if (intentHandoff && isIntentUri(url)) {
            Intent in;
            try {
                // The prefix is rewritten in lowercase so any spelling parses.
                in = Intent.parseUri(INTENT_SCHEME + url.substring(INTENT_SCHEME.length()),
                        Intent.URI_INTENT_SCHEME);
            } catch (Throwable t) { return null; }
            // The fallback URL extra is removed before the package check, so no returned intent
            // carries it.
            in.removeExtra(EXTRA_BROWSER_FALLBACK_URL);
            String pkg = in.getPackage();
            // An intent: URL that names no package is accepted; only one naming a different
            // package is dropped.
            if (pkg != null && !pkg.equals(ownPackage)) {
                return null;
            }
            // The bitwise AND keeps only the flags in the allowed mask. NEW_TASK is added
            // afterwards, so it is present whatever the mask permits.
            in.setFlags(in.getFlags() & ALLOWED_INTENT_FLAGS);
            in.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector means the target is always chosen later by
            // resolveOwn, never by whatever the URL named.
            in.setComponent(null);
            in.setSelector(null);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return in;
        }
        // Every non-intent: URL, and intent: URLs when handoff is off, become a plain BROWSABLE
        // VIEW intent.
        return browserIntentFor(url);
    }
    /** The package named by an intent: URL, or null. */
    static String intentUriPackage(String url) {
        if (!isIntentUri(url)) return null;
        try {
            // Uses the same prefix rewrite as hostIntentFor, so both methods read the same package
            // from the same URL.
            return Intent.parseUri(INTENT_SCHEME + url.substring(INTENT_SCHEME.length()),
                    Intent.URI_INTENT_SCHEME).getPackage();
        } catch (Throwable t) { return null; }
    }

    /** The bundle .app dir for an {bundle}/Contents/android root, or null
        off-bundle. */
    static File bundleOf(String androidRoot) {
        // A null root means off-bundle. Missing parents are handled without throwing.
        if (androidRoot == null) return null;
        File android = new File(androidRoot);
        // Walks up two levels. For "/Apps/Foo.app/Contents/android" this yields "/Apps/Foo.app";
        // any other layout returns null.
        File contents = android.getParentFile();
        File app = contents != null ? contents.getParentFile() : null;
        if ("android".equals(android.getName())
                && contents != null && "Contents".equals(contents.getName())
                && app != null && app.getName().endsWith(".app")) {
            return app;
        }
        return null;
    }

    // === Info.plist sync ===
    // Only a plist carrying CalvebexPackage equal to this package is modified.
    enum Sync { UNCHANGED, WRITTEN, REMOVED, SKIPPED, FAILED }

    /** Bundle paths LaunchServices reports as handlers of a scheme, or null
        when the query is unavailable. */
    interface HandlerProbe { List<String> handlersOf(String scheme); }

    /**
     * Writes (or removes) CFBundleURLTypes and the scheme marker in the
     * bundle's Info.plist, then re-registers the bundle with lsregister when
     * given. SKIPPED when the plist is missing or not branded with ownPackage.
     */
    static Sync syncBundleSchemes(File bundle, String ownPackage, List<String> schemes,
                                  String lsregister) {
        // The plist path is fixed relative to the bundle root that bundleOf returns.
        File plist = new File(bundle, "Contents/Info.plist");
        if (!plist.isFile()) {
            return Sync.SKIPPED;
        }
        // The CalvebexPackage value must equal ownPackage exactly, so a plist belonging to another
        // calvebex bundle is never edited.
        String owner = plutilRead(plist, "CalvebexPackage");
        if (owner == null || !owner.equals(ownPackage)) {
            return Sync.SKIPPED;
        }
        // Validated schemes contain no spaces, so the space-joined marker maps back to exactly one
        // ordered list; a reordered list therefore counts as a change.
        String joined = String.join(" ", schemes);
        String marker = plutilRead(plist, MARKER_KEY);
        // An empty list with no marker means nothing was ever claimed, so nothing is removed and
        // lsregister is not run.
        if (schemes.isEmpty()) {
            if (marker == null) {
                return Sync.UNCHANGED;
            }
            // Non-short-circuit: both keys are removed even if one fails.
            boolean ok = (run("/usr/bin/plutil", "-remove", "CFBundleURLTypes", plist.getPath()) == 0)
                    & (run("/usr/bin/plutil", "-remove", MARKER_KEY, plist.getPath()) == 0);
            // Re-registration is skipped when either removal failed, and the result is FAILED.
            if (ok && lsregister != null) {
                run(lsregister, "-f", bundle.getPath());
            }
            return ok ? Sync.REMOVED : Sync.FAILED;
        }
        // Matching the marker alone is not enough; the first URL type must also exist, so a plist
        // whose URL types were lost is rewritten even if the marker still matches.
        if (joined.equals(marker) && plutilRead(plist, "CFBundleURLTypes.0.CFBundleURLName") != null) {
            return Sync.UNCHANGED;
        }
        // URL types are written before the marker. If the marker write fails, the old marker no
        // longer matches on the next run, which forces a rewrite.
        if (run("/usr/bin/plutil", "-replace", "CFBundleURLTypes", "-json",
                urlTypesJson(ownPackage, schemes), plist.getPath()) != 0) {
            return Sync.FAILED;
        }
        if (run("/usr/bin/plutil", "-replace", MARKER_KEY, "-string", joined, plist.getPath()) != 0) {
            return Sync.FAILED;
        }
        // lsregister's exit code is ignored; once the plist writes succeed the result is WRITTEN.
        if (lsregister != null) {
            run(lsregister, "-f", bundle.getPath());
        }
        return Sync.WRITTEN;
    }

    /** The CFBundleURLTypes array as JSON for plutil. */
    static String urlTypesJson(String name, List<String> schemes) {
        // For name "com.x" and schemes ["foo","bar"] this produces
        // [{"CFBundleURLName":"com.x","CFBundleTypeRole":"Viewer","CFBundleURLSchemes":["foo","bar"]}].
        // An empty list yields an empty schemes array.
        StringBuilder sb = new StringBuilder("[{\"CFBundleURLName\":\"").append(jsonEsc(name))
                .append("\",\"CFBundleTypeRole\":\"Viewer\",\"CFBundleURLSchemes\":[");
        for (int i = 0; i < schemes.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('"').append(jsonEsc(schemes.get(i))).append('"');
        }
        return sb.append("]}]").toString();
    }

    /**
     * Escapes only what JSON string syntax requires here: quote, backslash and control characters.
     */
    private static String jsonEsc(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < ' ') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A raw plist value via plutil, or null if absent or on any failure. */
    private static String plutilRead(File plist, String key) {
        try {
            // The raw format prints the bare value. A missing key gives a non-zero exit, which
            // this method reports as null.
            Process p = new ProcessBuilder("/usr/bin/plutil", "-extract", key, "raw", "-o", "-", plist.getPath())
                    .redirectErrorStream(false).start();
            // Stdout is read to the end before waiting, so a large value cannot fill the pipe and
            // stall the child.
            byte[] out = p.getInputStream().readAllBytes();
            // After a 10-second timeout the child is killed and the read counts as a failure.
            if (!p.waitFor(10L, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            if (p.exitValue() != 0) {
                return null;
            }
            // trim drops the trailing newline plutil prints, so the value can be compared
            // directly, for example with ownPackage or the joined marker.
            return new String(out, StandardCharsets.UTF_8).trim();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Runs a command, discarding its output; its exit code, or -1. */
    private static int run(String... cmd) {
        try {
            // Stderr is merged into stdout and drained, so neither stream can fill and block the
            // child.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (!p.waitFor(30L, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return -1;
            }
            // Zero means success to every caller. A timeout, a launch failure or an interruption
            // yields -1.
            return p.exitValue();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** Production probe: NativeCocoa.urlSchemeHandlers; any failure reads
        as unavailable (null). */
    static final HandlerProbe HOST_PROBE = scheme -> {
        // A null result and a thrown exception both map to null, which claimable treats as unknown
        // and redirectSchemesToTake treats as skip.
        try {
            String[] r = NativeCocoa.urlSchemeHandlers(scheme);
            return r == null ? null : Arrays.asList(r);
        } catch (Throwable t) { return null; }
    };

    /** Whether a bundle carries the CalvebexPackage marker in its Info.plist. */
    private static boolean isCalveBexBundle(String bundlePath) {
        // Only the key's presence is checked, not its value, so any calvebex bundle counts,
        // including other packages.
        return plutilRead(new File(bundlePath, "Contents/Info.plist"),
                "CalvebexPackage") != null;
    }
    /** The first handler among `owners` that is not a calvebex bundle, or null.
        Marker answers are cached in markerCache by path. */
    static String foreignOwner(String scheme, List<String> owners,
                               Map<String, Boolean> markerCache) {
        // Returns at the first foreign handler, so later paths are not probed; null or empty paths
        // are ignored.
        for (String p : owners) {
            if (p == null || p.isEmpty()) continue;
            // Each path's Info.plist is read at most once per cache, since a plutil run per
            // handler per scheme would repeat work.
            Boolean mine = markerCache.get(p);
            if (mine == null) { mine = isCalveBexBundle(p); markerCache.put(p, mine); }
            // A handler whose plist is missing or unreadable also reads as not a calvebex bundle, so
            // it counts as foreign.
            if (!mine) return p;   // an app that is not a calvebex bundle
        }
        return null;
    }

    /** Outcome of filtering a requested scheme list by foreign ownership.
        `unknown` means a probe returned null; the caller must claim nothing. */
    static final class Claim {
        /**
         * Schemes with no foreign handler, in request order.
         */
        final List<String> schemes = new ArrayList<>();
        /** scheme -> the foreign handler bundle (diagnostics). */
        final Map<String, String> yielded = new LinkedHashMap<>();
        /**
         * When set, schemes and yielded hold only the schemes probed before the failure and must
         * not be used as a claim.
         */
        boolean unknown;
    }

    /** Filter `schemes` to the subset this bundle may claim. A null probe or
        a null probe answer stops early with `unknown` set. */
    static Claim claimable(List<String> schemes, HandlerProbe probe) {
        // A null probe makes every scheme unknown at the first step, so nothing is claimable.
        Claim out = new Claim();
        // Marker reads are shared across schemes.
        Map<String, Boolean> markerCache = new HashMap<>();
        // A scheme that no app handles yet gets an empty list and is claimable.
        for (String s : schemes) {
            List<String> h = probe == null ? null : probe.handlersOf(s);
            // The first failed query ends the scan; partial results are not trusted.
            if (h == null) { out.unknown = true; return out; }
            String owner = foreignOwner(s, h, markerCache);
            if (owner != null) out.yielded.put(s, owner);
            else out.schemes.add(s);
        }
        return out;
    }

    /**
     * The registration step: narrow the manifest's schemes by the probe,
     * then sync the bundle's plist. When the probe is unavailable nothing is
     * synced and SKIPPED is returned.
     */
    static Sync registerNow(File bundle, String ownPackage,
                            Manifest source, String lsregister,
                            HandlerProbe probe) {
        // The kill switch, a missing bundle or a missing manifest return SKIPPED before any plutil
        // run.
        if (!ON || bundle == null || source == null) return Sync.SKIPPED;
        // The intent scheme is appended before the probe, so "intent" is also yielded when another
        // app handles it.
        List<String> claimed = withIntentHandoff(hostSchemes(
                CalveBexPackageManager.calvebexBrowsableSchemes(source)), INTENT_HANDOFF);
        // An empty list skips the probe and goes straight to sync, which removes any earlier claim
        // from the plist.
        if (!claimed.isEmpty()) {
            Claim claim = claimable(claimed, probe);
            if (claim.unknown) {
                NativeLog.w(TAG, "[URL] LaunchServices handler query unavailable"
                        + " -- claiming nothing this launch");
                return Sync.SKIPPED;
            }
            for (Map.Entry<String, String> e : claim.yielded.entrySet()) {
                NativeLog.i(TAG, "[URL] not claiming " + e.getKey()
                        + ": owned by " + new File(e.getValue()).getName());
            }
            // Yielded schemes are dropped; only the remaining subset is written.
            claimed = claim.schemes;
        }
        // After filtering, claimed may be empty, for example when every scheme is foreign-owned;
        // the sync then removes the plist entries.
        Sync r = syncBundleSchemes(bundle, ownPackage, claimed, lsregister);
        // The claim is in place only when freshly written or already current.
        if (r == Sync.WRITTEN || r == Sync.UNCHANGED) {
            // REMOVED, SKIPPED and FAILED leave the statics as they were, so claimRedirectSchemes
            // acts only on a claim actually in the plist.
            sBundle = bundle;
            sClaimed = Collections.unmodifiableList(
                    new ArrayList<>(claimed));
        }
        return r;
    }

    // === Redirect opener ===
    // When this app opens an http(s) link, it takes the default handler role
    // for claimed schemes that other calvebex bundles also handle, so a
    // redirect returns to its opener. Kill switch CALVEBEX_URL_REDIRECT_OPENER=0.
    static final boolean REDIRECT_OPENER =
            ON && !"0".equals(System.getenv("CALVEBEX_URL_REDIRECT_OPENER"));
    /** The bundle and schemes of this boot's successful sync. */
    private static volatile File sBundle;
    /**
     * Starts empty rather than null, so readers can call isEmpty without a null check.
     */
    private static volatile List<String> sClaimed = Collections.emptyList();

    /** Which of our claimed schemes this bundle should take as the default
        handler: those whose handlers are all calvebex bundles and include one
        other than this bundle. Schemes whose probe fails are skipped. */
    static List<String> redirectSchemesToTake(List<String> ourSchemes, String bundlePath,
            HandlerProbe probe, Map<String, Boolean> markerCache) {
        // Missing inputs give an empty plan rather than null.
        List<String> take = new ArrayList<>();
        if (ourSchemes == null || bundlePath == null || probe == null) return take;
        // The own path is normalized the same way as each handler path, so "/A/./Foo.app" and
        // "/A/Foo.app" compare equal.
        String own = new File(bundlePath).getAbsoluteFile()
                .toPath().normalize().toString();
        // Seeding the cache marks this bundle as calvebex without reading its plist, so it never
        // counts as a foreign owner.
        markerCache.put(own, Boolean.TRUE);
        for (String scheme : ourSchemes) {
            List<String> handlers = probe.handlersOf(scheme);
            // A failed query skips only this scheme; unlike claimable, the remaining schemes are
            // still checked.
            if (handlers == null) continue;                 // failure: leave unclaimed
            List<String> norm = new ArrayList<>();
            // Handler paths are normalized before both the ownership check and the self
            // comparison.
            for (String h : handlers) {
                if (h == null || h.isEmpty()) continue;
                norm.add(new File(h).getAbsoluteFile()
                        .toPath().normalize().toString());
            }
            // Any non-calvebex handler means the scheme is left alone, even if other calvebex bundles
            // also handle it.
            if (foreignOwner(scheme, norm, markerCache) != null) continue;
            // The scheme is taken only when some handler other than this bundle exists. For
            // [/Apps/A.app, /Apps/B.app] with own /Apps/A.app and B a calvebex bundle, it is taken;
            // for [/Apps/A.app] alone, it is not.
            for (String p : norm) {
                if (!p.equals(own)) {
                    take.add(scheme);
                    break;
                }
            }
        }
        return take;
    }

    /**
     * Opt-in: only the exact value "1" enables it; unset or any other value leaves it off.
     */
    static final boolean CLAIM_ON_REFUSAL =
            "1".equals(System.getenv("CALVEBEX_URL_REDIRECT_CLAIM_ON_REFUSAL"));
    /**
     * Handoff files live in this directory, relative to the android root.
     */
    static final String HANDOFF_DIR = ".calvebex/host-urls";
    static final String HANDOFF_SUFFIX = ".url";

    /** Whether a launch may claim: never when a later privileged launch
        exists and claiming on refusal is off; always with the foreground
        token; otherwise only within windowMs of the privileged launch. */
    static boolean shouldClaim(boolean sawAppForegroundToken, long privilegedLaunchAtMs,
            long claimEventElapsedMs, long windowMs,
            boolean claimOnRefusal, boolean laterPrivilegedLaunch) {
        // The refusal check comes first, so a later privileged launch blocks claiming even when
        // the foreground token was seen.
        if (laterPrivilegedLaunch && !claimOnRefusal) return false;
        if (sawAppForegroundToken) return true;
        // Zero means no privileged launch was recorded, so there is nothing to measure the window
        // from.
        if (privilegedLaunchAtMs == 0L) return false;
        // Both times are on one clock. With privilegedLaunchAtMs=1000, claimEventElapsedMs=1500
        // and windowMs=1000, the gap of 500 is within the window; a gap exactly equal to windowMs
        // also passes.
        return claimEventElapsedMs - privilegedLaunchAtMs <= windowMs;
    }

    /** The schemes to take, or none when the redirect opener is off. */
    static List<String> redirectPlan(List<String> ourSchemes, String bundlePath, HandlerProbe probe) {
        // Returns a new list so a caller may modify it.
        if (!REDIRECT_OPENER) {
            return new ArrayList<>();
        }
        // Uses a fresh marker cache per call, so plist reads are shared only within one plan.
        return redirectSchemesToTake(ourSchemes, bundlePath, probe, new HashMap<>());
    }

    /** The schemes claimed by this boot's sync; empty until one succeeds. */
    static List<String> claimedSchemes() { return sClaimed; }

    /**
     * Called when this app opens an http(s) URL: on a daemon thread, make
     * this bundle the default handler for the schemes redirectPlan selects.
     */
    public static void claimRedirectSchemes(String purl) {
        // Kill switch and null input return quietly without starting a thread.
        if (!REDIRECT_OPENER) return;
        if (purl == null) return;
        String lc = purl.toLowerCase(Locale.ROOT);
        // Only http and https URLs trigger a claim; the prefix test is case-insensitive through
        // the lowercased copy.
        if (!lc.startsWith("https://") && !lc.startsWith("http://")) return;
        // The two volatile fields are copied to locals, so the worker thread uses one consistent
        // snapshot even if a later sync replaces them.
        File bundle = sBundle;
        List<String> claimed = sClaimed;
        if (bundle == null || claimed.isEmpty()) return;
        // Probing and changing default handlers are done off the caller's thread; any failure is
        // caught and logged, not thrown.
        Thread t = new Thread(() -> {
            try {
                List<String> plan = redirectPlan(claimed, bundle.getPath(), HOST_PROBE);
                NativeLog.i(TAG, "[URL] redirect routing: " + bundle.getName()
                        + " claims " + claimed + ", takes " + plan);
                for (String s : plan) {
                    // rc==1 logs the change, a negative rc logs a warning, and any other value
                    // logs nothing.
                    int rc = NativeCocoa.setUrlSchemeDefault(bundle.getPath(), s);
                    if (rc == 1) {
                        NativeLog.i(TAG, "[URL] redirect scheme " + s + " -> "
                                + bundle.getName() + " (this app opened the browser;"
                                + " a shared scheme's redirect returns to its opener)");
                    } else if (rc < 0) {
                        NativeLog.w(TAG, "[URL] redirect scheme " + s
                                + ": default handler not changed");
                    }
                }
            } catch (Throwable e) {
                NativeLog.w(TAG, "[URL] redirect routing failed: " + e);
            }
        }, "calvebex-url-opener");
        // A daemon thread does not keep the process alive if it is still running at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sync the running bundle's plist to the source manifest on a daemon
     * worker thread (it spawns plutil and lsregister).
     */
    static void registerAsync(String ownPackage, Manifest source) {
        // Checked on the caller's thread so a disabled or manifest-less app starts no thread.
        if (!ON || source == null) return;
        // Outside a .app bundle layout there is no plist to edit, so registration stops here.
        File bundle = bundleOf(SharedStorage.androidRoot());
        if (bundle == null) return;   // off-bundle: nothing to brand
        // registerNow spawns plutil and lsregister with timeouts of up to 10 and 30 seconds each,
        // hence the worker thread.
        Thread t = new Thread(() -> {
            try {
                Sync r = registerNow(bundle, ownPackage, source, LSREGISTER, HOST_PROBE);
                // The logged list is recomputed from the manifest before probe narrowing, so it
                // can include schemes that were yielded.
                NativeLog.i(TAG, "[URL] schemes "
                        + withIntentHandoff(hostSchemes(CalveBexPackageManager.calvebexBrowsableSchemes(source)), INTENT_HANDOFF)
                        + " -> " + bundle.getName() + ": " + r);
            } catch (Throwable e) {
                NativeLog.w(TAG, "[URL] scheme registration failed: " + e);
            }
        }, "calvebex-url-schemes");
        t.setDaemon(true);
        t.start();
    }

    // =====================================================================
    // RECEPTION (host side): takeHostUrls -> resolve-back -> deliver
    // =====================================================================

    private static volatile String sOwnPkg;
    /**
     * Set by bootTakeRoot and read by takeResolved for every resolution.
     */
    private static volatile PackageManager sPm;
    /**
     * Gates postDrain: it stays false until bootTakeRoot has stored the package and the
     * PackageManager.
     */
    private static volatile boolean sBooted;

    /** The BROWSABLE VIEW Intent for a URL, without a component. */
    static Intent browserIntentFor(String url) {
        // Uri.parse does not validate, so a malformed URL still produces an intent; whether it
        // goes anywhere is decided by resolveOwn.
        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        in.addCategory(Intent.CATEGORY_BROWSABLE);
        in.setComponent(null);
        in.setSelector(null);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return in;
    }

    /**
     * The Intent pinned to the first exported activity of ownPackage that
     * queryIntentActivities finds for it, or null.
     */
    static Intent resolveOwn(Intent in, String ownPackage, PackageManager pm) {
        // Any missing input means no delivery; callers log the URL as dropped.
        if (in == null || ownPackage == null || pm == null) {
            return null;
        }
        List<ResolveInfo> hits;
        try {
            // MATCH_DEFAULT_ONLY restricts hits to activities that match in the default, implicit
            // way; a throwing query counts as no match.
            hits = pm.queryIntentActivities(in, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Throwable t) {
            return null;
        }
        if (hits == null) {
            return null;
        }
        // Takes the first acceptable hit in query order. Activities of other packages and
        // non-exported ones are skipped.
        for (ResolveInfo ri : hits) {
            if (ri == null || ri.activityInfo == null) {
                continue;
            }
            if (ownPackage.equals(ri.activityInfo.packageName) && ri.activityInfo.exported) {
                // The caller's intent is copied, not changed, before it is pinned to the chosen
                // activity.
                Intent out = new Intent(in);
                out.setComponent(new ComponentName(ownPackage, ri.activityInfo.name));
                return out;
            }
        }
        return null;
    }

    /** Log-safe form: query and fragment are replaced by their length. */
    static String redact(String url) {
        // Returns the literal text "null", so log concatenation never throws.
        if (url == null) {
            return "null";
        }
        int q = url.indexOf('?');
        int h = url.indexOf('#');
        // Cuts at whichever of '?' or '#' comes first; with neither, cut is -1 and the URL is
        // returned whole.
        int cut = q < 0 ? h : (h < 0 ? q : Math.min(q, h));
        return cut < 0 ? url : url.substring(0, cut) + " (+" + (url.length() - cut) + " bytes)";
    }

    // URLs handed over by a second launch of this bundle, one file each.
    static final long HANDOFF_TTL_MS = IntentInbox.TTL_MS;
    /**
     * A 64 KiB cap; larger files are deleted without being read.
     */
    private static final int HANDOFF_MAX_BYTES = 64 * 1024;
    /**
     * Set once in bootTakeRoot; null off-bundle, in which case takeHandedOver returns nothing.
     */
    private static volatile File sHandoffDir;

    /** The handoff directory under the android root, or null off-bundle. */
    static File handoffDirFor(String androidRoot) {
        // Returns a directory only inside a bundle layout; it is not created here.
        return bundleOf(androidRoot) == null ? null : new File(androidRoot, HANDOFF_DIR);
    }

    /**
     * Take (read+delete) every `.url` handoff in `dir`, in name order. The
     * name prefix up to '-' is the epoch in ms; stale, oversized, unreadable
     * or empty files are deleted and logged.
     */
    static List<String> takeHandedOver(File dir, long nowMs, long ttlMs) {
        // A null directory gives an empty list, for example when bootTakeRoot ran off-bundle.
        List<String> out = new ArrayList<>();
        if (dir == null) return out;
        // Hidden files are excluded even when they end in .url.
        File[] names = dir.listFiles(
                (d, n) -> n.endsWith(HANDOFF_SUFFIX) && !n.startsWith("."));
        if (names == null || names.length == 0) return out;
        // listFiles returns null for a missing or unreadable directory, which is handled just
        // above.
        Arrays.sort(names);   // name-led by epoch (listFiles order is arbitrary)
        for (File f : names) {
            String url = null;
            String discard = null;
            try {
                // A name with no '-' makes indexOf return -1, so substring throws and the file is
                // discarded as unreadable.
                long epochMs = Long.parseLong(
                        f.getName().substring(0, f.getName().indexOf('-')));
                // Size is checked before age, so an oversized file is reported as too large even
                // when it is also stale.
                if (f.length() > HANDOFF_MAX_BYTES) discard = "too large";
                else if (nowMs - epochMs > ttlMs) {
                    discard = "stale (" + (nowMs - epochMs) + " ms old)";
                } else {
                    url = new String(Files.readAllBytes(f.toPath()),
                            StandardCharsets.UTF_8).trim();
                }
            } catch (Throwable t) {
                discard = "unreadable: " + t;
            }
            // Every matched file is deleted whatever happened, so a bad file is not retried on the
            // next drain. With now=10000, epoch=4000 and ttl=5000 the file is 6000 ms old and is
            // removed as stale.
            try { Files.deleteIfExists(f.toPath()); } catch (Throwable ignored) { }
            // A file containing only whitespace trims to empty and is discarded like an unread
            // one.
            if (url == null || url.isEmpty()) {
                NativeLog.w(TAG, "[URL] discarded handed-over "
                        + f.getName() + ": " + (discard != null ? discard : "empty"));
                continue;
            }
            NativeLog.i(TAG, "[URL] handed over by a second launch"
                    + " of this bundle: " + redact(url));
            out.add(url);
        }
        return out;
    }

    /**
     * Native queued URLs plus handed-over files, each resolved to an exported
     * activity of this app; unresolvable URLs are logged and dropped.
     */
    private static List<Intent> takeResolved() {
        // Native queued URLs come first, then handed-over files in name order; delivery keeps this
        // order.
        List<Intent> out = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        try {
            // Each call takes the native queue, so a URL is returned by only one drain.
            String[] queued = NativeCocoa.takeHostUrls();
            if (queued != null) {
                urls.addAll(Arrays.asList(queued));
            }
        } catch (Throwable t) {
            // native side unavailable: only handed-over files remain
        }
        // Handed-over files are still read when the native side failed.
        urls.addAll(takeHandedOver(sHandoffDir, System.currentTimeMillis(), HANDOFF_TTL_MS));
        for (String url : urls) {
            if (url == null || url.isEmpty()) {
                continue;
            }
            // sOwnPkg and sPm are the values stored by bootTakeRoot; before boot they are null and
            // resolveOwn drops every URL.
            Intent synth = hostIntentFor(url, sOwnPkg, INTENT_HANDOFF);
            Intent resolved = resolveOwn(synth, sOwnPkg, sPm);
            if (resolved == null) {
                // Re-parses only to choose the log message; the drop has already been decided.
                String want = INTENT_HANDOFF ? intentUriPackage(url) : null;
                if (want != null && !want.equals(sOwnPkg)) {
                    NativeLog.w(TAG, "[URL] recv " + redact(url)
                            + ": intent: URI names package " + want
                            + ", not " + sOwnPkg + " -- dropped");
                } else {
                    NativeLog.w(TAG, "[URL] recv " + redact(url)
                            + ": no exported BROWSABLE activity of " + sOwnPkg + " matches -- dropped");
                }
                continue;
            }
            // Extras are read with the app's class loader, not the loader of this class.
            resolved.setExtrasClassLoader(ActivityHost.calvebexAppClassLoader());
            out.add(resolved);
        }
        return out;
    }

    /** Boot path: take once, return the first Intent as the ROOT to launch
        (or null) and post the rest to the owner thread. */
    static Intent bootTakeRoot(String ownPkg, PackageManager pm) {
        // With the kill switch on, sBooted stays false, so later drains are also no-ops.
        if (!ON) {
            return null;
        }
        // These fields must be set before takeResolved, which reads all three.
        sOwnPkg = ownPkg;
        sPm = pm;
        sHandoffDir = handoffDirFor(SharedStorage.androidRoot());
        // Set before taking, so a URL arriving during the boot take triggers a live drain instead
        // of waiting.
        sBooted = true;   // anything arriving after this goes to the live drain
        List<Intent> taken = takeResolved();
        if (taken.isEmpty()) {
            return null;
        }
        // Every resolved intent carries a component from resolveOwn, so the log line below can
        // call getComponent safely.
        Intent root = taken.remove(0);
        // The root gets the same referrer as URLs delivered later through deliverNow.
        ActivityHost.calvebexNoteReferrer(root, SENDER);
        NativeLog.i(TAG, "[URL] recv " + redact(root.getDataString())
                + " -> " + root.getComponent().getClassName() + " ROOT (cold)");
        // Each extra URL becomes its own posted task, in the order taken.
        for (Intent rest : taken) {
            ActivityHost.calvebexPostOnOwner(() -> deliverNow(rest));
        }
        return root;
    }

    // --- LIVE path ---

    /** Entry point for a newly arrived host URL. */
    public static void calvebexOnHostUrl() {
        // Does not read URLs itself; the drain on the owner thread takes them.
        postDrain();
    }

    /** Post a drain to the owner thread; a no-op until bootTakeRoot ran. */
    static void postDrain() {
        // Calls before boot are ignored; URLs queued meanwhile are picked up by bootTakeRoot's own
        // take.
        if (!ON || !sBooted) {
            return;
        }
        try {
            // A failed post is logged, and its URLs stay queued until the next successful drain.
            ActivityHost.calvebexPostOnOwner(HostUrlIntake::drainNow);
        } catch (Throwable t) {
            NativeLog.w(TAG, "[URL] drain post failed: " + t);
        }
    }

    /** Owner-thread half: deliver everything taken since the last drain. */
    static void drainNow() {
        // Takes from both sources again, so one drain delivers every URL that arrived since the
        // previous one.
        for (Intent in : takeResolved()) {
            deliverNow(in);
        }
    }

    /** Note the referrer, log, then deliver; a throwing delivery is logged
        so the rest of a batch still gets delivered. */
    private static void deliverNow(Intent in) {
        // Every intent reaching here was pinned by resolveOwn, so getComponent below is never
        // null.
        ActivityHost.calvebexNoteReferrer(in, SENDER);
        NativeLog.i(TAG, "[URL] recv " + redact(in.getDataString())
                + " -> " + in.getComponent().getClassName());
        try {
            // The catch covers only delivery; a failure in noting the referrer or logging
            // propagates to the caller.
            ActivityHost.calvebexDeliverCrossApp(in, SENDER);
        } catch (Throwable t) {
            NativeLog.w(TAG, "[URL] delivery of " + in.getComponent()
                    + " threw: " + t);
        }
    }
}
