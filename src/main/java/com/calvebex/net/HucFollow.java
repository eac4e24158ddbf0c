package com.calvebex.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Shared redirect-following state behind the connection wrappers; see
 * AndroidHttpHandlerProvider.
 *
 * NOT thread-safe.
 */
final class HucFollow {

    /**
     * Hop 21 throws ProtocolException, which resolve() swallows, leaving the last redirect
     * response on the delegate.
     */
    static final int MAX_FOLLOW_UPS = 20;

    final AndroidHttpHandlerProvider.Handler handler;
    final Proxy proxy;

    /**
     * The current connection: the original until a redirect is followed,
     * the newest follow-up connection afterwards.
     */
    HttpURLConnection delegate;

    /** Request headers as set, replayed onto each followed redirect. */
    final LinkedHashMap<String, List<String>> reqProps = new LinkedHashMap<>();

    /** A *StreamingMode was called: redirects are followed here on resolve(). */
    boolean streaming;
    private boolean resolved;
    private int followUps;

    HucFollow(AndroidHttpHandlerProvider.Handler handler, Proxy proxy, URL url)
            throws IOException {
        this.handler = handler;
        this.proxy = proxy;
        // Opened at once so wrap() can pick the HTTPS wrapper from the delegate's type.
        this.delegate = handler.jdkConnection(url, proxy);
    }

    void setRequestProperty(String k, String v) {
        delegate.setRequestProperty(k, v); // a null key throws here
        if (k == null) return;
        List<String> vals = new ArrayList<>(1);
        vals.add(v);
        // Keys match case-insensitively. Setting "accept" after "Accept" leaves one entry keyed
        // "accept".
        removeKey(k);
        reqProps.put(k, vals);
    }

    void addRequestProperty(String k, String v) {
        delegate.addRequestProperty(k, v);
        if (k == null) return;
        // An add under another case appends to the first spelling's list, and LinkedHashMap keeps
        // first-insertion order.
        String existing = findKey(k);
        if (existing == null) {
            existing = k;
            reqProps.put(existing, new ArrayList<>(1));
        }
        reqProps.get(existing).add(v);
    }

    private String findKey(String k) {
        for (String key : reqProps.keySet()) {
            if (key.equalsIgnoreCase(k)) return key;
        }
        return null;
    }

    private void removeKey(String k) {
        String key = findKey(k);
        if (key != null) reqProps.remove(key);
    }

    /** Follows redirects once, on the first response-facing accessor. */
    void resolve() {
        // Marked before following, so a failed follow is never retried.
        if (resolved || !streaming) return;
        resolved = true;
        try {
            // On IOException, the accessors read whichever connection was current when it was
            // thrown.
            follow();
        } catch (IOException e) {
            // Ignored; the accessors then read the current delegate.
        }
    }

    /**
     * Follows 300/301/302/303 redirects for requests other than GET and HEAD
     * while instanceFollowRedirects is set and the Location resolves to the
     * same scheme, up to MAX_FOLLOW_UPS hops. Each hop opens a new connection
     * with the default method, copies the timeouts, cache and SSL settings,
     * and replays the request headers except the body headers, and except
     * Authorization when host, port or scheme change.
     */
    private void follow() throws IOException {
        while (true) {
            String method = delegate.getRequestMethod();
            // GET and HEAD are left to the delegate's own redirect handling.
            if ("GET".equals(method) || "HEAD".equals(method)) return;
            if (!delegate.getInstanceFollowRedirects()) return;
            // This sends the request, including any body already streamed.
            int code = delegate.getResponseCode();
            if (code != 300 && code != 301 && code != 302 && code != 303) return;
            String loc = delegate.getHeaderField("Location");
            if (loc == null) return;
            URL cur = delegate.getURL();
            URL next;
            try {
                next = new URL(cur, loc);
            } catch (MalformedURLException e) {
                return;
            }
            // A scheme change stops following and leaves the redirect response on the delegate.
            if (!next.getProtocol().equalsIgnoreCase(cur.getProtocol())) return;
            if (++followUps > MAX_FOLLOW_UPS) {
                throw new ProtocolException("Too many follow-up requests: " + followUps);
            }

            HttpURLConnection nc = handler.jdkConnection(next, proxy);
            nc.setConnectTimeout(delegate.getConnectTimeout());
            nc.setReadTimeout(delegate.getReadTimeout());
            nc.setUseCaches(delegate.getUseCaches());
            nc.setDoInput(delegate.getDoInput());
            nc.setIfModifiedSince(delegate.getIfModifiedSince());
            nc.setAllowUserInteraction(delegate.getAllowUserInteraction());
            nc.setInstanceFollowRedirects(true);
            if (delegate instanceof HttpsURLConnection && nc instanceof HttpsURLConnection) {
                HttpsURLConnection od = (HttpsURLConnection) delegate;
                HttpsURLConnection nn = (HttpsURLConnection) nc;
                nn.setSSLSocketFactory(od.getSSLSocketFactory());
                nn.setHostnameVerifier(od.getHostnameVerifier());
            }
            boolean sameConnection = sameConnection(cur, next);
            for (Map.Entry<String, List<String>> e : reqProps.entrySet()) {
                String k = e.getKey();
                if (k.equalsIgnoreCase("Transfer-Encoding")
                        || k.equalsIgnoreCase("Content-Length")
                        || k.equalsIgnoreCase("Content-Type")) {
                    continue; // body headers are not carried over
                }
                if (!sameConnection && k.equalsIgnoreCase("Authorization")) {
                    continue; // credentials stay with the original host, port and scheme
                }
                boolean first = true;
                for (String v : e.getValue()) {
                    // The first value replaces and the rest append, so multi-valued headers keep
                    // their order.
                    if (first) nc.setRequestProperty(k, v); else nc.addRequestProperty(k, v);
                    first = false;
                }
            }
            // The old connection is dropped only after the new one is fully configured.
            delegate.disconnect();
            delegate = nc;
        }
    }

    private static boolean sameConnection(URL a, URL b) {
        return a.getHost().equalsIgnoreCase(b.getHost())
                && effectivePort(a) == effectivePort(b)
                && a.getProtocol().equalsIgnoreCase(b.getProtocol());
    }

    private static int effectivePort(URL u) {
        return u.getPort() != -1 ? u.getPort() : u.getDefaultPort();
    }
}
