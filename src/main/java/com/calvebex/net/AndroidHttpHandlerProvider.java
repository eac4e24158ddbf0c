package com.calvebex.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Provides http and https URL handlers that wrap the JDK's built-in ones.
 *
 * Connections opened through these handlers delegate to a connection of the
 * built-in handler. When a fixed-length or chunked streaming mode has been
 * set, the first response-facing call follows 300-303 redirects itself (see
 * HucFollow), replaying the request headers on a fresh connection.
 *
 * The built-in handler is looked up by reflection on
 * sun.net.www.protocol.<scheme>.Handler. If that fails, the scheme is not
 * offered and the stock handler stays in use.
 *
 * KILL SWITCH: CALVEBEX_HTTP_STREAMED_REDIRECTS=0 at launch.
 */
public final class AndroidHttpHandlerProvider extends URLStreamHandlerProvider {

    /**
     * Read once at class load. Only the exact value "0" disables, and then every scheme returns
     * null, leaving the stock handler in use.
     */
    static final boolean ENABLED =
            !"0".equals(System.getenv("CALVEBEX_HTTP_STREAMED_REDIRECTS"));

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        // Returning null leaves the scheme to the JDK's other handler sources.
        if (!ENABLED || protocol == null) return null;
        // The lowercase form both matches the scheme case-insensitively and names the handler's
        // package.
        String proto = protocol.toLowerCase(Locale.ROOT);
        if (!proto.equals("http") && !proto.equals("https")) return null;
        URLStreamHandler builtin = builtinHandler(proto);
        return builtin == null ? null : new Handler(proto, builtin);
    }

    /** Reflectively fetches the JDK's own Handler for a bundled scheme. */
    static URLStreamHandler builtinHandler(String proto) {
        try {
            Class<?> c = Class.forName("sun.net.www.protocol." + proto + ".Handler");
            // A new built-in handler is made per call. Linkage and reflection failures alike are
            // logged and reported as unavailable.
            return (URLStreamHandler) c.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            System.err.println("[W] AndroidHttpHandlerProvider: built-in " + proto
                    + " handler unavailable (" + e + ") -- stock JDK redirect semantics");
            return null;
        }
    }

    /**
     * URLStreamHandler for a bundled scheme. Connections are wrappers around
     * a delegate opened through the built-in handler; URLs shown to the app
     * are rebound onto this handler.
     */
    static final class Handler extends URLStreamHandler {

        final String scheme;
        final URLStreamHandler builtin;

        Handler(String scheme, URLStreamHandler builtin) {
            this.scheme = scheme;
            this.builtin = builtin;
        }

        @Override
        protected int getDefaultPort() {
            return scheme.equals("https") ? 443 : 80;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return wrap(new HucFollow(this, null, u));
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            // A caller's null proxy is rejected, because HucFollow uses null internally to mean
            // "no explicit proxy".
            if (p == null) throw new IllegalArgumentException("proxy can not be null");
            return wrap(new HucFollow(this, p, u));
        }

        private URLConnection wrap(HucFollow follow) {
            // The wrapper type follows the delegate, so casts to HttpsURLConnection still work for
            // https.
            return follow.delegate instanceof HttpsURLConnection
                    ? new HucsConnection(follow)
                    : new HucConnection(follow);
        }

        /** Re-homes a URL onto this handler (same spec), for getURL(). */
        URL rebind(URL u) {
            try {
                // Parsing with this handler makes the URL's openConnection come back through this
                // provider. If parsing fails, the delegate's URL is returned as is.
                return new URL(null, u.toExternalForm(), this);
            } catch (MalformedURLException e) {
                return u;
            }
        }

        /** Opens a delegate connection through the built-in handler. */
        HttpURLConnection jdkConnection(URL u, Proxy p) throws IOException {
            // Re-parsed with the built-in handler so openConnection goes to the JDK implementation
            // instead of recursing into this Handler.
            URL du = new URL(null, u.toExternalForm(), builtin);
            HttpURLConnection c = (HttpURLConnection) (p == null ? du.openConnection() : du.openConnection(p));
            // Android sends http.agent as it is; the JDK's default appends " Java/<version>". A
            // User-Agent the app sets replaces this one.
            String agent = System.getProperty("http.agent");
            if (agent != null) c.setRequestProperty("User-Agent", agent);
            return c;
        }
    }
}
