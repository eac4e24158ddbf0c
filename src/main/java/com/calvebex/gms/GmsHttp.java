/*
 * The HTTP client of the Google-services shims. Requests to Google's device endpoints
 * (android.clients.google.com, android.googleapis.com) go to the base URL in the setting
 * calvebex.gms.endpoint (system property) or CALVEBEX_GMS_ENDPOINT (environment) when one is
 * given, for example http://127.0.0.1:8080; the path is kept.
 */
package com.calvebex.gms;

import com.calvebex.loader.NativeLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class GmsHttp {
    private GmsHttp() {}

    /** A setting: the system property first, then the environment variable; null when unset. */
    static String setting(String prop, String env) {
        String v = System.getProperty(prop);
        if (v == null || v.isEmpty()) v = System.getenv(env);
        return v == null || v.isEmpty() ? null : v;
    }

    /** The URL actually used: Google's device hosts are replaced by the endpoint setting. */
    static String resolve(String url) {
        String base = setting("calvebex.gms.endpoint", "CALVEBEX_GMS_ENDPOINT");
        if (base == null) return url;
        for (String host : new String[] {"https://android.clients.google.com", "https://android.googleapis.com"})
            if (url.startsWith(host + "/")) return base.replaceAll("/+$", "") + url.substring(host.length());
        return url;
    }

    /** One HTTP reply: status, headers (names lower-cased) and body. */
    public static final class Response {
        public final int code;
        public final Map<String, String> headers = new LinkedHashMap<>();
        public final byte[] body;

        Response(int code, byte[] body) { this.code = code; this.body = body; }

        /** The body as UTF-8 text. */
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** A 2xx status. */
        public boolean ok() { return code >= 200 && code < 300; }
    }

    /**
     * POST the body. gzip compresses it (Content-Encoding: gzip). Any HTTP status gives a
     * Response; a network failure throws.
     */
    public static Response postBytes(String url, byte[] body, String contentType, Map<String, String> headers,
            boolean gzip, int connectMs, int readMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) URI.create(resolve(url)).toURL().openConnection();
        try {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(connectMs);
            c.setReadTimeout(readMs);
            if (headers != null) for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            if (contentType != null) c.setRequestProperty("Content-Type", contentType);
            byte[] out = body == null ? new byte[0] : body;
            if (gzip) {
                ByteArrayOutputStream z = new ByteArrayOutputStream();
                try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(out); }
                out = z.toByteArray();
                c.setRequestProperty("Content-Encoding", "gzip");
            }
            c.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = c.getOutputStream()) { os.write(out); }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] data = new byte[0];
            if (in != null) {
                if ("gzip".equalsIgnoreCase(c.getContentEncoding())) in = new GZIPInputStream(in);
                try (InputStream is = in) { data = is.readAllBytes(); }
            }
            Response r = new Response(code, data);
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                if (h.getKey() != null && !h.getValue().isEmpty())
                    r.headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            return r;
        } finally {
            c.disconnect();
        }
    }

    /** Log one exchange: label, URL, status and body size (never the body, it holds tokens). */
    public static void log(String label, String url, Response r) {
        NativeLog.i("Mac.apk.GMS", label + " " + url + " -> "
                + (r == null ? "no reply" : "HTTP " + r.code + " (" + r.body.length + " bytes)"));
    }
}
