/*
 * Runs McsClient against a local TLS server that speaks a small framed protocol over one socket
 * per connection. startServer creates the keystore, points the JVM trust store and the client's
 * server address at it, seeds check-in data and starts serve on a daemon thread. Each test steers
 * serve by queuing a step in script before the client connects, and reads the android ids that
 * serve records into logins. The properties must be set before McsClient or the default SSL
 * context first reads them.
 */
package com.calvebex.gms;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/** McsClient against an MCS server on 127.0.0.1 whose certificate names mtalk.google.com. */
public class McsClientTest {
    /**
     * A class rule, so a single folder holds the keystore and data directory for every test and
     * for the static server.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static SSLServerSocket server;
    /** What each accepted connection does after reading the login: "reject", "close" or "push". */
    static final BlockingQueue<String> script = new ArrayBlockingQueue<>(8);
    /**
     * Android ids parsed from each login in arrival order; the test counts and polls these to
     * learn how many connections were made.
     */
    static final BlockingQueue<Long> logins = new ArrayBlockingQueue<>(8);

    @BeforeClass public static void startServer() throws Exception {
        server = tlsServer(tmp.getRoot());
        // The default SSL context reads these trust store properties once when it is first built,
        // so they have to be in place before the client opens its first TLS connection.
        System.setProperty("javax.net.ssl.trustStore", new File(tmp.getRoot(), "mcs.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("calvebex.gms.mcs", "127.0.0.1:" + server.getLocalPort());
        System.setProperty("winapk.data", tmp.getRoot().getPath());
        // The first value is the id the server later reads back from the login, which is why the
        // test expects 0x1234 in logins.
        GmsStore.putCheckin(0x1234, 0x5678);
        // A daemon thread, so a serve loop still blocked in accept cannot keep the JVM alive after
        // the tests end.
        Thread t = new Thread(McsClientTest::serve, "mcs-stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** A TLS server on 127.0.0.1 whose certificate, in dir/mcs.p12 (password "secret"), names mtalk.google.com. */
    static SSLServerSocket tlsServer(File dir) throws Exception {
        // keytool writes the key pair into this file; the same file later serves as the client's
        // trust store, so the client trusts exactly this self-signed certificate.
        File ks = new File(dir, "mcs.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "mcs", "-keyalg", "EC", "-dname", "CN=mtalk.google.com",
                "-ext", "san=dns:mtalk.google.com", "-validity", "2", "-keystore", ks.getPath(),
                "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A non-zero exit means no usable keystore, so stop here rather than fail later inside the
        // TLS setup.
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // No trust managers are given because this server never asks the client for a certificate.
        ctx.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the OS choose a free port, which startServer then reads through
        // getLocalPort; the socket listens only on loopback, with a backlog of 5.
        return (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
    }

    @AfterClass public static void stopServer() throws Exception {
        McsClient.stop();
        // The client is stopped first so it stops reconnecting; closing the server then makes the
        // blocked accept throw, which ends the serve loop.
        server.close();
        for (String k : new String[] {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
                "javax.net.ssl.trustStoreType", "calvebex.gms.mcs", "winapk.data"}) System.clearProperty(k);
    }

    /**
     * Handles one connection at a time. It checks that the second byte is tag 2, reads a varint
     * length and then the login body, and answers according to the next script step. A step that
     * does not arrive within 5 seconds comes back as null and gets the push answer. Any exception
     * is swallowed, so a failed connection cannot end the loop.
     */
    static void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                in.read();                                   // version
                assertEquals(2, in.read());                  // LoginRequest
                byte[] login = in.readNBytes((int) varint(in));
                logins.add(Long.parseLong(Protobuf.pathString(login, 4)));   // the android id
                out.write(41);
                String step = script.poll(5, TimeUnit.SECONDS);
                if ("reject".equals(step)) {
                    frame(out, 3, Protobuf.writer().string(1, "x").message(3, Protobuf.writer().int32(1, 401).string(2, "bad token")));
                } else {
                    frame(out, 3, Protobuf.writer().string(1, "x"));
                    // A tag 4 frame follows a successful login response, and for this step the
                    // socket is closed without waiting, so the client has to reconnect to get the
                    // next step.
                    if ("close".equals(step)) frame(out, 4, Protobuf.writer());
                    else frame(out, 8, Protobuf.writer().string(2, "m1").string(3, "123456").string(5, "com.example.app")
                            .message(7, Protobuf.writer().string(1, "k").string(2, "v")).string(9, "p1"));
                }
                out.flush();
                // Blocks until the client sends something or closes its end; otherwise
                // try-with-resources would close the socket right after the reply.
                if (!"close".equals(step)) s.getInputStream().read();   // hold until the client goes
            } catch (Exception ignored) {}
        }
    }

    static long varint(InputStream in) throws Exception {
        long v = 0;
        // Base-128 decoding, low group first. Example: bytes 0xAC 0x02 give 0x2C | (0x02 << 7) =
        // 44 + 256 = 300.
        for (int shift = 0; ; shift += 7) { int b = in.read(); v |= (long) (b & 0x7f) << shift; if (b < 0x80) return v; }
    }

    static void frame(OutputStream out, int tag, Protobuf.Writer w) throws Exception {
        byte[] body = w.toByteArray();
        out.write(tag);
        // Borrows a varint encoder by writing field 1 and skipping its one-byte field key, so only
        // the length's varint is sent. One byte covers 0 to 127 and two bytes cover up to 16383; a
        // 300-byte body is sent as AC 02.
        out.write(Protobuf.writer().int32(1, body.length).toByteArray(), 1, body.length < 128 ? 1 : 2);
        out.write(body);
    }

    @Test public void loginErrorIsReportedAndAClosedLinkReconnectsForThePush() throws Exception {
        script.add("reject");
        assertEquals("login rejected: code=401 bad token", McsClient.testLogin());
        // The rejected attempt still went through a login, so its id is queued and is taken off
        // here, which leaves logins empty before the second part.
        assertEquals(Long.valueOf(0x1234), logins.poll(5, TimeUnit.SECONDS));

        BlockingQueue<Map<String, String>> pushes = new ArrayBlockingQueue<>(2);
        McsClient.setDispatcher((category, data) -> { if ("com.example.app".equals(category)) pushes.add(data); });
        script.add("close");
        script.add("push");
        // The first connection gets the close step and the reconnection gets the push step, in
        // queue order.
        McsClient.start();
        Map<String, String> push = pushes.poll(20, TimeUnit.SECONDS);
        assertNotNull("no push after the reconnect", push);
        assertEquals("v", push.get("k"));
        assertEquals("123456", push.get("from"));
        // Exactly two ids remain, because the testLogin id was polled off earlier.
        assertEquals(2, logins.size());   // the channel logged in twice: before and after the Close
    }
}
