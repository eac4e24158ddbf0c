/*
 * Serves fake auth, checkin and register3 endpoints on the loopback address, on a free port that
 * tests reach through base(). Form bodies are parsed and recorded in forms together with their
 * path, then answered by fixed rules on their fields; register3 also records each Authorization
 * header. Tests read forms and auths afterwards, and clear grant to turn audience client-id
 * requests into a consent reply. The server runs until close.
 */
package com.calvebex.gms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

/** Google's device endpoints (auth, checkin, register3) on 127.0.0.1, for the tests. */
final class FakeGoogle implements AutoCloseable {
    final HttpServer server;
    /** Each request: path, then the form (or "checkin" for a protobuf body). */
    final List<Map<String, String>> forms = new CopyOnWriteArrayList<>();
    /**
     * Holds the Authorization header of each register3 request, or null where the request had
     * none.
     */
    final List<String> auths = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that a change made by the test is seen by the handler threads.
     */
    volatile boolean grant = true;

    FakeGoogle() throws IOException {
        // Port 0 lets the system pick a free port, which base() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/auth", x -> {
            Map<String, String> f = form(x);
            String svc = f.getOrDefault("service", "");
            long exp = System.currentTimeMillis() / 1000 + 3600;
            // The branches run in order: ACCESS_TOKEN=1 swaps any Token for "master-" plus that
            // token; past that point only master tokens pass, and the service string chooses
            // between a JWT, a consent reply and a plain access token. The plain token counts
            // forms, which already holds the current request, so the third recorded request gets
            // ya29.3.
            if ("1".equals(f.get("ACCESS_TOKEN")))
                reply(x, 200, "Token=master-" + f.get("Token") + "\nEmail=ada@example.com\nfirstName=Ada\nlastName=Lovelace\naccountId=4242\n");
            else if (!f.containsKey("Token") || !f.get("Token").startsWith("master-"))
                reply(x, 403, "Error=BadAuthentication\n");
            else if (svc.startsWith("audience:server:client_id:") && grant)
                reply(x, 200, "Auth=" + jwt(f.get("Email"), exp) + "\nExpiry=" + exp + "\nissueAdvice=auto\n");
            else if (svc.startsWith("audience:"))
                reply(x, 200, "issueAdvice=consent\n");
            else reply(x, 200, "Auth=ya29." + forms.size() + "\nExpiry=" + exp + "\nissueAdvice=auto\ngrantedScopes=email profile\naccountId=4242\n");
        });
        server.createContext("/checkin", x -> {
            byte[] body = new GZIPInputStream(x.getRequestBody()).readAllBytes();
            // Checkin bodies are gzipped protobuf rather than forms, so the record holds the value
            // Protobuf.scalar reads at field path 4, 1, 10, with -1 as its last argument.
            forms.add(Map.of("path", "/checkin", "sdk", "" + Protobuf.scalar(Protobuf.path(Protobuf.path(body, 4), 1), 10, -1)));
            byte[] out = Protobuf.writer().bool(1, true).fixed64(7, 0x1234L).fixed64(8, 0x5678L).toByteArray();
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.createContext("/c2dm/register3", x -> {
            // Recorded for every request, whatever the sender's outcome.
            auths.add(x.getRequestHeaders().getFirst("Authorization"));
            Map<String, String> f = form(x);
            if ("busy".equals(f.get("sender"))) {
                x.getResponseHeaders().add("Retry-After", "30");
                reply(x, 503, "try later");
            } else if ("bad".equals(f.get("sender"))) reply(x, 200, "Error=INVALID_SENDER");
            else if ("1".equals(f.get("delete"))) reply(x, 200, "token=" + f.get("app"));
            else reply(x, 200, "token=fake-" + f.get("app") + "-" + f.get("sender"));
        });
        server.start();
    }

    String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /**
     * The header names alg none and the signature segment is a fixed "x", so only the unpadded
     * base64url claims carry content.
     */
    static String jwt(String email, long exp) {
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        String claims = "{\"exp\":" + exp + ",\"email\":\"" + email + "\",\"picture\":\"http://127.0.0.1/p.png\"}";
        return e.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + e.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".x";
    }

    private Map<String, String> form(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        Map<String, String> f = new java.util.LinkedHashMap<>();
        f.put("path", x.getRequestURI().getPath());
        for (String kv : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = kv.indexOf('=');
            // Pairs without '=' or with an empty key are dropped, and a repeated key keeps its
            // last value.
            if (eq > 0) f.put(java.net.URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        forms.add(f);
        return f;
    }

    private static void reply(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    /**
     * A delay of 0 stops the server without waiting for exchanges in progress.
     */
    @Override public void close() { server.stop(0); }
}
