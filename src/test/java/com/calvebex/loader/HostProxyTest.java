/*
 * Tests HostProxy against one-shot loopback proxies. configure writes .calvebex/proxy.properties
 * under a temp root, points calvebex.android.root at it, clears HostProxy's static policy field by
 * reflection and calls initialize, so each test's file is parsed anew. serve starts a
 * single-connection HTTP CONNECT or SOCKS5 proxy on a free port; it records the client's request
 * and echoes one line. roundTrip sends "ping" through the returned socket, so a matching echo
 * shows the tunnel carries data. Class setup and teardown save and restore the global
 * ProxySelector, which the tests read after each configure.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import org.junit.*;

/** HostProxy through loopback CONNECT and SOCKS5 proxies, and its proxy-file rules. */
public class HostProxyTest {
    private static Path root;
    private static ProxySelector saved;
    private ServerSocket proxy;
    private volatile String asked;

    @BeforeClass public static void setUp() throws IOException {
        root = Files.createTempDirectory("proxy");
        Files.createDirectories(root.resolve(".calvebex"));
        saved = ProxySelector.getDefault();
    }

    @AfterClass public static void restore() {
        ProxySelector.setDefault(saved);
        System.clearProperty("calvebex.android.root");
        // Also clears the standard JVM proxy properties so that none outlasts this class.
        for (String k : new String[] {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
                "http.nonProxyHosts", "socksProxyHost", "socksProxyPort", "socksProxyVersion", "socksNonProxyHosts"}) {
            System.clearProperty(k);
        }
    }

    @After public void close() throws IOException { if (proxy != null) proxy.close(); }

    private static void configure(String file) throws Exception {
        Files.writeString(root.resolve(".calvebex/proxy.properties"), file);
        System.setProperty("calvebex.android.root", root.toString());
        Field f = HostProxy.class.getDeclaredField("policy");
        f.setAccessible(true);
        f.set(null, null);
        HostProxy.initialize();
    }

    /** A one-shot proxy: runs the handshake, records what was asked, then echoes a line. */
    private int serve(boolean socks) throws IOException {
        // Port 0 picks a free port; the socket listens on loopback only with a backlog of 1, since
        // one client is expected.
        proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = proxy.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                if (socks) {
                    byte[] hello = new byte[3];
                    in.readFully(hello);
                    // The greeting must be version 5 offering one method, no authentication;
                    // anything else ends the connection with no reply.
                    if (hello[0] != 5 || hello[1] != 1 || hello[2] != 0) return;
                    out.write(new byte[] {5, 0});
                    // The request head is version, command, reserved byte, address type and the
                    // name's length, followed by the name and a two-byte port, as SOCKS5 lays out
                    // a CONNECT by domain name.
                    byte[] head = new byte[5];
                    in.readFully(head);
                    byte[] name = new byte[head[4]];
                    in.readFully(name);
                    int port = in.readUnsignedShort();
                    // Records version, command and address type, so a CONNECT by name to
                    // target.test:5228 reads "5,1,3 target.test:5228".
                    asked = head[0] + "," + head[1] + "," + head[3] + " " + new String(name, StandardCharsets.US_ASCII) + ":" + port;
                    out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                } else {
                    BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
                    asked = r.readLine();
                    // Skips header lines up to the blank line that ends the CONNECT request.
                    while (!r.readLine().isEmpty()) { }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Echoes through the same reader, since it may already have buffered the
                    // client's ping that came after the headers.
                    out.write((r.readLine() + "\n").getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                out.write((new BufferedReader(new InputStreamReader(in)).readLine() + "\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a proxy nobody connects to does not keep the JVM running.
        t.setDaemon(true);
        t.start();
        return proxy.getLocalPort();
    }

    private static String roundTrip(Socket s) throws IOException {
        // Closes the socket however the round trip ends.
        try (s) {
            s.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    @Test public void httpConnectTunnel() throws Exception {
        // A comment line and a CRLF line ending are expected to parse.
        configure("# app proxy\nmode=http\r\nhost=127.0.0.1\nport=" + serve(false) + "\n");
        assertEquals("ping", roundTrip(HostProxy.connect("target.test", 443, 3000)));
        assertEquals("CONNECT target.test:443 HTTP/1.1", asked);
    }

    @Test public void socks5Tunnel() throws Exception {
        // Spaces around '=' and a missing final newline are accepted as well.
        configure("mode = socks5\nhost=localhost\nport=" + serve(true));
        assertEquals("ping", roundTrip(HostProxy.connect("target.test", 5228, 3000)));
        assertEquals("5,1,3 target.test:5228", asked);
    }

    @Test public void badProxyFilesBlockRemoteButNotLoopback() throws Exception {
        // The bad files have a space in a host, a port above 65535, a repeated key, an extra key
        // for direct mode, an unknown mode, a line without '=', and a malformed IPv6 literal.
        for (String bad : new String[] {"mode=http\nhost=exa mple\nport=8080", "mode=http\nhost=h\nport=70000",
                "mode=direct\nmode=direct", "mode=direct\nuser=x", "mode=ftp", "garbage", "mode=http\nhost=[zz::1]\nport=1"}) {
            configure(bad);
            try {
                HostProxy.connect("target.test", 443, 500).close();
                fail(bad);
            } catch (IOException expected) {
            }
            // Even after a bad file, the default selector gives remote URIs a SOCKS entry, not a
            // direct one.
            assertEquals(bad, Proxy.Type.SOCKS, ProxySelector.getDefault().select(URI.create("https://example.com/")).get(0).type());
        }
        try (ServerSocket local = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Under the last bad file, loopback is still reached directly, and an IPv6 loopback
            // URI selects NO_PROXY.
            HostProxy.connect("127.0.0.1", local.getLocalPort(), 1000).close();
            assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://[::1]:80/")).get(0));
        }
    }

    @Test public void ipv6ProxyHostIsAccepted() throws Exception {
        configure("mode=socks5\nhost=[::1]\nport=1080");
        // This test only asks the selector and never connects; getHostString gives the address
        // without its brackets.
        InetSocketAddress a = (InetSocketAddress) ProxySelector.getDefault().select(URI.create("https://example.com/")).get(0).address();
        assertEquals("::1:1080", a.getHostString() + ":" + a.getPort());
    }
}
