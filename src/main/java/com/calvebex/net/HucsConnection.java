/*
 * Presents an HTTPS connection whose real work is done by follow.delegate, reading that field
 * afresh on every call instead of keeping its own reference. Request-side calls are forwarded at
 * once, except that request properties are routed through follow and the streaming setters also
 * raise follow.streaming. Response-side calls and the TLS getters call follow.resolve() first and
 * then ask whichever delegate follow holds at that moment. URLs are reported through
 * follow.handler.rebind. The TLS calls cast the delegate, so they need it to be an
 * HttpsURLConnection.
 */
package com.calvebex.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Optional;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/** Wrapper for HTTPS delegates, the twin of HucConnection; see HucFollow for the model. */
final class HucsConnection extends HttpsURLConnection {

    /**
     * This is all the state the wrapper has. Because follow.delegate is read on every call, any
     * delegate that follow switches to is seen by every later call.
     */
    final HucFollow follow;

    HucsConnection(HucFollow follow) {
        // The superclass gets the rebound delegate URL at construction, but getURL() does not rely
        // on it and rebinds the current delegate's URL on every call.
        super(follow.handler.rebind(follow.delegate.getURL()));
        this.follow = follow;
    }

    // --- request-side calls: forwarded to the current delegate

    @Override public void connect() throws IOException { follow.delegate.connect(); connected = true; }
    /**
     * Header writes go through follow, not straight to the delegate, while getRequestProperty and
     * getRequestProperties read back from the delegate.
     */
    @Override public void setRequestProperty(String k, String v) { follow.setRequestProperty(k, v); }
    @Override public void addRequestProperty(String k, String v) { follow.addRequestProperty(k, v); }
    @Override public String getRequestProperty(String k) { return follow.delegate.getRequestProperty(k); }
    @Override public Map<String, List<String>> getRequestProperties() { return follow.delegate.getRequestProperties(); }
    /**
     * follow.streaming is raised only after the delegate accepts the mode. Once a connection is
     * connected, HttpURLConnection throws IllegalStateException here, and the flag is then left as
     * it was.
     */
    @Override public void setFixedLengthStreamingMode(int l) { follow.delegate.setFixedLengthStreamingMode(l); follow.streaming = true; }
    @Override public void setFixedLengthStreamingMode(long l) { follow.delegate.setFixedLengthStreamingMode(l); follow.streaming = true; }
    @Override public void setChunkedStreamingMode(int c) { follow.delegate.setChunkedStreamingMode(c); follow.streaming = true; }
    /**
     * Any ProtocolException comes from the delegate's own method check.
     */
    @Override public void setRequestMethod(String m) throws ProtocolException { follow.delegate.setRequestMethod(m); }
    @Override public String getRequestMethod() { return follow.delegate.getRequestMethod(); }
    @Override public void setInstanceFollowRedirects(boolean f) { follow.delegate.setInstanceFollowRedirects(f); }
    @Override public boolean getInstanceFollowRedirects() { return follow.delegate.getInstanceFollowRedirects(); }
    @Override public void setAuthenticator(Authenticator a) { follow.delegate.setAuthenticator(a); }
    @Override public void setConnectTimeout(int t) { follow.delegate.setConnectTimeout(t); }
    @Override public int getConnectTimeout() { return follow.delegate.getConnectTimeout(); }
    @Override public void setReadTimeout(int t) { follow.delegate.setReadTimeout(t); }
    @Override public int getReadTimeout() { return follow.delegate.getReadTimeout(); }
    @Override public void setDoInput(boolean doinput) { follow.delegate.setDoInput(doinput); }
    @Override public boolean getDoInput() { return follow.delegate.getDoInput(); }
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
    @Override public OutputStream getOutputStream() throws IOException { return follow.delegate.getOutputStream(); }
    @Override public Permission getPermission() throws IOException { return follow.delegate.getPermission(); }
    @Override public boolean usingProxy() { return follow.delegate.usingProxy(); }
    /**
     * Acts on the current delegate only and does not call resolve() first.
     */
    @Override public void disconnect() { follow.delegate.disconnect(); }

    // --- response-side calls: resolve redirects first where needed ------------

    @Override public URL getURL() { return follow.handler.rebind(follow.delegate.getURL()); }
    /**
     * Describes the current delegate without calling resolve(), so it can name the pre-redirect
     * connection.
     */
    @Override public String toString() { return follow.delegate.toString(); }
    /**
     * The status is read after resolve(), from whichever delegate follow holds once resolve()
     * returns.
     */
    @Override public int getResponseCode() throws IOException { follow.resolve(); return follow.delegate.getResponseCode(); }
    @Override public String getResponseMessage() throws IOException { follow.resolve(); return follow.delegate.getResponseMessage(); }
    @Override public InputStream getInputStream() throws IOException { follow.resolve(); return follow.delegate.getInputStream(); }
    /**
     * getErrorStream declares no IOException, so follow.resolve() cannot throw a checked
     * exception.
     */
    @Override public InputStream getErrorStream() { follow.resolve(); return follow.delegate.getErrorStream(); }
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
    @Override public Object getContent() throws IOException { follow.resolve(); return follow.delegate.getContent(); }
    @Override public Object getContent(Class<?>[] types) throws IOException { follow.resolve(); return follow.delegate.getContent(types); }

    // --- TLS calls: on the current delegate, after redirects are resolved

    private HttpsURLConnection tls() { return (HttpsURLConnection) follow.delegate; }
    /**
     * The cast in tls() requires the current delegate to be an HttpsURLConnection; otherwise it
     * throws ClassCastException. Like the other response-side reads, the cipher suite comes from
     * the delegate current after resolve().
     */
    @Override public String getCipherSuite() { follow.resolve(); return tls().getCipherSuite(); }
    @Override public Certificate[] getLocalCertificates() { follow.resolve(); return tls().getLocalCertificates(); }
    @Override public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException { follow.resolve(); return tls().getServerCertificates(); }
    @Override public Principal getPeerPrincipal() throws SSLPeerUnverifiedException { follow.resolve(); return tls().getPeerPrincipal(); }
    @Override public Principal getLocalPrincipal() { follow.resolve(); return tls().getLocalPrincipal(); }
    @Override public Optional<SSLSession> getSSLSession() { follow.resolve(); return tls().getSSLSession(); }
    /**
     * The socket-factory and hostname-verifier calls skip resolve() and act on whichever delegate
     * is current at the moment of the call.
     */
    @Override public void setSSLSocketFactory(SSLSocketFactory f) { tls().setSSLSocketFactory(f); }
    @Override public SSLSocketFactory getSSLSocketFactory() { return tls().getSSLSocketFactory(); }
    @Override public void setHostnameVerifier(HostnameVerifier v) { tls().setHostnameVerifier(v); }
    @Override public HostnameVerifier getHostnameVerifier() { return tls().getHostnameVerifier(); }
}
