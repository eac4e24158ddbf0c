package com.calvebex.loader;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a job in a JVM of its own (its own environment, user.home and exit), for the broker-misc tests. */
final class BrokerMiscChild {
    private BrokerMiscChild() {}

    /** Starts {@code main} with args in a fresh JVM on this class path. */
    static Process start(Map<String, String> env, List<String> jvmArgs, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false"));
        cmd.addAll(jvmArgs);
        cmd.add(main);
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        return pb.start();
    }

    /** Runs to the end: the exit code, then the output. */
    static String[] run(Map<String, String> env, List<String> jvmArgs, String main, String... args) throws Exception {
        Process p = start(env, jvmArgs, main, args);
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
        return new String[] {String.valueOf(p.exitValue()), out};
    }

    /** Makes {@code m} the app's manifest, as Boot does at start. */
    static void setManifest(Manifest m) throws Exception {
        Field f = Boot.class.getDeclaredField("sManifest");
        f.setAccessible(true);
        f.set(null, m);
    }

    /** A text manifest: package {@code pkg} with the given application children. */
    static Manifest manifest(String pkg, String components) throws Exception {
        File f = File.createTempFile("AndroidManifest", ".xml");
        f.deleteOnExit();
        Files.writeString(f.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\"><application>" + components + "</application></manifest>");
        return Manifest.parse(f);
    }

    /** {@code idle}: the idle settings; {@code runlock}: take the run lock and hold it until stdin closes. */
    public static void main(String[] args) throws Exception {
        if ("idle".equals(args[0])) {
            System.out.println(BrokerIdle.enabled(false) + " " + BrokerIdle.enabled(true) + " "
                    + BrokerIdle.graceMs() + " " + BrokerIdle.firstAppGraceMs(BrokerIdle.graceMs()));
        } else if ("runlock".equals(args[0])) {
            setManifest(manifest("org.calvebex.locked", ""));
            RunLock.ensureHeld();
            System.out.println("ready");
            System.out.flush();
            System.in.read();
        }
    }
}
