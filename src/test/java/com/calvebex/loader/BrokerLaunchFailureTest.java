/*
 * Checks how SystemServer behaves when a service host cannot be launched or never attaches, and
 * which processes broadcasts start when those starts fail. Each case is a nested Robolectric class
 * run by runChild in a fresh JVM, judged by that JVM's exit status and combined output. The parent
 * removes CALVEBEX_BROKER_RUNTIME from the child's environment, optionally setting it to a script,
 * and passes a 5 s start timeout. Child expects immediate failures. HangChild gets a script that
 * only sleeps, and its launches are counted. BroadcastChild's failed starts are counted per
 * action.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A service host that cannot be launched (no runtime and no app bundle, as on a plain Linux host):
 * each start fails at once, instead of waiting for the failed one. Runs in a JVM of its own,
 * without CALVEBEX_BROKER_RUNTIME; so does one whose service host never attaches, and broadcasts
 * whose failed starts show which processes they start.
 */
public class BrokerLaunchFailureTest {
    @Test
    public void aFailedLaunchLeavesNoPendingStart() throws Exception {
        // A null runtime leaves the child with no CALVEBEX_BROKER_RUNTIME at all.
        runChild(Child.class, null);
    }

    @Test
    public void aHostThatNeverAttachesIsStoppedAndTheNextStartLaunchesAnew() throws Exception {
        File hang = File.createTempFile("hang", ".sh");
        hang.deleteOnExit();
        // exec replaces the shell by sleep, so the launched process is itself the one sleeping 600
        // s and never attaching.
        Files.writeString(hang.toPath(), "#!/bin/sh\nexec sleep 600\n");
        assertTrue(hang.setExecutable(true));
        String out = runChild(HangChild.class, hang.getPath());
        // split with limit -1 gives one more piece than there are matches: two "as a service host"
        // lines mean each of HangChild's two attempts launched a new host. The output is the
        // failure message.
        assertEquals(out, 2, out.split("as a service host", -1).length - 1);
    }

    @Test
    public void anotherAppsBroadcastStartsOnlyAnExportedReceiversProcess() throws Exception {
        String out = runChild(BroadcastChild.class, null);
        // The first broadcast comes from the example app, and the c2dm receiver's process is
        // expected to be started once for it.
        assertEquals(out, 1, out.split("c2dm.intent.RECEIVE -> org.calvebex.gmsdemo: start FAILED", -1).length - 1);
        // The receiver that is not exported: only the package's own broadcast starts it.
        assertEquals(out, 1, out.split("gmsdemo.FIX -> org.calvebex.gmsdemo: start FAILED", -1).length - 1);
    }

    /**
     * Builds a java command on this JVM's class path that runs JUnitCore on the child class. A few
     * Robolectric and example settings are forwarded only when set here.
     */
    private static String runChild(Class<?> child, String runtime) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dcalvebex.broker.startTimeoutMs=5000"));
        for (String p : List.of("robolectric.usePreinstrumentedJars", "robolectric.offline",
                "robolectric.dependency.dir", "user.home", "calvebex.example.apk"))
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.addAll(List.of("org.junit.runner.JUnitCore", child.getName()));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // The child must not inherit a runtime from this JVM; only an explicit one is put back.
        pb.environment().remove("CALVEBEX_BROKER_RUNTIME");
        if (runtime != null) pb.environment().put("CALVEBEX_BROKER_RUNTIME", runtime);
        Process p = pb.start();
        // Output is read to its end before waiting, so a child that fills the pipe cannot block on
        // it. Exit code 0 means the child's JUnit run passed.
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(out, 0, p.exitValue());
        return out;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Child {
        @Test
        public void eachStartFailsAtOnce() throws Exception {
            // Two attempts in a row: each must fail with "no installed app bundle" in under 3 s,
            // below the 5 s start timeout, showing the first failure leaves no pending start for
            // the second to wait on.
            SystemServer server = new SystemServer();
            server.addPackage(TestBroker.APK);
            for (int attempt = 0; attempt < 2; attempt++) {
                long started = System.nanoTime();
                try {
                    server.ensureRunning(TestBroker.PKG);
                    fail("started without a runtime");
                } catch (IllegalStateException e) {
                    assertTrue(e.getMessage(), e.getMessage().contains("no installed app bundle"));
                }
                assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(3));
            }
        }
    }

    /** Broadcasts to the Google-services test app, from another package and from itself. */
    @RunWith(RobolectricTestRunner.class)
    public static class BroadcastChild {
        @Test
        public void broadcastsOfAnotherAppAndOfItself() throws Exception {
            SystemServer server = new SystemServer();
            // The Google-services test app sits two directories above the example APK. For
            // example, .../a/b/app.apk leads to .../a/gms/gms.apk.
            server.addPackage(new File(new File(TestBroker.APK).getParentFile().getParentFile(), "gms/gms.apk").getPath());
            String gms = "org.calvebex.gmsdemo";
            // The first argument is the sending package. With no runtime every start fails, and
            // the parent counts lines of the form "<action> -> <package>: start FAILED".
            server.broadcast(TestBroker.PKG, null, new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(gms));
            server.broadcast(TestBroker.PKG, null, new Intent(gms + ".FIX").setPackage(gms));
            // Only this self-sent FIX may start the non-exported receiver's process; the one sent
            // from the example app above must not.
            server.broadcast(gms, null, new Intent(gms + ".FIX").setPackage(gms));
        }
    }

    /** Its service host never attaches: each start times out, and that host is stopped. */
    @RunWith(RobolectricTestRunner.class)
    public static class HangChild {
        @Test
        public void eachStartTimesOutAndStopsItsHost() throws Exception {
            SystemServer server = new SystemServer();
            server.addPackage(TestBroker.APK);
            for (int attempt = 0; attempt < 2; attempt++) {
                // Each attempt must time out after the 5 s start timeout from the parent.
                assertThrows(TimeoutException.class, () -> server.ensureRunning(TestBroker.PKG));
                // Then, within 10 s, no descendant process may still be alive: the host that never
                // attached was stopped. It is polled every 100 ms.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                while (ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive)) {
                    assertTrue("the host that never attached still runs", System.nanoTime() < deadline);
                    Thread.sleep(100);
                }
            }
        }
    }
}
