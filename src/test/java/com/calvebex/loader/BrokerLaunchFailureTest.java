package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A service host that cannot be launched (no runtime and no app bundle, as on a plain Linux host):
 * each start fails at once, instead of waiting for the failed one. Runs in a JVM of its own,
 * without CALVEBEX_BROKER_RUNTIME.
 */
public class BrokerLaunchFailureTest {
    @Test
    public void aFailedLaunchLeavesNoPendingStart() throws Exception {
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dcalvebex.broker.startTimeoutMs=5000"));
        for (String p : List.of("robolectric.usePreinstrumentedJars", "robolectric.offline",
                "robolectric.dependency.dir", "user.home", "calvebex.example.apk"))
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.addAll(List.of("org.junit.runner.JUnitCore", Child.class.getName()));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("CALVEBEX_BROKER_RUNTIME");
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(out, p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(out, 0, p.exitValue());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Child {
        @Test
        public void eachStartFailsAtOnce() throws Exception {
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
}
