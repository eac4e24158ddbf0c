/*
 * Wraps a plain-http delegate so that request setup goes to HucFollow's current connection, while
 * header setters go through HucFollow, which records them for replay. Every response accessor
 * first calls follow.resolve(), which may swap follow.delegate for a redirect follow-up, so each
 * later call reaches the newest connection. A streaming mode must be set before the first response
 * accessor for redirects to be followed here, and resolve() runs at most once.
 */
package com.calvebex.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/** Wrapper for non-HTTPS delegates; see HucFollow for the model. */
final class HucConnection extends HttpURLConnection {

    /**
     * Shared with HucFollow, whose delegate field changes on redirect, so always read
     * follow.delegate fresh rather than keeping a copy across a resolve().
     */
    final HucFollow follow;

    HucConnection(HucFollow follow) {
        // The inherited url field is rebound onto the provider's handler; HucFollow's constructor
        // has already opened the delegate, so its URL is available here.
        super(follow.handler.rebind(follow.delegate.getURL()));
        this.follow = follow;
    }

    // --- request-side calls: forwarded to the current delegate

    @Override public void connect() throws IOException { follow.delegate.connect(); connected = true; }
    /**
     * Routed through HucFollow so the header is recorded for replay; the delegate call comes first
     * there, so a null key throws before anything is recorded.
     */
    @Override public void setRequestProperty(String k, String v) { follow.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { follow.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return follow.delegate.getRequestProperty(k); }
    @Override public Map<String, List<String>> getRequestProperties() { return follow.delegate.getRequestProperties(); }
    /**
     * The flag is set only after the delegate accepts the mode; if the delegate throws, streaming
     * stays false and resolve() remains a no-op.
     */
    @Override public void setFixedLengthStreamingMode(int l) { follow.delegate.setFixedLengthStreamingMode(l); follow.streaming = true; }
    @Override public void setFixedLengthStreamingMode(long l) { follow.delegate.setFixedLengthStreamingMode(l); follow.streaming = true; }
    @Override public void setChunkedStreamingMode(int c) { follow.delegate.setChunkedStreamingMode(c); follow.streaming = true; }
    /**
     * follow() reads this method back, and GET or HEAD stops it from following redirects itself.
     */
    @Override public void setRequestMethod(String m) throws ProtocolException { follow.delegate.setRequestMethod(m); }
    @Override public String getRequestMethod() { return follow.delegate.getRequestMethod(); }
    /**
     * follow() checks this flag on the current delegate, so false also turns off the wrapper's own
     * redirect handling; follow-up connections always get true.
     */
    @Override public void setInstanceFollowRedirects(boolean f) { follow.delegate.setInstanceFollowRedirects(f); }
    @Override public boolean getInstanceFollowRedirects() { return follow.delegate.getInstanceFollowRedirects(); }
    @Override public void setAuthenticator(Authenticator a) { follow.delegate.setAuthenticator(a); }
    /**
     * follow() copies the connect and read timeouts onto each follow-up connection.
     */
    @Override public void setConnectTimeout(int t) { follow.delegate.setConnectTimeout(t); }
    @Override public int getConnectTimeout() { return follow.delegate.getConnectTimeout(); }
    @Override public void setReadTimeout(int t) { follow.delegate.setReadTimeout(t); }
    @Override public int getReadTimeout() { return follow.delegate.getReadTimeout(); }
    @Override public void setDoInput(boolean doinput) { follow.delegate.setDoInput(doinput); }
    @Override public boolean getDoInput() { return follow.delegate.getDoInput(); }
    /**
     * Unlike doInput, doOutput is not copied onto follow-up connections, so they keep their
     * defaults.
     */
    @Override public void setDoOutput(boolean dooutput) { follow.delegate.setDoOutput(dooutput); }
    @Override public boolean getDoOutput() { return follow.delegate.getDoOutput(); }
    @Override public void setAllowUserInteraction(boolean a) { follow.delegate.setAllowUserInteraction(a); }
    @Override public boolean getAllowUserInteraction() { return follow.delegate.getAllowUserInteraction(); }
    @Override public void setUseCaches(boolean usecaches) { follow.delegate.setUseCaches(usecaches); }
    @Override public boolean getUseCaches() { return follow.delegate.getUseCaches(); }
    @Override public void setIfModifiedSince(long i) { follow.delegate.setIfModifiedSince(i); }
    @Override public long getIfModifiedSince() { return follow.delegate.getIfModifiedSince(); }
    @Override public void setDefaultUseCaches(boolean defaultusecaches) { follow.delegate.setDefaultUseCaches(defaultusecaches); }
    @Override public boolean getDefaultUseCaches() { return follow.delegate.getDefaultUseCaches(); }
    /**
     * Does not resolve, so the body is written to the original delegate; this must happen before
     * any response accessor triggers redirect following.
     */
    @Override public OutputStream getOutputStream() throws IOException { return follow.delegate.getOutputStream(); }
    @Override public Permission getPermission() throws IOException { return follow.delegate.getPermission(); }
    @Override public boolean usingProxy() { return follow.delegate.usingProxy(); }
    /**
     * Disconnects only the current delegate; follow() already disconnects each earlier one when it
     * replaces it.
     */
    @Override public void disconnect() { follow.delegate.disconnect(); }

    // --- response-side calls: resolve redirects first where needed ------------

    @Override public URL getURL() { return follow.handler.rebind(follow.delegate.getURL()); }
    /**
     * Does not resolve, so it describes whichever delegate is current at the time of the call.
     */
    @Override public String toString() { return follow.delegate.toString(); }
    /**
     * With streaming set, a POST answered by 302 is followed by a new connection using the default
     * method, and this returns that connection's code, e.g. 200, instead of 302.
     */
    @Override public int getResponseCode() throws IOException { follow.resolve(); return follow.delegate.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { follow.resolve(); return follow.delegate.getResponseMessage(); }
    @Override public InputStream getInputStream() throws IOException { follow.resolve(); return follow.delegate.getInputStream(); }
    /**
     * resolve() swallows IOException, so this accessor, which declares no checked exception, can
     * still trigger redirect following.
     */
    @Override public InputStream getErrorStream() { follow.resolve(); return follow.delegate.getErrorStream(); }
    /**
     * Header accessors resolve first, so they report the headers of the final connection, not of a
     * redirect response.
     */
    @Override public String getHeaderField(String name) { follow.resolve(); return follow.delegate.getHeaderField(name); }
    @Override public String getHeaderField(int n) { follow.resolve(); return follow.delegate.getHeaderField(n); }
    @Override public String getHeaderFieldKey(int n) { follow.resolve(); return follow.delegate.getHeaderFieldKey(n); }
    @Override public Map<String, List<String>> getHeaderFields() { follow.resolve(); return follow.delegate.getHeaderFields(); }
    @Override public int getHeaderFieldInt(String name, int Default) { follow.resolve(); return follow.delegate.getHeaderFieldInt(name, Default); }
    @Override public long getHeaderFieldLong(String name, long Default) { follow.resolve(); return follow.delegate.getHeaderFieldLong(name, Default); }
    @Override public long getHeaderFieldDate(String name, long Default) { follow.resolve(); return follow.delegate.getHeaderFieldDate(name, Default); }
    @Override public int getContentLength() { follow.resolve(); return follow.delegate.getContentLength(); }
    @Override public long getContentLengthLong() { follow.resolve(); return follow.delegate.getContentLengthLong(); }
    @Override public String getContentType() { follow.resolve(); return follow.delegate.getContentType(); }
    @Override public String getContentEncoding() { follow.resolve(); return follow.delegate.getContentEncoding(); }
    @Override public long getExpiration() { follow.resolve(); return follow.delegate.getExpiration(); }
    @Override public long getDate() { follow.resolve(); return follow.delegate.getDate(); }
    @Override public long getLastModified() { follow.resolve(); return follow.delegate.getLastModified(); }
    /**
     * Content is read from whichever delegate remains after resolve(), including when following
     * stopped early on an IOException.
     */
    @Override public Object getContent() throws IOException { follow.resolve(); return follow.delegate.getContent(); }
    @Override public Object getContent(Class<?>[] types) throws IOException { follow.resolve(); return follow.delegate.getContent(types); }
}
