/*
 * Client of Google's device auth endpoint (POST https://android.googleapis.com/auth, a form in,
 * key=value lines out). The account's master token buys per-app tokens (ID tokens, server auth
 * codes, OAuth access tokens); the sign-in window's auth code buys a master token. The endpoint
 * follows GmsHttp's endpoint setting. A failed call returns null and leaves its reason in
 * lastError(), which starts with "network" when Google could not be reached.
 */
package com.calvebex.gms;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class GoogleAuthClient {
    private GoogleAuthClient() {}

    static final String AUTH_URL = "https://android.googleapis.com/auth";
    /** The Google-services package, the app a token is minted for when no app is named. */
    static final String GMS_PKG = "com.google.android.gms";
    static final int CONNECT_MS = 10_000;
    static final int READ_MS = 20_000;

    private static final ThreadLocal<String> sLastError = new ThreadLocal<>();

    /** The reason of this thread's last failure, or null. */
    public static String lastError() { return sLastError.get(); }

    public static Map<String, String> fetchAppToken(String account, String service, String callerPkg,
            String certSha1, boolean includeEmail, boolean includeProfile, boolean interactive, String nonceOpts) {
        return fetchAppToken(account, service, callerPkg, certSha1, includeEmail, includeProfile,
                interactive, nonceOpts, null);
    }

    public static Map<String, String> fetchAppToken(String account, String service, String callerPkg,
            String certSha1, boolean includeEmail, boolean includeProfile, boolean interactive, String nonceOpts,
            Map<String, String> extras) {
        return fetchAppToken(account, service, callerPkg, certSha1, includeEmail, includeProfile,
                interactive, nonceOpts, extras, CONNECT_MS, READ_MS);
    }

    /**
     * A token for the app (callerPkg signed by certSha1) on the account. Returns the reply's
     * key=value map (Auth, Expiry, issueAdvice, grantedScopes; no Auth when consent is needed),
     * or null with lastError() set.
     */
    public static Map<String, String> fetchAppToken(String account, String service, String callerPkg,
            String certSha1, boolean includeEmail, boolean includeProfile, boolean interactive, String nonceOpts,
            Map<String, String> extras, int connectTimeoutMs, int readTimeoutMs) {
        String lst = GmsStore.masterToken(account);
        if (lst == null) return fail("no master token for this account");
        Map<String, String> f = new LinkedHashMap<>();
        f.put("Email", account);
        f.put("Token", lst);
        f.put("service", service);
        f.put("app", callerPkg);
        f.put("client_sig", certSha1);
        f.put("callerPkg", callerPkg);
        f.put("callerSig", certSha1);
        f.put("check_email", "1");
        f.put("include_email", includeEmail ? "1" : "0");
        f.put("include_profile", includeProfile ? "1" : "0");
        // Only an interactive request may stand for the user's consent.
        if (interactive) f.put("has_permission", "1");
        if (nonceOpts != null) f.put("token_request_options", nonceOpts);
        if (extras != null) f.putAll(extras);
        return post(f, callerPkg, connectTimeoutMs, readTimeoutMs);
    }

    /** A token for a plain scope (no app), cached until its expiry; null on failure. */
    public static String fetchScopedToken(String account, String scope) {
        String key = "scoped:" + scope;
        String cached = GmsStore.authToken(account, key);
        if (cached != null) return cached;
        String lst = GmsStore.masterToken(account);
        if (lst == null) { fail("no master token for this account"); return null; }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("Email", account);
        f.put("Token", lst);
        f.put("service", scope);
        f.put("app", GMS_PKG);
        f.put("check_email", "1");
        f.put("has_permission", "1");
        Map<String, String> m = post(f, GMS_PKG, CONNECT_MS, READ_MS);
        String tok = m == null ? null : m.get("Auth");
        if (tok == null || tok.isEmpty()) {
            if (m != null) fail("no token (issueAdvice=" + m.get("issueAdvice") + ")");
            return null;
        }
        long now = System.currentTimeMillis() / 1000, exp = 0;
        try { exp = Long.parseLong(m.getOrDefault("Expiry", "0").trim()); } catch (NumberFormatException ignored) {}
        if (exp > now) GmsStore.putAuthToken(account, key, tok, exp - now);
        return tok;
    }

    /** The account's Google (gaia) id: the stored one, else asked of Google and stored; or null. */
    public static String ensureAccountId(String account) {
        String id = GmsStore.accountData(account, "accountId");
        if (id != null) return id;
        String lst = GmsStore.masterToken(account);
        if (lst == null) { fail("no master token for this account"); return null; }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("Email", account);
        f.put("Token", lst);
        f.put("service", "ac2dm");
        f.put("app", GMS_PKG);
        f.put("get_accountid", "1");
        Map<String, String> m = post(f, GMS_PKG, CONNECT_MS, READ_MS);
        id = m == null ? null : m.get("accountId");
        if (id == null || id.isEmpty()) {
            if (m != null) fail("no accountId in the reply");
            return null;
        }
        GmsStore.putAccountData(account, "accountId", id);
        return id;
    }

    /**
     * Trade the sign-in window's auth code for the account's master token. The account is added
     * to (or refreshed in) GmsStore with the names and id the reply carries. Returns the master
     * token, or null.
     */
    public static String exchangeOAuthToken(String authCode) {
        if (authCode == null || authCode.isEmpty()) { fail("no auth code"); return null; }
        Map<String, String> f = new LinkedHashMap<>();
        f.put("ACCESS_TOKEN", "1");
        f.put("Token", authCode);
        f.put("add_account", "1");
        f.put("get_accountid", "1");
        f.put("service", "ac2dm");
        f.put("app", GMS_PKG);
        Map<String, String> m = post(f, GMS_PKG, CONNECT_MS, READ_MS);
        if (m == null) return null;
        String token = m.get("Token"), email = m.get("Email");
        if (token == null || token.isEmpty() || email == null || email.isEmpty()) {
            fail("the exchange returned no account (keys=" + m.keySet() + ")");
            return null;
        }
        GmsStore.putAccount(email, token);
        for (String k : new String[] {"firstName", "lastName", "accountId"})
            if (m.get(k) != null && !m.get(k).isEmpty()) GmsStore.putAccountData(email, k, m.get(k));
        return token;
    }

    /**
     * The token_request_options value carrying an ID-token nonce: a message with the nonce in
     * field 1, base64url without padding. Null for no nonce.
     */
    public static String nonceRequestOptions(String nonce) {
        if (nonce == null || nonce.isEmpty()) return null;
        byte[] msg = Protobuf.writer().string(1, nonce).toByteArray();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(msg);
    }

    /** key=value lines → map (a line splits at its first '='); never null. */
    public static Map<String, String> parse(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        if (body == null) return m;
        for (String line : body.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) m.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return m;
    }

    /** application/x-www-form-urlencoded encoding in UTF-8; null encodes as empty. */
    public static String uriEncode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** POST the form (null values left out): the reply map on 2xx, else null with lastError set. */
    private static Map<String, String> post(Map<String, String> form, String app, int connectMs, int readMs) {
        long aid = GmsStore.androidId();
        if (aid != 0) form.put("androidId", Long.toHexString(aid));
        form.put("lang", Locale.getDefault().toLanguageTag());
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() == null) continue;
            if (b.length() > 0) b.append('&');
            b.append(uriEncode(e.getKey())).append('=').append(uriEncode(e.getValue()));
        }
        Map<String, String> h = new LinkedHashMap<>();
        h.put("app", app);
        h.put("User-Agent", "GoogleAuth/1.4");
        if (aid != 0) h.put("device", Long.toHexString(aid));
        GmsHttp.Response r;
        try {
            r = GmsHttp.postBytes(AUTH_URL, b.toString().getBytes(StandardCharsets.UTF_8),
                    "application/x-www-form-urlencoded", h, false, connectMs, readMs);
        } catch (IOException e) {
            return fail("network: " + e);
        }
        GmsHttp.log("auth", AUTH_URL, r);
        Map<String, String> m = parse(r.text());
        if (!r.ok()) return fail("HTTP " + r.code + (m.get("Error") != null ? " Error=" + m.get("Error") : ""));
        sLastError.remove();
        return m;
    }

    private static Map<String, String> fail(String why) {
        sLastError.set(why);
        return null;
    }
}
