/*
 * Runs a loopback HttpServer whose paths answer with redirects and checks how the http handler
 * follows them. A 303 after a streamed POST is followed as a GET that keeps X-Token but drops
 * Content-Type. A chain of 302s ends in ProtocolException, and a redirect to https is returned
 * unfollowed. The server records each request in seen, which each test clears first; a last test
 * checks the resolver found through ServiceLoader.
 */
package com.calvebex.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.*;

/** The http handler from META-INF/services: streamed POSTs follow redirects as on Android. */
public class HttpRedirectTest {
    private static HttpServer server;
    /**
     * Copy-on-write because the server thread adds entries while the test thread reads them.
     */
    private static final List<String> seen = new CopyOnWriteArrayList<>();

    @BeforeClass public static void start() throws IOException {
        // Port 0 lets the system choose a free port, which post reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            seen.add(x.getRequestMethod() + " " + path + " " + x.getRequestHeaders().getFirst("X-Token")
                    + " " + x.getRequestHeaders().getFirst("Content-Type"));
            // Drains the request body before replying so the streamed POST completes.
            x.getRequestBody().readAllBytes();
            if (path.startsWith("/hop")) {
                // "/hopN" redirects to "/hopN+1", e.g. /hop0 to /hop1, without end.
                int n = Integer.parseInt(path.substring(4));
                x.getResponseHeaders().add("Location", "/hop" + (n + 1));
                x.sendResponseHeaders(302, -1);
            } else if (path.equals("/other")) {
                x.getResponseHeaders().add("Location", "https://127.0.0.1/x");
                x.sendResponseHeaders(302, -1);
            } else if (path.equals("/post")) {
                x.getResponseHeaders().add("Location", "/dest");
                x.sendResponseHeaders(303, -1);
            } else {
                byte[] b = "done".getBytes(StandardCharsets.US_ASCII);
                x.sendResponseHeaders(200, b.length);
                x.getResponseBody().write(b);
            }
            x.close();
        });
        server.start();
    }

    @AfterClass public static void stop() { server.stop(0); }

    private static HttpURLConnection post(String path) throws IOException {
        URL u = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Token", "t");
        c.setRequestProperty("Content-Type", "text/plain");
        // A fixed length of 2 matches the two bytes of "hi" written below.
        c.setFixedLengthStreamingMode(2);
        try (OutputStream o = c.getOutputStream()) { o.write("hi".getBytes(StandardCharsets.US_ASCII)); }
        return c;
    }

    @Test public void streamedPostFollowsRedirectAsGet() throws IOException {
        seen.clear();
        HttpURLConnection c = post("/post");
        // The message names the actual class if the handler isn't HucConnection.
        assertTrue(c.getClass().getName(), c instanceof HucConnection);
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getURL().getPath().equals("/dest"));
        assertEquals("done", new String(c.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
        // X-Token survives the redirect while Content-Type is gone, recorded as null.
        assertEquals(List.of("POST /post t text/plain", "GET /dest t null"), seen);
    }

    @Test public void redirectLimitsAndSchemeChange() throws IOException {
        seen.clear();
        try {
            post("/hop0").getResponseCode();
            fail();
        } catch (ProtocolException limit) {
            // 21 requests reach the server, the POST plus 20 redirect GETs, before the limit
            // throws.
            assertEquals(21, seen.size());
            // The very first hop already switches from POST to GET.
            assertTrue(seen.get(1), seen.get(1).startsWith("GET /hop1 t"));
        }
        HttpURLConnection c = post("/other");
        // A redirect to another scheme isn't followed: the 302 and its Location come back to the
        // caller.
        assertEquals(302, c.getResponseCode());
        assertEquals("https://127.0.0.1/x", c.getHeaderField("Location"));
    }

    @Test public void addressConfigResolverKeepsLoopback() throws IOException {
        // localhost must still resolve, first of all, to a loopback address.
        assertTrue(InetAddress.getAllByName("localhost")[0].isLoopbackAddress());
        // The first provider ServiceLoader finds must be AddrConfigResolverProvider.
        assertTrue(java.util.ServiceLoader.load(java.net.spi.InetAddressResolverProvider.class).findFirst()
                .orElseThrow() instanceof AddrConfigResolverProvider);
    }
}
