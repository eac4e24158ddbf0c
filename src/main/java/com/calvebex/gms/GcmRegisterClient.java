package com.calvebex.gms;

import android.os.Build;

import com.calvebex.loader.NativeLog;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP-level GCM registration: POST to android.clients.google.com/c2dm/register3 with
 * AidLogin auth.
 *
 * This class also normalizes bad argument errors (INVALID_SENDER, INVALID_PARAMETERS).
 */
public final class GcmRegisterClient {

    private GcmRegisterClient() {}

    private static final String URL = "https://android.clients.google.com/c2dm/register3";

    // Per-call caps so a stuck network yields an error code instead of stalling.
    private static final int REGISTER_CONNECT_MS = 8000;
    private static final int REGISTER_READ_MS = 15000;
    /** Hard budget for one register() call (checkin + POST). */
    private static final long REGISTER_TOTAL_BUDGET_MS = 25_000L;
    /** Minimum headroom to attempt the POST; if checkin ate this, give up cleanly. */
    private static final long MIN_POST_MS = 9_000L;

    public static final class Result {
        /** Raw token (the part after ``token=``); null on failure. */
        public final String token;
        /** Error code Google gave, or null on success. */
        public final String error;
        /** Seconds to wait before retrying, from Retry-After (0 if n/a). */
        public final long retryAfterSeconds;

        Result(String token, String error, long retryAfterSeconds) {
            this.token = token;
            this.error = error;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        public boolean ok() {
            // An empty token counts as failure, just like a null one.
            return token != null && !token.isEmpty();
        }

        @Override
        public String toString() {
            return ok()
                    ? "OK token(" + token.length() + " chars)"
                    : "ERROR " + error + (retryAfterSeconds > 0 ? " retryAfter=" + retryAfterSeconds + "s" : "");
        }
    }

    /**
     * Register a GCM token:
     *
     *  * OK          - Result.ok() true, token set.
     *  * caller arg  - Result.ok() false, error = INVALID_SENDER / INVALID_PARAMETERS.
     *  * not checked in - Result.ok() false, error = PHONE_REGISTRATION_ERROR.
     *  * server      - Result.ok() false, error = the server's error.
     *  * network     - Result.ok() false, error = SERVICE_NOT_AVAILABLE.
     *
     * @param packageName Android package of the calling app
     * @param sender      sender id
     * @param certHex     cert digest of the app, or null
     * @param appVersion  app version code, or 0 if unknown
     * @param targetVersion target version, or 0 if unknown
     * @param options     extra options, sent with an X- prefix
     * @param delete      true to unregister
     */
    public static Result register(String packageName, String sender, String certHex,
            int appVersion, int targetVersion, Map<String, String> options,
            boolean delete) {
        if (packageName == null || packageName.isEmpty()) {
            return err("INVALID_PARAMETERS", "no package", 0);
        }
        if (sender == null || sender.isEmpty()) {
            return new Result(null, "INVALID_SENDER", 0);
        }
        // Enforce a hard total budget for this whole call so register() returns a
        // definitive code instead of stalling.
        final long deadlineNs = System.nanoTime() + REGISTER_TOTAL_BUDGET_MS * 1_000_000L;
        long androidId = CheckinClient.ensureAndroidId();
        long securityToken = GmsStore.securityToken();
        // A zero android id or security token means the device has no usable checkin.
        if (androidId == 0 || securityToken == 0) {
            return err("PHONE_REGISTRATION_ERROR", "this device is not checked in", 0);
        }

        // Headroom after whatever checkin spent.
        final long remainingMs = (deadlineNs - System.nanoTime()) / 1_000_000L;
        // Checkin inside ensureAndroidId() draws on the same deadline. If it left under 9s, fail
        // now rather than start a POST that could overrun the budget.
        if (remainingMs < MIN_POST_MS) {
            return err("SERVICE_NOT_AVAILABLE", "register budget spent on checkin", 0);
        }
        // The cast cannot overflow because the value is at most 8000.
        final int connectMs = (int) Math.min(REGISTER_CONNECT_MS, remainingMs);
        // The read timeout is what remains after connecting, capped at 15s and floored at 1s. With
        // 24000 ms left, connect is 8000 and read is 15000. With exactly 9000 ms left, connect is
        // 8000 and read is 1000. Because MIN_POST_MS equals the connect cap plus the read floor,
        // the two timeouts never add up to more than remainingMs.
        final int readBudget = (int) Math.max(1000, Math.min(REGISTER_READ_MS, remainingMs - connectMs));

        Map<String, String> body = new LinkedHashMap<>();
        body.put("app", packageName);
        if (certHex != null && !certHex.isEmpty()) {
            body.put("cert", certHex);
        }
        if (appVersion > 0) {
            body.put("app_ver", Integer.toString(appVersion));
        }
        body.put("sender", sender);
        body.put("device", Long.toString(androidId));
        if (delete) body.put("delete", "1");
        // target_ver is sent only when registering, never with delete=1.
        if (targetVersion > 0 && !delete) {
            body.put("target_ver", Integer.toString(targetVersion));
        }
        // Forward other options, skipping the reserved keys.
        if (options != null) {
            for (Map.Entry<String, String> e : options.entrySet()) {
                String k = e.getKey();
                String v = e.getValue();
                // Reserved keys are dropped so options cannot overwrite the app, sender or delete
                // entries already in the body. Entries with null or empty values are dropped as
                // well.
                if (k == null || v == null || v.isEmpty() || "sender".equals(k)
                        || "delete".equals(k) || "app".equals(k)) continue;
                // Prepend the X- prefix only when missing.
                String key = k.startsWith("X-") ? k : ("X-" + k);
                body.put(key, v);
            }
        }

        // Authorization is `AidLogin androidId:securityToken`; the package name also
        // goes into the `app` header.
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Authorization", "AidLogin " + androidId + ":" + securityToken);
        headers.put("User-Agent", "Android-GCM/1.5 (" + Build.DEVICE + " PR1)");
        headers.put("app", packageName);
        try {
            GmsHttp.Response resp = postFormAndroidStyle(URL, body, headers, connectMs, readBudget);
            GmsHttp.log("register3", URL, resp);
            String respBody = resp.text();
            Map<String, String> parsed = GoogleAuthClient.parse(respBody);
            // Retry-After tells us when to come back after throttling.
            long retryAfter = parseRetryAfter(resp.headers.get("retry-after"));
            String token = parsed.get("token");
            if (token != null && !token.isEmpty()) {
                log("registered " + packageName + " sender=" + sender + " -> token("
                        + token.length() + " chars)");
                // An unregister that returns a token does not mark the package as registered.
                if (!delete) {
                    GmsStore.markRegistered(packageName);
                }
                return new Result(token, null, retryAfter);
            }
            // Prefer the server's `Error=` line. If none, but the HTTP response was non2xx,
            // surface the first non-empty line of the HTTP body.
            String errBody = parsed.get("Error");
            // Precedence is the server's Error= value, then the first body line (only for
            // non-2xx), then SERVICE_NOT_AVAILABLE. A 2xx body with neither a token nor an Error
            // line falls through to that last default.
            if (errBody == null && !resp.ok()) {
                errBody = firstNonEmptyLine(respBody);
            }
            if (errBody == null) {
                log("SERVICE_NOT_AVAILABLE: no token, no error in response");
                errBody = "SERVICE_NOT_AVAILABLE";
            }
            log("register " + packageName + " failed: " + errBody);
            return new Result(null, errBody, retryAfter);
        } catch (IOException e) {
            // Network failures carry no retry hint.
            return err("SERVICE_NOT_AVAILABLE", String.valueOf(e), 0);
        }
    }

    /** Convenience overload with default options (X-scope=*, X-subtype=sender). */
    public static Result register(String packageName, String sender, String certHex,
            int appVersion, int targetVersion) {
        Map<String, String> options = new LinkedHashMap<String, String>();
        options.put("X-scope", "*");
        options.put("X-subtype", sender);
        // The defaults always register and never delete.
        return register(packageName, sender, certHex, appVersion, targetVersion, options, false);
    }

    /**
     * Posts the body as a form-url-encoded request with the given headers and timeouts.
     * Entries with a null value are skipped.
     */
    private static GmsHttp.Response postFormAndroidStyle(String urlStr,
            Map<String, String> body, Map<String, String> headers,
            int connectTimeout, int readTimeout) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> e : body.entrySet()) {
            // Null-valued entries are left out completely, not sent as "key=".
            if (e.getValue() == null) continue;
            if (form.length() > 0) form.append('&');
            form.append(GoogleAuthClient.uriEncode(e.getKey())).append('=')
                    .append(GoogleAuthClient.uriEncode(e.getValue()));
        }
        // The headers are copied so that adding Content-Type never changes the caller's map.
        LinkedHashMap<String, String> h = new LinkedHashMap<String, String>(headers);
        h.put("Content-Type", "application/x-www-form-urlencoded");
        return GmsHttp.postBytes(urlStr, form.toString().getBytes("UTF-8"),
                "application/x-www-form-urlencoded", h, false, connectTimeout, readTimeout);
    }

    /** Parse an HTTP {@code Retry-After} header. Returns seconds, 0 if absent, invalid or date-form. */
    private static long parseRetryAfter(String headerValue) {
        if (headerValue == null || headerValue.isEmpty()) return 0;
        // date-form (HTTP-date) is ignored; only integer seconds are used.
        if (headerValue.indexOf(':') >= 0) return 0;
        try {
            return Long.parseLong(headerValue.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Return the first nonblank line of a response body, stripped of any leading
     * {@code Error=} prefix. Used as a fallback when the server sent non2xx without
     * an explicit error field.
     */
    private static String firstNonEmptyLine(String body) {
        if (body == null) return null;
        for (String line : body.split("\n")) {
            // trim() also strips a trailing '\r' from CRLF bodies.
            String t = line.trim();
            if (t.isEmpty()) continue;
            // 6 is the length of "Error=".
            if (t.startsWith("Error=")) return t.substring(6);
            return t;
        }
        return null;
    }

    private static Result err(String error, String reason, long retryAfter) {
        if (reason != null && !reason.isEmpty()) {
            log(error + ": " + reason);
        }
        return new Result(null, error, retryAfter);
    }

    private static final String TAG_LINE_PREFIX = "gcm: ";

    /**
     * If native logging throws anything, the line goes to stderr, so logging never breaks a
     * register() call.
     */
    static void log(String line) {
        try {
            NativeLog.i("Mac.apk.GMS", TAG_LINE_PREFIX + line);
        } catch (Throwable ignored) {
            System.err.println("[gcm] " + line);
        }
    }

}
