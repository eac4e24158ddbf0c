/*
 * Runs the gms demo app end to end in a JVM of its own, launched through the host launcher, with a
 * FakeGoogle HTTP server for Google's endpoints and a local TLS server answering as the push
 * socket. The class setup signs the app, starts it once and starts a reader thread. That thread
 * collects every output line into a shared list and answers certain lines by writing input
 * commands to the process's standard input. Each test then waits through line() for the app's log
 * line with a given prefix and checks it. The tests therefore depend on the app's own sequence of
 * actions and not on each other's order.
 */
package com.calvebex.gms;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLServerSocket;

/**
 * The Google-services jobs as an app makes them: the gms test app (src/test/fixtures/gms) started
 * as the host launcher starts it ({@code RobolectricHost --broker Boot --apk}) in a JVM of its
 * own, against Google's endpoints and the push socket on 127.0.0.1. The app logs each answer.
 */
public class GmsAppTest {
    /**
     * A class rule, so one folder serves every test and the child process. The trust-store,
     * signing and copy steps below expect mcs.p12 to be at its root once tlsServer has run.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static final String PKG = "org.calvebex.gmsdemo";
    /**
     * The reader thread appends while test threads iterate in line(). A copy-on-write list lets
     * each scan walk a snapshot without a ConcurrentModificationException.
     */
    static final List<String> lines = new CopyOnWriteArrayList<>();
    static FakeGoogle google;
    static SSLServerSocket mcs;
    static Process app;

    @BeforeClass public static void runTheApp() throws Exception {
        google = new FakeGoogle();
        // The server's port reaches the app through CALVEBEX_MCS_ADDR below.
        mcs = McsClientTest.tlsServer(tmp.getRoot());
        Thread t = new Thread(GmsAppTest::servePush, "mcs-stand-in");
        // A daemon, so the accept loop never keeps the test JVM alive; the loop ends once stop()
        // closes mcs.
        t.setDaemon(true);
        t.start();
        // The app's APK, signed (with the push server's key) as an app is, and its classes beside it.
        File built = new File(new File(System.getProperty("calvebex.example.apk")).getParentFile().getParentFile(), "gms");
        File run = tmp.newFolder("run"), apk = new File(tmp.getRoot(), "gms.apk");
        // apksigner must be on the PATH; a non-zero exit fails the whole class in setup. The
        // keystore and its password are the same ones the child uses as its trust store.
        assertEquals(0, new ProcessBuilder("apksigner", "sign", "--ks", new File(tmp.getRoot(), "mcs.p12").getPath(),
                "--ks-pass", "pass:secret", "--out", apk.getPath(), new File(built, "gms.apk").getPath()).inheritIO().start().waitFor());
        // classes.jar is placed beside the signed gms.apk in the folder root.
        java.nio.file.Files.copy(new File(built, "classes.jar").toPath(), new File(tmp.getRoot(), "classes.jar").toPath());
        // The host's class path: the app brings its own classes (its LocationResult among them).
        String cp = String.join(File.pathSeparator, java.util.Arrays.stream(System.getProperty("java.class.path")
                .split(File.pathSeparator)).filter(e -> !e.endsWith("test-classes")).toList());
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", cp, "-Drobolectric.usePreinstrumentedJars=false",
                "-Djava.awt.headless=true", "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "-Dwinapk.data=" + run, "-Djavax.net.ssl.trustStore=" + new File(tmp.getRoot(), "mcs.p12"),
                "-Djavax.net.ssl.trustStorePassword=secret", "-Djavax.net.ssl.trustStoreType=PKCS12"));
        // Each of these properties is forwarded only if it is set here. For example, an offline
        // Robolectric setup in the test JVM carries over to the child.
        for (String p : new String[] {"user.home", "robolectric.offline", "robolectric.dependency.dir",
                "calvebex.media.natives", "calvebex.binary.dir"})
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.addAll(List.of("com.calvebex.host.RobolectricHost", "--broker", "com.calvebex.loader.Boot", "--apk", apk.getPath()));
        // Merging stderr into stdout gives the reader thread one stream to drain, so diagnostics
        // also land in lines and the child can't block on an unread pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The endpoint is FakeGoogle's base URL. The sign-in code "abc" is what
        // aSignInWithNoAccountAddsOneThroughTheWindow later finds as the Token form field.
        pb.environment().putAll(Map.of("CALVEBEX_BROKER_APKS", apk.getPath(),
                "CALVEBEX_BROKER_ROOT", run.getPath(), "CALVEBEX_BROKER_READY_FILE", run + "/ready",
                "CALVEBEX_HOST_SPOOL", tmp.newFolder("spool").getPath(), "CALVEBEX_BROKER_LOGDIR", run.getPath(),
                "CALVEBEX_GMS_ENDPOINT", google.base(), "CALVEBEX_MCS_ADDR", "127.0.0.1:" + mcs.getLocalPort(),
                "CALVEBEX_GMS_SIGNIN_CODE", "abc", "CALVEBEX_SYSTEM_BARS", "1"));
        // Scripted input arrives on the child's standard input; the reader thread below writes it.
        pb.environment().put("CALVEBEX_HOST_INPUT", "-");
        app = pb.start();
        // Each line is stored, echoed to the test's console, then matched against the triggers
        // below. Because the replies are written on this thread, each one follows its trigger line
        // in order.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream()))) {
                for (String l; (l = in.readLine()) != null; ) {
                    lines.add(l);
                    System.out.println(l);
                    // The user backs out of the account chooser the sign-in button's request opens.
                    if (l.contains("credential request SIWG")) {
                        // Key code 4 is Android's back key; the flush is needed so the buffered
                        // commands reach the child at once.
                        app.getOutputStream().write("wait 3000\nkey down 4\nkey up 4\n".getBytes());
                        app.getOutputStream().flush();
                    }
                    // In the chooser Identity's PendingIntent opens, the user taps the account (below the status bar).
                    if (l.contains("identity: getSignInIntent")) {
                        app.getOutputStream().write("wait 3000\ntouch down 205 134\ntouch up 205 134\n".getBytes());
                        app.getOutputStream().flush();
                    }
                    // Signed out through Credential Manager, the user backs out of the chooser the next sign-in opens.
                    if (l.equals("[gmsdemo] signed out")) {
                        app.getOutputStream().write("wait 3000\nkey down 4\nkey up 4\n".getBytes());
                        app.getOutputStream().flush();
                    }
                }
            } catch (Exception ignored) {}
        }, "gms-app-output");
        // A daemon, so a child that never closes its output can't hold the test JVM open.
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass public static void stop() throws Exception {
        // app is null if setup failed before start(); the wait is capped at 10 seconds so teardown
        // can't hang.
        if (app != null) { app.destroy(); app.waitFor(10, TimeUnit.SECONDS); }
        google.close();
        mcs.close();
    }

    /** The push socket: logs the device in, then pushes one message for the app. */
    static void servePush() {
        // After close(), accept() throws; the catch swallows it and this check ends the loop.
        while (!mcs.isClosed()) {
            try (Socket s = mcs.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // The client's first two bytes and its first varint-length-prefixed frame body are
                // read and discarded unparsed.
                in.read();
                in.read();
                in.readNBytes((int) McsClientTest.varint(in));
                // The reply is the single byte 41, then two frames. The second, tag 8, carries the
                // push: field 3 "123456" is the sender the app logs and field 5 the target
                // package. The nested field 7 pair k/v shows up as "k=v" in the app's log.
                out.write(41);
                McsClientTest.frame(out, 3, Protobuf.writer().string(1, "x"));
                McsClientTest.frame(out, 8, Protobuf.writer().string(2, "m1").string(3, "123456").string(5, PKG)
                        .message(7, Protobuf.writer().string(1, "k").string(2, "v")).string(9, "p1"));
                out.flush();
                // Draining until end of stream keeps the socket open while the client stays
                // connected. try-with-resources then closes it and the loop accepts the next
                // connection.
                while (in.read() >= 0) { /* the client's acks, until it goes */ }
            } catch (Exception ignored) {}
        }
    }

    /** The app's log line that starts with {@code start}, waited for. */
    static String line(String start) throws Exception {
        // 1800 passes of 50 ms wait at most 90 seconds. Each pass rescans the whole list, so a
        // line logged before the call also matches, and the earliest matching line wins.
        for (int i = 0; i < 1800; i++) {
            for (String l : lines) if (l.startsWith("[gmsdemo] " + start)) return l;
            // A dead child can log nothing more, so the wait stops early and fails at once.
            if (!app.isAlive()) break;
            Thread.sleep(50);
        }
        // fail() throws an AssertionError; the return only satisfies the compiler.
        fail("no \"" + start + "\" from the app");
        return null;
    }

    @Test public void aPushReachesTheAppsReceiver() throws Exception {
        // The token has the form fake-<package>-<sender>, with sender 123456 taken from the app's
        // registration.
        assertEquals("[gmsdemo] registered: token=fake-" + PKG + "-123456 error=null", line("registered"));
        assertEquals("[gmsdemo] push from 123456: k=v", line("push"));
    }

    @Test public void aSignInWithNoAccountAddsOneThroughTheWindow() throws Exception {
        assertEquals("[gmsdemo] signed in as ada@example.com", line("sign"));
        // Some request posted to FakeGoogle must carry the sign-in code passed in
        // CALVEBEX_GMS_SIGNIN_CODE as Token, with ACCESS_TOKEN set to "1".
        assertTrue(google.forms.stream().anyMatch(f -> "abc".equals(f.get("Token")) && "1".equals(f.get("ACCESS_TOKEN"))));
    }

    @Test public void theSignInButtonOpensTheAccountChooserInTheApp() throws Exception {
        // The cancellation comes from the back key the reader thread sends when the app logs
        // "credential request SIWG".
        assertEquals("[gmsdemo] sign-in failed: android.credentials.GetCredentialException.TYPE_USER_CANCELED cancelled by the user",
                line("sign-in failed"));
    }

    @Test public void identitysSignInPendingIntentAnswersTheActivityThatStartedIt() throws Exception {
        // The result follows the tap the reader sends on "identity: getSignInIntent"; -1 is
        // Activity.RESULT_OK.
        assertEquals("[gmsdemo] identity result 5 -1 ada@example.com", line("identity result"));
    }

    @Test public void clearCredentialStateEndsTheSilentSignIn() throws Exception {
        assertEquals("[gmsdemo] auto sign-in as ada@example.com", line("auto sign-in as"));
        // The reader answers this line with a back press. The next silent sign-in attempt is
        // therefore expected to end as cancelled and not to pick the account again.
        line("signed out");
        assertEquals("[gmsdemo] auto sign-in failed: android.credentials.GetCredentialException.TYPE_USER_CANCELED"
                + " cancelled by the user", line("auto sign-in failed"));
    }

    @Test public void theFusedProviderIsAvailableAndFixesReachThePendingIntent() throws Exception {
        assertEquals("[gmsdemo] location availability status=0", line("location availability"));
        // Only the leading digits of the latitude are compared, so the rest of the fix may vary.
        assertTrue(line("location result").startsWith("[gmsdemo] location result fused 48.8"));
    }
}
