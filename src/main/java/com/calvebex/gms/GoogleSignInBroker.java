package com.calvebex.gms;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvebex.loader.NativeLog;
import com.calvebex.loader.PlayServices;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Google Sign-In broker: parses legacy GoogleSignInOptions configurations and
 * CredentialManager Google ID requests, picks eligible accounts, mints the
 * requested tokens through {@link TokenSource}, and serializes the results in
 * the wire shapes the app's own classes read.
 */
public final class GoogleSignInBroker {

    /* -------------------------------------------------------- wire constants */

    public static final String GMS_PACKAGE  = "com.google.android.gms";
    /** The action of the legacy sign-in intent. */
    public static final String ACTION_GOOGLE_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Our sign-in activity. */
    public static final String ACTIVITY_CLASS = "com.calvebex.gms.GoogleSignInActivity";
    /** Intent extra carrying the id of a pending credential request. */
    public static final String EXTRA_PENDING = "com.calvebex.gms.signin.PENDING";

    /** startActivityForResult request code of the Hub. */
    public static final int REQUEST_CODE_HUB = 0xA002;

    /** Intent extras of the Hub contract. */
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_SIGN_IN_ACCOUNT = "signInAccount";
    public static final String EXTRA_ERROR_CODE = "errorCode";

    /** GoogleSignInStatusCodes. */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NETWORK_ERROR = 7;
    public static final int STATUS_INTERNAL_ERROR = 8;
    public static final int STATUS_DEVELOPER_ERROR = 10;
    public static final int STATUS_HUB_CANCELLED = 13;
    public static final int STATUS_SIGN_IN_FAILED = 12500;

    /** The class the Hub result is built as, under the app's class loader. */
    public static final String SIGN_IN_ACCOUNT_CLASS =
            GMS_PACKAGE + ".auth.api.signin.SignInAccount";

    /* ----------------------------------------------- CredentialManager GIS */

    private static final String GOOGLE_ID_PREFIX = "com.google.android.libraries.identity.googleid.";
    public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            GOOGLE_ID_PREFIX + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
    public static final String TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL =
            GOOGLE_ID_PREFIX + "TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL";

    public static final String KEY_SUBTYPE =
            GOOGLE_ID_PREFIX + "BUNDLE_KEY_GOOGLE_ID_TOKEN_SUBTYPE";
    public static final String KEY_SERVER_CLIENT_ID =
            GOOGLE_ID_PREFIX + "BUNDLE_KEY_SERVER_CLIENT_ID";
    public static final String KEY_NONCE = GOOGLE_ID_PREFIX + "BUNDLE_KEY_NONCE";
    public static final String KEY_FILTER_BY_AUTHORIZED =
            GOOGLE_ID_PREFIX + "BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS";
    public static final String KEY_AUTO_SELECT =
            GOOGLE_ID_PREFIX + "BUNDLE_KEY_AUTO_SELECT_ENABLED";

    // SIWG (Sign-in-with-Google button): same credential type, widget-flavoured keys
    public static final String SIWG_SERVER_CLIENT_ID =
            GOOGLE_ID_PREFIX + "siwg.BUNDLE_KEY_SERVER_CLIENT_ID";
    public static final String SIWG_NONCE = GOOGLE_ID_PREFIX + "siwg.BUNDLE_KEY_NONCE";
    public static final String SIWG_HOSTED_DOMAIN =
            GOOGLE_ID_PREFIX + "siwg.BUNDLE_KEY_HOSTED_DOMAIN_FILTER";

    /** Result Bundle keys. */
    public static final String KEY_ID = GOOGLE_ID_PREFIX + "BUNDLE_KEY_ID";
    public static final String KEY_ID_TOKEN = GOOGLE_ID_PREFIX + "BUNDLE_KEY_ID_TOKEN";
    public static final String KEY_DISPLAY_NAME = GOOGLE_ID_PREFIX + "BUNDLE_KEY_DISPLAY_NAME";
    public static final String KEY_FAMILY_NAME = GOOGLE_ID_PREFIX + "BUNDLE_KEY_FAMILY_NAME";
    public static final String KEY_GIVEN_NAME = GOOGLE_ID_PREFIX + "BUNDLE_KEY_GIVEN_NAME";

    /* ------------------------------------------------------------ scopes    */

    public static final String SCOPE_EMAIL = "email";
    public static final String SCOPE_PROFILE = "profile";
    public static final String SCOPE_OPENID = "openid";

    /** Per-account data key prefixes. */
    private static final String AUTHORIZED_PREFIX = "signin.authorized.";
    private static final String GRANT_PREFIX = "signin.grant.";

    private GoogleSignInBroker() {}

    /**
     * Master gate. CALVEBEX_GMS_SIGNIN=0 opts out; otherwise the gate is Play
     * Services being available.
     */
    public static boolean enabled() {
        // Only the exact value "0" opts out. Any other value, or none, defers to Play Services.
        if ("0".equals(System.getenv("CALVEBEX_GMS_SIGNIN"))) return false;
        try {
            return PlayServices.availability() == 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** True iff {@code ai} is our sign-in activity declared under the GMS package. */
    public static boolean isInProcessActivity(ActivityInfo ai) {
        return ai != null
                && GMS_PACKAGE.equals(ai.packageName)
                && ACTIVITY_CLASS.equals(ai.name);
    }

    /* ---------------------------------------------------- request parsing   */

    /** Which API the request came through. */
    public enum Kind { LEGACY, GOOGLE_ID, SIWG }

    /** One parsed sign-in request. Plain data -- no Google types anywhere. */
    public static final class Request {
        public Kind kind;
        public String callerPkg;
        public String serverClientId;
        public boolean idToken;
        public boolean serverAuthCode;
        public boolean forceCodeForRefreshToken;
        /** Scope URIs ("email", "profile", ...). */
        public final List<String> scopes = new ArrayList<>();
        /** Account hint the app passed (Account#name), where it had one. */
        public String accountHint;
        public String hostedDomain;
        public String nonce;
        /** CredentialManager only: show only accounts authorized for this app. */
        public boolean filterByAuthorized;
        public boolean autoSelect;

        /**
         * Only LEGACY requests gate the email, profile and id fields on scopes. GOOGLE_ID and SIWG
         * always include them.
         */
        public boolean includeEmail() {
            // legacy: only when the app asked for the email scope
            return kind != Kind.LEGACY || scopes.contains(SCOPE_EMAIL);
        }
        public boolean includeProfile() { return kind != Kind.LEGACY || scopes.contains(SCOPE_PROFILE); }
        public boolean includeId()      { return kind != Kind.LEGACY || scopes.contains(SCOPE_OPENID); }

        @Override public String toString() {
            return kind + "{pkg=" + callerPkg + " clientId=" + serverClientId
                    + " idToken=" + idToken + " authCode=" + serverAuthCode
                    + " scopes=" + scopes
                    + (kind == Kind.LEGACY ? "" : " filterAuthorized=" + filterByAuthorized
                    + " autoSelect=" + autoSelect + " nonce=" + (nonce != null)) + "}";
        }
    }

    /** Parse the legacy sign-in configuration parcel (GoogleSignInOptions wire shape). */
    public static Request parseSignInConfiguration(Parcel in) {
        Request r = new Request();
        r.kind = Kind.LEGACY;
        // The parcel is rewound because the caller may hand it over positioned at the end of a
        // write.
        in.setDataPosition(0);
        Map<Integer, SafeParcel.Field> m = SafeParcel.readObject(in);
        r.callerPkg = SafeParcel.readString(in, m, 2);
        Map<Integer, SafeParcel.Field> opts = SafeParcel.readNestedObject(in, m, 5);
        if (opts != null) {
            for (Map<Integer, SafeParcel.Field> sv : SafeParcel.readTypedList(in, opts, 2)) {
                if (sv == null) continue;
                String uri = SafeParcel.readString(in, sv, 2);
                if (uri != null && !r.scopes.contains(uri)) r.scopes.add(uri);
            }
            SafeParcel.Field acct = opts.get(3);
            if (acct != null && acct.size > 0) {
                // The parcel position is saved and restored around the Account read so later
                // SafeParcel reads of this object start from the right place. If the Account does
                // not decode, the hint stays null.
                int save = in.dataPosition();
                in.setDataPosition(acct.start);
                try { r.accountHint = Account.CREATOR.createFromParcel(in).name; }
                catch (Throwable ignored) {}
                in.setDataPosition(save);
            }
            r.idToken = SafeParcel.readBoolean(in, opts, 4, false);
            r.serverAuthCode = SafeParcel.readBoolean(in, opts, 5, false);
            r.forceCodeForRefreshToken = SafeParcel.readBoolean(in, opts, 6, false);
            r.serverClientId = SafeParcel.readString(in, opts, 7);
            r.hostedDomain = SafeParcel.readString(in, opts, 8);
        }
        // Sorting makes two configurations with the same scopes in different order parse equal. It
        // also yields the same scope string in the auth-code fetch.
        Collections.sort(r.scopes);   // order-independent scope list
        return r;
    }

    public static Request parseSignInConfiguration(Parcelable cfg) {
        Parcel p = Parcel.obtain();
        try {
            // The config is written into a scratch parcel and parsed back. The parcel is recycled
            // even if the parse throws.
            cfg.writeToParcel(p, 0);
            return parseSignInConfiguration(p);
        } finally { p.recycle(); }
    }

    /**
     * Parse one credential option bundle. Returns null for types we do not
     * serve. {@code callerPkg} is a parameter, not a bundle field.
     */
    public static Request parseCredentialOption(String type, Bundle data, String callerPkg) {
        if (!TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(type) || data == null) return null;
        Request r = new Request();
        r.callerPkg = callerPkg;
        r.idToken = true;
        r.scopes.add(SCOPE_EMAIL);
        r.scopes.add(SCOPE_OPENID);
        r.scopes.add(SCOPE_PROFILE);
        String subtype = data.getString(KEY_SUBTYPE);
        if (TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(subtype)) {
            r.kind = Kind.SIWG;
            r.serverClientId = data.getString(SIWG_SERVER_CLIENT_ID);
            r.nonce = data.getString(SIWG_NONCE);
            r.hostedDomain = data.getString(SIWG_HOSTED_DOMAIN);
        } else {
            r.kind = Kind.GOOGLE_ID;
            r.serverClientId = data.getString(KEY_SERVER_CLIENT_ID);
            r.nonce = data.getString(KEY_NONCE);
            // When the key is absent, the filter defaults to on, so only stamped or granted
            // accounts are offered.
            r.filterByAuthorized = data.getBoolean(KEY_FILTER_BY_AUTHORIZED, true);
            r.autoSelect = data.getBoolean(KEY_AUTO_SELECT, false);
        }
        return r;
    }

    /** Parse a whole request, preferring a SIWG widget option if present. */
    public static Request parseCredentialRequest(GetCredentialRequest req, String callerPkg) {
        if (req == null || req.getCredentialOptions() == null) return null;
        Request fallback = null;
        for (CredentialOption o : req.getCredentialOptions()) {
            Request r = parseCredentialOption(o.getType(), o.getCredentialRetrievalData(), callerPkg);
            if (r == null) continue;
            // The first SIWG option returns at once. Otherwise the first Google ID option in
            // request order is used.
            if (r.kind == Kind.SIWG) return r;   // a widget request outranks a normal one
            if (fallback == null) fallback = r;
        }
        return fallback;
    }

    /* ----------------------------------------------------- the account set   */

    /**
     * Accounts eligible for this request, store order. A GOOGLE_ID request
     * with filterByAuthorized keeps only accounts that carry the was-used stamp
     * for the calling app or a cached positive grant. Every request is also
     * subject to the hosted-domain filter. Underscore entries are never accounts.
     */
    public static List<String> eligibleAccounts(Request req) {
        List<String> all = GmsStore.accountNames();
        List<String> out = new ArrayList<>();
        for (String account : all) {
            // Entries starting with "_" are store bookkeeping, not accounts. The same skip appears
            // in every account loop here.
            if (account == null || account.startsWith("_")) continue;
            // Only an explicit TRUE grant rescues an unstamped account. A cached FALSE and no
            // answer at all both exclude it.
            if (req != null && req.kind == Kind.GOOGLE_ID && req.filterByAuthorized
                    && GmsStore.accountData(account, AUTHORIZED_PREFIX + req.callerPkg) == null
                    && !Boolean.TRUE.equals(cachedGrant(account, req))) continue;
            if (!hostedDomainAllows(req, account)) continue;
            out.add(account);
        }
        return out;
    }

    /**
     * Hosted-domain filter: no filter or "*" lets every account through, any
     * other value only accounts ending in "@domain", case-insensitively.
     */
    static boolean hostedDomainAllows(Request req, String account) {
        if (req == null || req.hostedDomain == null || req.hostedDomain.isEmpty()) return true;
        if ("*".equals(req.hostedDomain)) return true;
        return account.toLowerCase(Locale.ROOT).endsWith("@" + req.hostedDomain.toLowerCase(Locale.ROOT));
    }

    /* --------------------------------------------- Google's own answer (grant)   */

    /* grant-probe backoff: failed probe time per (account, grant key), in
     * seconds. Session-only. */
    private static final ConcurrentHashMap<String, Long> sGrantBackoff =
            new ConcurrentHashMap<>();
    private static final String NOAUTO_PREFIX = "signin.noauto.";

    private static String backoffKey(String account, Request req) {
        // The backoff is per account and per grant key, so one app's failed probe does not hold
        // back another app or client id.
        return account + "\n" + grantKey(req);
    }

    /** Is this account's last probe failure still inside the backoff window? */
    static boolean inGrantBackoff(String account, Request req) {
        Long at = sGrantBackoff.get(backoffKey(account, req));
        if (at == null) return false;
        long now = System.currentTimeMillis() / 1000;
        // The entry also expires when the clock moved backwards (now < at). Example: a probe fails
        // at t=1000; the account is skipped through t=1059 and probed again from t=1060.
        if (now < at || now - at >= GRANT_BACKOFF_SECS) {
            sGrantBackoff.remove(backoffKey(account, req));
            return false;
        }
        return true;
    }

    static void clearGrantBackoff() { sGrantBackoff.clear(); }

    /** CALVEBEX_GMS_REMOTE_GRANT=0 turns the Google grant probe off. */
    static boolean remoteGrantEnabled() {
        return !"0".equals(System.getenv("CALVEBEX_GMS_REMOTE_GRANT"));
    }

    /** How long a cached positive / negative grant answer stays valid. */
    static final long GRANT_TTL_YES_SECS = 24 * 60 * 60;
    static final long GRANT_TTL_NO_SECS = 60 * 60;

    /** Connect timeout of a grant probe. */
    static final int GRANT_PROBE_CONNECT_MS = 5_000;
    /** Read timeout of a grant probe. */
    static final int GRANT_PROBE_READ_MS = 10_000;
    /** Failed-probe backoff in seconds (see inGrantBackoff). */
    static final long GRANT_BACKOFF_SECS = 60;

    /** The grant-cache key: per calling app and requested client id. */
    static String grantKey(Request req) {
        // Example: package "com.example.app" with client id "abc" gives
        // "signin.grant.com.example.app|abc". A different client id is cached separately.
        return GRANT_PREFIX + req.callerPkg + "|" + req.serverClientId;
    }

    /**
     * The cached grant answer for this account and request: TRUE (authorized),
     * FALSE (not authorized) or null (no usable answer, or past its TTL).
     * Stored as "1 <epochSecs>" or "0 <epochSecs>".
     */
    static Boolean cachedGrant(String account, Request req) {
        if (!remoteGrantEnabled() || req == null || req.callerPkg == null || req.serverClientId == null)
            return null;
        String raw = GmsStore.accountData(account, grantKey(req));
        if (raw == null) return null;
        // The stored value is "<0|1> <epochSecs>". Fewer than two fields, or a non-numeric time,
        // means no usable answer.
        String[] f = raw.trim().split(" ");
        if (f.length < 2) return null;
        try {
            boolean granted = "1".equals(f[0]);
            long age = System.currentTimeMillis() / 1000 - Long.parseLong(f[1]);
            // A negative age (stamp in the future) is treated as no answer. Example: written at
            // 1000 and read at 4700 gives an age of 3700. A "0" answer is expired (TTL 3600),
            // while a "1" answer is still valid (TTL 86400).
            if (age < 0 || age > (granted ? GRANT_TTL_YES_SECS : GRANT_TTL_NO_SECS)) return null;
            return granted;
        } catch (NumberFormatException e) { return null; }
    }

    /**
     * Should this request run a grant probe? Only an authorization-filtered
     * GOOGLE_ID request with a client id, and only if some account is neither
     * stamped as used, nor cached, nor in backoff.
     */
    static boolean needsGrantProbe(Request req) {
        if (!remoteGrantEnabled()) return false;
        if (req == null || req.kind != Kind.GOOGLE_ID || !req.filterByAuthorized) return false;
        if (req.callerPkg == null || req.serverClientId == null || req.serverClientId.isEmpty()) return false;
        for (String account : GmsStore.accountNames()) {
            if (account == null || account.startsWith("_")) continue;
            if (!hostedDomainAllows(req, account)) continue;
            if (GmsStore.accountData(account, AUTHORIZED_PREFIX + req.callerPkg) != null) continue;
            if (cachedGrant(account, req) != null) continue;
            if (inGrantBackoff(account, req)) continue;
            return true;
        }
        return false;
    }

    /**
     * Probe each undecided account: a non-interactive ID-token fetch for the
     * requested client id; a returned token counts as authorized. Answers are
     * cached under the grant key; a failed fetch caches nothing and puts the
     * account into backoff. Blocking; call from a worker thread.
     */
    static void probeGrants(Request req, String appCertSha1) {
        // needsGrantProbe is rechecked because accounts may have been stamped, cached or put into
        // backoff since the caller asked.
        if (!needsGrantProbe(req)) return;
        // Without a certificate, nothing is fetched, cached or put into backoff. Undecided
        // accounts stay excluded by eligibleAccounts.
        if (appCertSha1 == null) {
            log("grant: no signing certificate for " + req.callerPkg + " -- not asked (fail closed)");
            return;
        }
        String audience = "audience:server:client_id:" + req.serverClientId;
        for (String account : GmsStore.accountNames()) {
            if (account == null || account.startsWith("_")) continue;
            if (!hostedDomainAllows(req, account)) continue;
            if (GmsStore.accountData(account, AUTHORIZED_PREFIX + req.callerPkg) != null) continue;
            if (cachedGrant(account, req) != null || inGrantBackoff(account, req)) continue;
            Map<String, String> m = null;
            try {
                // This is non-interactive, with no nonce and short timeouts, so a probe can never
                // show consent UI or hang the request for long.
                m = sTokens.fetchWithin(account, audience, req.callerPkg, appCertSha1,
                        req.includeEmail(), req.includeProfile(), false, null,
                        null,
                        GRANT_PROBE_CONNECT_MS, GRANT_PROBE_READ_MS);
            } catch (Throwable ignored) {}
            // The account name is redacted before it reaches the log.
            String redacted = GoogleAuthenticator.redact(account);
            if (m == null) {
                // Only a failed fetch (null map) enters backoff, and nothing is cached for it. The
                // stored time is epoch seconds, as inGrantBackoff reads it.
                sGrantBackoff.put(backoffKey(account, req), System.currentTimeMillis() / 1000);
                log("grant: " + req.callerPkg + " / " + redacted
                        + " -> unknown (" + GoogleAuthClient.lastError()
                        + "), not offered, not cached, not re-asked for "
                        + GRANT_BACKOFF_SECS + " s");
                continue;
            }
            String tok = m.get("Auth");
            // A reply with no token counts as a definite "not authorized" and is cached as "0" for
            // GRANT_TTL_NO_SECS.
            boolean granted = tok != null && !tok.isEmpty();
            GmsStore.putAccountData(account, grantKey(req),
                    (granted ? "1 " : "0 ") + System.currentTimeMillis() / 1000);
            log("grant: " + req.callerPkg + " / " + redacted + " -> "
                    + (granted ? "AUTHORIZED (Google issued the token without consent)"
                                : "not authorized (issueAdvice=" + m.get("issueAdvice") + ")"));
        }
    }

    /**
     * probeGrants() on a daemon thread; {@code onDone} runs on that thread
     * after the probe, whether or not it succeeded.
     */
    static void probeGrantsAsync(Context ctx, Request req, Runnable onDone) {
        Thread t = new Thread(() -> {
            try { probeGrants(req, appCertSha1(ctx, req.callerPkg)); }
            catch (Throwable th) { log("grant: probe failed: " + th); }
            // onDone runs even when the probe throws, because the catch above swallows the error.
            // The request is therefore always answered or cancelled.
            onDone.run();
        }, "gms-signin-grant");
        t.setDaemon(true);
        t.start();
    }

    /** Summary of cached grant answers, appended to the no-credential message. */
    static String grantBasis(Request req) {
        if (!remoteGrantEnabled() || req == null || req.kind != Kind.GOOGLE_ID
                || !req.filterByAuthorized) return "";
        // Accounts with no cached answer count as unknown even if they carry a was-used stamp.
        int deny = 0, unknown = 0;
        for (String account : GmsStore.accountNames()) {
            if (account == null || account.startsWith("_")) continue;
            Boolean g = cachedGrant(account, req);
            if (g == null) unknown++; else if (!g) deny++;
        }
        return "; Google's grant: " + deny + " not authorized, " + unknown + " unknown";
    }

    /**
     * The account with the newest was-used stamp for this app among those that
     * allow auto sign-in, or null.
     */
    static String lastSignedIn(String callerPkg) {
        // Starting below 0 lets an unparseable stamp (read as 0) still win when it is the only
        // one.
        long newest = -1;
        String newestAccount = null;
        for (String account : GmsStore.accountNames()) {
            if (account == null || account.startsWith("_") || !autoSignInAllowed(account, callerPkg)) continue;
            String stamp = GmsStore.accountData(account, AUTHORIZED_PREFIX + callerPkg);
            if (stamp == null) continue;
            long t = 0;
            try { t = Long.parseLong(stamp.trim()); }
            catch (NumberFormatException ignored) {}
            // A strict > means the first account in store order keeps a tie.
            if (t > newest) { newest = t; newestAccount = account; }
        }
        return newestAccount;
    }

    /** Has this app signed in with this account on this device? */
    static boolean usedOnThisDevice(String account, String callerPkg) {
        return account != null && callerPkg != null
                && GmsStore.accountData(account, AUTHORIZED_PREFIX + callerPkg) != null;
    }

    /** "First Last", or null when the account has no name. */
    public static String displayName(String account) {
        String first = GmsStore.accountData(account, "firstName");
        String last = GmsStore.accountData(account, "lastName");
        // Example: firstName "Ada" with no lastName gives "Ada". Both missing gives an empty
        // string, so null is returned.
        String name = ((first == null ? "" : first) + " "
                + (last == null ? "" : last)).trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * Disable auto sign-in for one app on every account. A null package does
     * nothing.
     */
    public static void disableAutoSignIn(String callerPkg) {
        if (callerPkg == null) return;
        // Only the presence of this key is checked by autoSignInAllowed. The timestamp value is
        // not read.
        String now = Long.toString(System.currentTimeMillis() / 1000);
        for (String account : GmsStore.accountNames()) {
            if (account == null || account.startsWith("_")) continue;
            GmsStore.putAccountData(account, NOAUTO_PREFIX + callerPkg, now);
        }
    }

    /** CredentialManager.clearCredentialState: disable auto sign-in for the current app. */
    public static void onClearCredentialState() {
        if (!enabled()) return;
        try {
            String who = null;
            // The package falls back to the Application's name when the ActivityThread lookup
            // fails or returns null. If both fail, disableAutoSignIn ignores the null.
            try { who = ActivityThread.currentPackageName(); } catch (Throwable ignored) {}
            if (who == null) {
                Application app = ActivityThread.currentApplication();
                if (app != null) who = app.getPackageName();
            }
            disableAutoSignIn(who);
        } catch (Throwable t) {
            log("clearCredentialState: " + t);
        }
    }

    /** False when auto sign-in was disabled for this app on this account. */
    public static boolean autoSignInAllowed(String account, String callerPkg) {
        return account != null && callerPkg != null
                && GmsStore.accountData(account, NOAUTO_PREFIX + callerPkg) == null;
    }

    /* --------------------------------------------------------- sign-in core */

    /** Outcome of one sign-in. */
    public static final class Result {
        public int status = STATUS_INTERNAL_ERROR;
        public String error;
        public String email, gaiaId, displayName, givenName, familyName, photoUrl;
        public String idToken, serverAuthCode, obfuscatedId;
        public String accessToken;
        public long expirationSecs;
        public final List<String> grantedScopes = new ArrayList<>();
        /** True on success. */
        public boolean ok() { return status == STATUS_SUCCESS; }
    }

    /** The token source, swappable so the broker can run without a network. */
    public interface TokenSource {
        /** A per-app token, or null with {@link GoogleAuthClient#lastError()} set. */
        Map<String, String> fetch(String account, String scope,
                String callerPkg, String certSha1,
                boolean includeEmail, boolean includeProfile,
                boolean interactive, String nonce);

        /** The same fetch with extra request fields. */
        default Map<String, String> fetch(String account, String scope,
                String callerPkg, String certSha1,
                boolean includeEmail, boolean includeProfile,
                boolean interactive, String nonce,
                Map<String, String> extras) {
            // This default drops the extras, so a source without extras support ignores the
            // auth-code prompt fields.
            return fetch(account, scope, callerPkg, certSha1,
                    includeEmail, includeProfile, interactive, nonce);
        }

        /** The same fetch with connect / read timeouts; the default ignores them. */
        default Map<String, String> fetchWithin(String account, String scope,
                String callerPkg, String certSha1,
                boolean includeEmail, boolean includeProfile,
                boolean interactive, String nonce,
                Map<String, String> extras,
                int connectTimeoutMs, int readTimeoutMs) {
            return fetch(account, scope, callerPkg, certSha1,
                    includeEmail, includeProfile, interactive, nonce, extras);
        }
    }

    /**
     * This field is volatile so a swapped-in source is seen by the probe and auto-select threads.
     */
    static volatile TokenSource sTokens = new TokenSource() {
        @Override
        public Map<String, String> fetch(String account, String scope, String callerPkg, String certSha1,
                boolean includeEmail, boolean includeProfile, boolean interactive, String nonce) {
            return fetch(account, scope, callerPkg, certSha1, includeEmail, includeProfile, interactive, nonce, null);
        }
        @Override
        public Map<String, String> fetch(String account, String scope, String callerPkg, String certSha1,
                boolean includeEmail, boolean includeProfile, boolean interactive, String nonce,
                Map<String, String> extras) {
            return GoogleAuthClient.fetchAppToken(account, scope, callerPkg, certSha1,
                    includeEmail, includeProfile, interactive, nonce, extras);
        }
        @Override
        public Map<String, String> fetchWithin(String account, String scope, String callerPkg, String certSha1,
                boolean includeEmail, boolean includeProfile, boolean interactive, String nonce,
                Map<String, String> extras,
                int connectTimeoutMs, int readTimeoutMs) {
            return GoogleAuthClient.fetchAppToken(account, scope, callerPkg, certSha1,
                    includeEmail, includeProfile, interactive, nonce, extras,
                    connectTimeoutMs, readTimeoutMs);
        }
    };

    /**
     * Extra request fields of the server auth code fetch: the prompt follows
     * forceCodeForRefreshToken ("consent" vs "auto").
     */
    static Map<String, String> authCodeFields(Request req) {
        Map<String, String> fields = new LinkedHashMap<>();
        // forceCodeForRefreshToken selects "consent", otherwise "auto".
        fields.put("oauth2_prompt", req.forceCodeForRefreshToken ? "consent" : "auto");
        fields.put("it_caveat_types", "2");
        fields.put("include_granted_scopes", "1");
        return fields;
    }

    public static Result signIn(Request req, String account, String callerCertSha1,
                                boolean interactive) {
        Result r = new Result();
        r.email = account;
        // The status stays at its INTERNAL_ERROR default here, unlike the DEVELOPER_ERROR checks
        // below.
        if (account == null || GmsStore.masterToken(account) == null) {
            r.error = "no such account";
            return r;
        }
        // Tokens are minted per calling app and signing certificate, so both must be known before
        // any fetch.
        if (callerCertSha1 == null || req.callerPkg == null) {
            r.status = STATUS_DEVELOPER_ERROR;
            r.error = "the app's own package / signing certificate is unknown";
            return r;
        }
        if ((req.idToken || req.serverAuthCode)
                && (req.serverClientId == null || req.serverClientId.isEmpty())) {
            r.status = STATUS_DEVELOPER_ERROR;
            r.error = "an ID token / auth code was requested without a serverClientId";
            return r;
        }

        long now = System.currentTimeMillis() / 1000;
        long expiry = Long.MAX_VALUE;
        String grantedScopes = null;
        boolean haveToken = false;

        String nonceHeader = GoogleAuthClient.nonceRequestOptions(req.nonce);
        if (req.idToken) {
            String audience = "audience:server:client_id:" + req.serverClientId;
            // never cache a nonce-bound id token
            String cacheKey = req.nonce == null || req.nonce.isEmpty()
                    ? idTokenCacheKey(req.callerPkg, callerCertSha1, audience,
                                      req.includeEmail(), req.includeProfile())
                    : null;
            String cached = cacheKey == null ? null : GmsStore.authToken(account, cacheKey);
            // An exp that cannot be read becomes 0, which forces a fresh fetch.
            long cachedExp = cached == null ? 0 : jwtExp(cached);
            // Example: a cached token with exp = now + 299 is refetched, while one with exp = now
            // + 301 is reused.
            if (cached != null && cachedExp > now + 300) {   // 5-minute skew margin
                r.idToken = cached;
                expiry = Math.min(expiry, cachedExp);
            } else {
                Map<String, String> m = sTokens.fetch(account, audience,
                        req.callerPkg, callerCertSha1, req.includeEmail(),
                        req.includeProfile(), interactive, nonceHeader, null);
                if (!absorb(r, m, "ID token")) return r;
                r.idToken = m.get("Auth");
                long exp = jwtExp(r.idToken);
                // An ID token without a readable future exp falls back to the reply's Expiry, or
                // to now + 3600.
                if (exp <= now) exp = absExpiry(m, now);
                expiry = Math.min(expiry, exp);
                // The cache TTL is the seconds left until exp. A token that is already expired is
                // not stored.
                if (cacheKey != null && exp > now)
                    GmsStore.putAuthToken(account, cacheKey, r.idToken, exp - now);
            }
            haveToken = true;
        }
        if (req.serverAuthCode) {
            // auth codes are never cached
            Map<String, String> m = sTokens.fetch(account,
                    "oauth2:server:client_id:" + req.serverClientId
                            + ":api_scope:" + String.join(" ", req.scopes),
                    req.callerPkg, callerCertSha1,
                    req.includeEmail(), req.includeProfile(), interactive,
                    null, authCodeFields(req));
            if (!absorb(r, m, "server auth code")) return r;
            r.serverAuthCode = m.get("Auth");
            haveToken = true;
        }
        // This access-token fetch runs only when neither an ID token nor an auth code was
        // requested.
        if (!haveToken) {
            // Neither an ID token nor an auth code: fetch an access token for
            // the requested scopes, or email + profile when none were named.
            List<String> scopes = req.scopes.isEmpty()
                    ? Arrays.asList(SCOPE_EMAIL, SCOPE_PROFILE) : req.scopes;
            Map<String, String> m = sTokens.fetch(account,
                    "oauth2:" + String.join(" ", scopes), req.callerPkg,
                    callerCertSha1, req.includeEmail(), req.includeProfile(), interactive,
                    null, null);
            if (!absorb(r, m, "scopes")) return r;
            r.accessToken = m.get("Auth");
            grantedScopes = m.get("grantedScopes");
            expiry = Math.min(expiry, absExpiry(m, now));
        }

        r.gaiaId = GmsStore.accountData(account, "accountId");
        r.givenName = GmsStore.accountData(account, "firstName");
        r.familyName = GmsStore.accountData(account, "lastName");
        r.displayName = displayName(account);
        // The id token's picture claim wins; otherwise the stored photo URL.
        r.photoUrl = jwtClaim(r.idToken, "picture");
        if (r.photoUrl != null) AccountPhoto.saveIfMissing(account, r.photoUrl);
        else r.photoUrl = GmsStore.accountData(account, "photoUrl");
        // When only an auth code was fetched, no expiry was learned, so one hour from now is
        // reported.
        r.expirationSecs = expiry == Long.MAX_VALUE ? now + 3600 : expiry;
        // The scopes Google reported as granted; without that answer, the requested ones.
        if (grantedScopes != null && !grantedScopes.trim().isEmpty()) {
            // Split pieces that are empty (from doubled spaces) are skipped.
            for (String s : grantedScopes.trim().split(" ")) if (!s.isEmpty()) r.grantedScopes.add(s);
        } else {
            r.grantedScopes.addAll(req.scopes);
        }

        // The account name stands in for the id when the store has no accountId, so the handle
        // stays stable per app.
        r.obfuscatedId = obfuscatedId(r.gaiaId != null ? r.gaiaId : account, req.callerPkg);
        r.status = STATUS_SUCCESS;
        // The was-used stamp for this app.
        GmsStore.putAccountData(account, AUTHORIZED_PREFIX + req.callerPkg, Long.toString(now));
        // An interactive sign-in ends any auto-sign-in exclusion for this app.
        if (interactive) GmsStore.putAccountData(account, NOAUTO_PREFIX + req.callerPkg, null);
        return r;
    }

    /** Fold one fetch result into the Result; false = stop, it failed. */
    private static boolean absorb(Result r, Map<String, String> m, String what) {
        if (m == null) {
            String e = GoogleAuthClient.lastError();
            r.error = what + ": " + e;
            // Only an error text starting with "network" maps to NETWORK_ERROR. Every other
            // failure, including a null error, maps to SIGN_IN_FAILED.
            r.status = e != null && e.startsWith("network")
                    ? STATUS_NETWORK_ERROR : STATUS_SIGN_IN_FAILED;
            return false;
        }
        String tok = m.get("Auth");
        if (tok == null || tok.isEmpty()) {
            r.error = what + ": Google returned no token (issueAdvice="
                    + m.get("issueAdvice") + ", keys=" + m.keySet() + ")";
            r.status = STATUS_SIGN_IN_FAILED;
            return false;
        }
        return true;
    }

    /**
     * The ID-token cache key: caller package, certificate, the email / profile
     * bits that affect the claims, and the audience.
     */
    static String idTokenCacheKey(String callerPkg, String certSha1, String audience,
                                  boolean includeEmail, boolean includeProfile) {
        // Example: "app:com.example.app:<sha1>:ep:audience:server:client_id:abc". With neither bit
        // set, the middle part is empty ("::").
        return "app:" + callerPkg + ":" + certSha1
                + ":" + (includeEmail ? "e" : "") + (includeProfile ? "p" : "")
                + ":" + audience;
    }

    /** The "exp" claim of a JWT, in epoch seconds. 0 = unknown. */
    static long jwtExp(String jwt) {
        if (jwt == null) return 0;
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return 0;
        try {
            String b64 = parts[1];
            // Padding restores a length that is a multiple of 4. Example: 10 chars gets "==", 11
            // gets "=". A length of 4n+1 cannot decode, so 0 is returned.
            int pad = b64.length() % 4;
            if (pad != 0) b64 += "====".substring(pad);
            String json = new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8);
            Matcher mat = Pattern
                    .compile("\"exp\"\\s*:\\s*(\\d+)").matcher(json);
            // The first "exp" with a numeric value wins. A non-numeric exp gives 0.
            return mat.find() ? Long.parseLong(mat.group(1)) : 0;
        } catch (Throwable t) { return 0; }
    }

    private static long absExpiry(Map<String, String> m, long now) {
        try {
            long e = Long.parseLong(m.get("Expiry").trim());
            // Expiry must be absolute epoch seconds in the future. Anything else, including a
            // missing key, gives now + 3600.
            return e > now ? e : now + 3600;
        } catch (Throwable t) { return now + 3600; }
    }

    /* -------------------------------------------------- serialization out   */

    /** getObfuscatedIdentifier: an app-scoped, stable, opaque handle (MD5 of "id:package"). */
    static String obfuscatedId(String id, String callerPkg) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(
                    (id + ":" + callerPkg).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // MD5 gives 16 bytes, so the handle is 32 upper-case hex chars. The fallback below is
            // shorter, and so is a different handle for the same input.
            for (byte b : d) hex.append(String.format("%02X", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            return Integer.toHexString((id + ":" + callerPkg).hashCode()).toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Serialize a SignInAccount. Email is empty when the request did not
     * include the email scope; the embedded object is a GoogleSignInAccount.
     */
    public static void writeSignInAccount(Parcel out, Request req, Result r) {
        int header = SafeParcel.beginObject(out);
        // With no email scope, SignInAccount gets an empty string here rather than null, unlike
        // field 4 of the inner object.
        SafeParcel.writeString(out, 4, req.includeEmail() ? r.email : "");
        SafeParcel.writeObject(out, 7, body -> writeGoogleSignInAccount(body, req, r));
        SafeParcel.writeString(out, 8, r.gaiaId != null ? r.gaiaId : "");
        SafeParcel.finishObject(out, header);
    }

    /** GoogleSignInAccount wire layout. */
    static void writeGoogleSignInAccount(Parcel out, Request req, Result r) {
        int header = SafeParcel.beginObject(out);
        // Each optional field is written as null unless the request asked for it. Unrequested data
        // never reaches the app.
        SafeParcel.writeString(out, 2, req.includeId() ? r.gaiaId : null);
        SafeParcel.writeString(out, 3, req.idToken ? r.idToken : null);
        SafeParcel.writeString(out, 4, req.includeEmail() ? r.email : null);
        SafeParcel.writeString(out, 5, req.includeProfile() ? r.displayName : null);
        // The photo field is written only for a profile request with a known URL. It is nested as
        // a parcelled Uri.
        if (req.includeProfile() && r.photoUrl != null) {
            Uri photo = Uri.parse(r.photoUrl);
            SafeParcel.writeObject(out, 6, body -> photo.writeToParcel(body, 0));
        }
        SafeParcel.writeString(out, 7, req.serverAuthCode ? r.serverAuthCode : null);
        SafeParcel.writeLong(out, 8, r.expirationSecs);
        SafeParcel.writeString(out, 9, r.obfuscatedId);
        List<SafeParcel.Body> scopeBodies = new ArrayList<>();
        // Each granted scope is written as its own nested object inside the typed list at field
        // 10.
        for (String s : r.grantedScopes) {
            scopeBodies.add(body -> {
                int scopeHeader = SafeParcel.beginObject(body);
                SafeParcel.writeInt(body, 1, 1);
                SafeParcel.writeString(body, 2, s);
                SafeParcel.finishObject(body, scopeHeader);
            });
        }
        SafeParcel.writeTypedList(out, 10, scopeBodies);
        SafeParcel.writeString(out, 11, req.includeProfile() ? r.givenName : null);
        SafeParcel.writeString(out, 12, req.includeProfile() ? r.familyName : null);
        SafeParcel.finishObject(out, header);
    }

    /**
     * Build the result as a SignInAccount under the APP's class loader: the
     * parcel is written here and read back through the app's own CREATOR.
     */
    public static Parcelable buildAppSignInAccount(ClassLoader loader,
            Request req, Result r) throws ReflectiveOperationException {
        // initialize=true runs the class's static initializer so CREATOR is set before it is read.
        Class<?> cls = Class.forName(SIGN_IN_ACCOUNT_CLASS, true, loader);
        Object creator = cls.getField("CREATOR").get(null);
        Parcel out = Parcel.obtain();
        try {
            writeSignInAccount(out, req, r);
            // The parcel is rewound before reading it back. The object comes from the app's own
            // class, so the app can cast it to its own type.
            out.setDataPosition(0);
            return (Parcelable) ((Parcelable.Creator<?>) creator).createFromParcel(out);
        } finally { out.recycle(); }
    }

    /** The Bundle a GoogleIdTokenCredential.createFrom factory reads. */
    public static Bundle googleIdCredentialData(Result r) {
        Bundle b = new Bundle();
        b.putString(KEY_ID, r.email);
        // KEY_ID carries the account email, not the gaia id.
        b.putString(KEY_ID_TOKEN, r.idToken);
        if (r.displayName != null) b.putString(KEY_DISPLAY_NAME, r.displayName);
        if (r.givenName != null) b.putString(KEY_GIVEN_NAME, r.givenName);
        if (r.familyName != null) b.putString(KEY_FAMILY_NAME, r.familyName);
        return b;
    }

    /* ----------------------------------------- CredentialManager flow core   */

    /**
     * One in-flight credential request, shared with the sign-in activity.
     * Every completion path funnels through deliver(): exactly one callback.
     */
    static final class Pending {
        final Request request;
        final Executor executor;
        final OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback;
        final AtomicBoolean done = new AtomicBoolean();
        /** Run by cancel(). */
        private volatile Runnable cancelHook;
        Pending(Request request, Executor executor,
                OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
            this.request = request;
            this.executor = executor;
            this.callback = callback;
        }
        void setCancelHook(Runnable h) { cancelHook = h; }
    }

    private static final ConcurrentHashMap<Long, Pending> sPending =
            new ConcurrentHashMap<>();
    private static final AtomicLong sNextId = new AtomicLong(1);

    /** Look up a pending request by id (the activity side). */
    static Pending pending(long id) { return sPending.get(id); }

    /**
     * Entry point for CredentialManager: answer, or show the chooser. Returns
     * true iff handled (the callback will be satisfied exactly once); false
     * when disabled or the request holds no Google ID option.
     */
    public static boolean startCredentialRequest(Context ctx, GetCredentialRequest request,
            Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        return startCredentialRequest(ctx, request, null, executor, callback);
    }

    public static boolean startCredentialRequest(Context ctx, GetCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        // Returning false leaves the request to whatever path the caller takes when this broker
        // does not handle it.
        if (!enabled() || ctx == null || callback == null) return false;
        Request req = parseCredentialRequest(request, ctx.getPackageName());
        if (req == null) return false;
        log("credential request " + req);
        Pending p = new Pending(req, executor, callback);
        // Probe Google's grant in the background first, then answer unless cancelled.
        if (needsGrantProbe(req)) {
            // The cancel listener is installed before the probe thread starts, so a cancel during
            // the probe marks the request done and the onDone check below skips answering.
            watchCancel(cancel, p);
            probeGrantsAsync(ctx, req,
                    () -> { if (!p.done.get()) answerCredentialRequest(ctx, req, cancel, p); });
            return true;
        }
        // With no Google account at all, an unfiltered request opens the host's sign-in window
        // first and signs in with the account it adds.
        if (!req.filterByAuthorized && GoogleAuthenticator.accounts().length == 0 && NativeSignIn.available()) {
            watchCancel(cancel, p);
            String certSha1 = appCertSha1(ctx, req.callerPkg);
            Thread t = new Thread(() -> {
                String added = addAccount(true);
                if (p.done.get()) return;
                if (added != null) complete(p, signIn(req, added, certSha1, true));
                else answerCredentialRequest(ctx, req, cancel, p);
            }, "gms-signin-window");
            t.setDaemon(true);
            t.start();
            return true;
        }
        answerCredentialRequest(ctx, req, cancel, p);
        return true;
    }

    /**
     * Opens the host's sign-in window (at most once a process when once is set; never on the
     * main thread) and returns the account it added to GmsStore, or null.
     */
    static String addAccount(boolean once) {
        String token = once ? NativeSignIn.promptOnce() : NativeSignIn.signInInteractive();
        if (token == null) return null;
        for (String account : GmsStore.accountNames())
            if (token.equals(GmsStore.masterToken(account))) return account;
        return null;
    }

    /** Answer locally: fail, auto-select, or launch the chooser activity. */
    private static void answerCredentialRequest(Context ctx, Request req,
            CancellationSignal cancel, Pending p) {
        List<String> eligible = eligibleAccounts(req);
        // Only a GOOGLE_ID request fails on an empty account set. SIWG falls through to the
        // chooser even with no eligible account.
        if (eligible.isEmpty() && req.kind == Kind.GOOGLE_ID) {
            fail(p, "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL",
                    req.filterByAuthorized ? "No authorized Google account for this app" + grantBasis(req)
                                           : "No Google account on this device (add one in Mac.apk > Accounts)");
            return;
        }
        String certSha1 = appCertSha1(ctx, req.callerPkg);
        // One used, authorized account with auto-select: sign in with no UI.
        if (req.kind == Kind.GOOGLE_ID && req.filterByAuthorized && req.autoSelect
                && eligible.size() == 1 && autoSignInAllowed(eligible.get(0), req.callerPkg)
                && usedOnThisDevice(eligible.get(0), req.callerPkg)) {
            watchCancel(cancel, p);
            // signIn blocks on network fetches, so it runs on a daemon thread and hands its result
            // to complete().
            Thread t = new Thread(() -> complete(p, signIn(req, eligible.get(0),
                    certSha1, true)), "gms-signin-autoselect");
            t.setDaemon(true);
            t.start();
            return;
        }

        long id = sNextId.getAndIncrement();
        sPending.put(id, p);
        Intent ui = new Intent();
        ui.setClassName(ctx.getPackageName(), ACTIVITY_CLASS);
        ui.putExtra(EXTRA_PENDING, id);
        // Starting an activity from a non-Activity context needs NEW_TASK on Android. Without it,
        // startActivity throws and the request fails as TYPE_UNKNOWN.
        if (!(ctx instanceof Activity)) ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(ui);
        } catch (Throwable t) {
            // The id is dropped so the activity can never look up a request that has already
            // failed.
            sPending.remove(id);
            fail(p, "android.credentials.GetCredentialException.TYPE_UNKNOWN",
                    "chooser failed: " + t);
            return;
        }
        // This is registered only after the activity started. If startActivity failed, fail() has
        // already settled the request and there is nothing left to cancel.
        watchCancel(cancel, p);
    }

    /** Honour the request's CancellationSignal. */
    private static void watchCancel(CancellationSignal cancel, Pending p) {
        if (cancel == null) return;
        cancel.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            public void onCancel() { GoogleSignInBroker.cancel(p); }
        });
    }

    /**
     * The app cancelled: mark the request done (no callback follows), drop it
     * from the pending table and run its cancel hook.
     */
    static void cancel(Pending p) {
        // This uses the same done flag as deliver(). After a cancel, a late complete() or fail()
        // is dropped, and a cancel after delivery does nothing.
        if (p == null || !p.done.compareAndSet(false, true)) return;
        for (Map.Entry<Long, Pending> e : sPending.entrySet())
            if (e.getValue() == p) sPending.remove(e.getKey());
        log("credential request cancelled by the app");
        Runnable h = p.cancelHook;
        if (h != null) try { h.run(); } catch (Throwable ignored) {}
    }

    /**
     * Would startCredentialRequest offer something? A SIWG request always, a
     * Google ID / legacy request when an account is eligible.
     */
    public static boolean wouldOffer(GetCredentialRequest request) {
        if (!enabled()) return false;
        String who = null;
        try { who = ActivityThread.currentPackageName(); }
        catch (Throwable ignored) {}
        Request req = parseCredentialRequest(request, who);
        if (req == null) return false;
        return req.kind == Kind.SIWG || !eligibleAccounts(req).isEmpty();
    }

    /** Settle with the sign-in result: success bundle or an error. */
    static void complete(Pending p, Result result) {
        if (p == null) return;
        if (result == null || !result.ok()) {
            fail(p, "android.credentials.GetCredentialException.TYPE_UNKNOWN",
                    result == null ? "sign-in failed" : result.error);
            return;
        }
        Bundle data = googleIdCredentialData(result);
        Credential credential = new Credential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data);
        GetCredentialResponse response = new GetCredentialResponse(credential);
        deliver(p, () -> p.callback.onResult(response));
    }

    static void fail(Pending p, String exceptionType, String message) {
        log("credential request -> " + exceptionType + " (" + message + ")");
        deliver(p, () -> p.callback.onError(
                new GetCredentialException(exceptionType, message)));
    }

    private static void deliver(Pending p, Runnable settle) {
        // This flag is the single settle point. It is shared with cancel(), so whichever of
        // success, failure or cancellation gets here first wins, and every later attempt returns
        // without touching the callback.
        if (!p.done.compareAndSet(false, true)) return;
        // The entry is removed by value, not by id. The auto-select path and the grant-probe path
        // never register in sPending, so there may be nothing to remove.
        for (Map.Entry<Long, Pending> e : sPending.entrySet())
            if (e.getValue() == p) sPending.remove(e.getKey());
        // If the app's executor rejects or throws, the callback runs on the current thread
        // instead, so the result is never lost.
        if (p.executor != null) {
            try { p.executor.execute(settle); return; } catch (Throwable ignored) {}
        }
        settle.run();
    }

    /**
     * Lower-case hex SHA-1 of the app's first signing certificate, or null
     * when it cannot be read.
     */
    public static String appCertSha1(Context ctx, String pkg) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is hashed. Any failure, including an unknown
            // package, yields null.
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) return null;
            byte[] der = pi.signatures[0].toByteArray();
            if (der == null || der.length == 0) return null;
            byte[] d = MessageDigest.getInstance("SHA-1").digest(der);
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Throwable t) { return null; }
    }

    /**
     * True when the subject of the package's first signing certificate
     * contains "NetFree".
     */
    public static boolean appSignedByNetFree(Context ctx, String pkg) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg,
                    PackageManager.GET_SIGNATURES);
            if (pi == null || pi.signatures == null || pi.signatures.length == 0) return false;
            X509Certificate c = (X509Certificate)
                    CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(pi.signatures[0].toByteArray()));
            return c.getSubjectX500Principal().getName().contains("NetFree");
        } catch (Throwable t) { return false; }
    }

    static String jwtClaim(String jwt, String key) {
        if (jwt == null) return null;
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) return null;
        try {
            String json = new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8);
            Object v = new JSONObject(json).opt(key);
            // Only a non-empty string claim is returned. Numbers, objects and missing keys give
            // null.
            return v instanceof String && !((String) v).isEmpty() ? (String) v : null;
        } catch (Throwable t) { return null; }
    }

    static void log(String s) {
        // If the native logger is unavailable, the message still goes to stderr.
        try { NativeLog.i("GoogleSignIn", s); }
        catch (Throwable t) { System.err.println("[GoogleSignIn] " + s); }
    }
}
