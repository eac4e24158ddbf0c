package com.calvebex.loader;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app runs as itself: APKs of the tests' own (src/test/fixtures/selfapp) started as the host
 * launcher starts them, Boot in the Robolectric host in a JVM of its own; the app logs what it
 * sees of itself.
 */
public class AppIdentityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final File DIR = new File(new File(TestBroker.APK).getParentFile().getParentFile(), "selfapp");

    /**
     * The output of the app's start. The script alternates lines to wait for and host-input
     * commands ("> ..."), typed on the run's standard input once the line before them has shown;
     * the run is ended after the last awaited line (or after two minutes).
     */
    private String start(String apk, String... script) throws Exception {
        File root = tmp.newFolder();
        Process p = BrokerMiscChild.start(Map.of("CALVEBEX_ANDROID_ROOT", root + "/android",
                        "CALVEBEX_HOST_INPUT", "-", "CALVEBEX_PRESENT_DIR", root + "/frames"),
                List.of(), "com.calvebex.host.RobolectricHost", Boot.class.getName(), "--apk", new File(DIR, apk).getPath());
        StringBuilder out = new StringBuilder();
        Thread watchdog = new Thread(() -> {
            try {
                if (!p.waitFor(120, TimeUnit.SECONDS)) p.destroyForcibly();
            } catch (InterruptedException e) {
                p.destroyForcibly();
            }
        });
        watchdog.start();
        int next = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
             Writer input = new OutputStreamWriter(p.getOutputStream())) {
            for (String line; next < script.length && (line = r.readLine()) != null; ) {
                out.append(line).append('\n');
                if (!line.contains(script[next])) continue;
                for (next++; next < script.length && script[next].startsWith("> "); next++)
                    input.write(script[next].substring(2) + "\n");
                input.flush();
            }
        } finally {
            p.destroyForcibly();
            watchdog.interrupt();
        }
        return out.toString();
    }

    @Test
    public void theAppSeesItsPackageResourcesThemeAndComponents() throws Exception {
        String apk = new File(DIR, "selfapp.apk").getPath();
        String signer = new BigInteger(1, MessageDigest.getInstance("SHA-256")
                .digest(ApkVerification.of(apk).signers.get(0))).toString(16);
        String out = start("selfapp.apk", "[selfapp] pm link", "> resize 914 411", "[selfapp] configuration",
                "> url selfapp://open/x", "[selfapp] opened", "> frame", "windows=");
        for (String line : new String[] {"application org.calvebex.selfapp",
                "package org.calvebex.selfapp in org.calvebex.selfapp.SelfApp of org.calvebex.selfapp resolver org.calvebex.selfapp",
                "strings Hello Bonjour", "info target 34 apk selfapp.apk data true",
                "current org.calvebex.selfapp.SelfApp", "window fullscreen true actionbar false",
                "pm link org.calvebex.selfapp.Popup exported true work Self signer " + signer,
                "configuration landscape", "opened selfapp://open/x floating true"})
            assertTrue(line + " in\n" + out, out.contains("[selfapp] " + line + "\n"));
        // The dialog-themed activity is presented over the one below it.
        assertTrue(out, out.contains(" windows=2 "));
    }

    @Test
    public void anApplicationWithoutAClassStartsTheStockOne() throws Exception {
        String out = start("bare.apk", "[selfapp] pm link");
        assertTrue(out, out.contains("[selfapp] package org.calvebex.bare in android.app.Application of org.calvebex.bare resolver org.calvebex.bare\n"));
        assertTrue(out, out.contains("[selfapp] info target 30 apk bare.apk data true\n"));
        assertTrue(out, out.contains(" work null signer none\n"));
    }
}
