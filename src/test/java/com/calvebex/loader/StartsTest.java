/*
 * Runs the starts app once, in a child JVM started through BrokerMiscChild as RobolectricHost in
 * broker mode, and keeps its whole output in out for the tests to search. runTheApp first installs
 * the example app with the install helper into a temporary registry, then builds the child's
 * environment, the FIFO used as host input and the JVM options. A reader thread collects the
 * child's lines, types the scripted answer whenever a prompt line appears, and writes the sign-in
 * return URL into the FIFO; it stops at "[starts] done" or when the 180 s join runs out, after
 * which the child is killed. Tests then only match lines in out with saw and lineStarting, apart
 * from the cross-app test, which starts a second child from the example app's bundle with the same
 * jvmArgs.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The activity-starts app (src/test/fixtures/starts) run as the host launcher runs it
 * ({@code RobolectricHost --broker Boot --apk starts.apk}) in a JVM of its own: it makes each
 * kind of start with the stock calls, the user answers the host's prompts and panels on its
 * input, and each test reads what came back to the app.
 */
public class StartsTest {
    /**
     * Appears both in the host's prompt text and in the expected log lines.
     */
    private static final String PKG = "org.calvebex.starts";
    private static File dir;
    private static String out;
    /**
     * Kept static so the cross-app test can start a second child with the same options as the
     * first.
     */
    private static List<String> jvmArgs;

    @BeforeClass
    public static void runTheApp() throws Exception {
        dir = Files.createTempDirectory("starts").toFile();
        // Two levels above the example APK, e.g. T/example/example.apk gives T; starts.apk,
        // peer.apk and the host native library are all found under it.
        String target = new File(System.getProperty("calvebex.example.apk")).getParentFile().getParent();
        // The picker test expects the app to read this exact text back.
        Files.writeString(new File(dir, "in.txt").toPath(), "hello from the host\n");
        File reg = new File(dir, "reg/installed-packages.tsv");
        reg.getParentFile().mkdirs();
        // The example app is installed as a user installs it: the helper makes its bundle, where starts of its activities go.
        ProcessBuilder install = new ProcessBuilder("stubs/calvebex-installhelper", "install", "--apk",
                target + "/example/example.apk", "--source", "android", "--json").redirectErrorStream(true);
        // The helper writes the same registry file that the host child is later given, so the
        // example app is installed when the starts app runs.
        install.environment().put("CALVEBEX_INSTALLED_REGISTRY", reg.getPath());
        Process helper = install.start();
        // Drains the helper's output before waitFor, so a full pipe cannot stall it.
        helper.getInputStream().readAllBytes();
        assertEquals(0, helper.waitFor());
        Map<String, String> env = new HashMap<>();
        env.put("CALVEBEX_BROKER_APKS", target + "/starts/starts.apk");
        env.put("CALVEBEX_BROKER_READY_FILE", dir + "/ready");
        env.put("CALVEBEX_BROKER_ROOT", dir + "/root");
        env.put("CALVEBEX_HOST_SPOOL", dir + "/spool");
        env.put("CALVEBEX_INSTALLED_REGISTRY", reg.getPath());
        env.put("CALVEBEX_STAGING_DIR", dir + "/staging");
        env.put("CALVEBEX_ANDROID_ROOT", dir + "/android");
        // Camera and Bluetooth connect are answered by these settings; record_audio is not listed,
        // so the host prompts and the reader types the answer.
        env.put("CALVEBEX_PERMISSION_ANSWER", "camera=allow,bluetooth_connect=allow");
        env.put("CALVEBEX_SPECIAL_ACCESS", "SYSTEM_ALERT_WINDOW=allow");
        env.put("STARTS_DEMO", "1");
        // The host's input: a pipe the sign-in window's return is handed over through.
        File input = new File(dir, "input");
        // Needs mkfifo and a Unix file system; the exit code must be 0 or the sign-in step cannot
        // be driven.
        assertEquals(0, new ProcessBuilder("mkfifo", input.getPath()).start().waitFor());
        env.put("CALVEBEX_HOST_INPUT", input.getPath());
        env.put("STARTS_APK", target + "/example/peer.apk");
        jvmArgs = List.of("-Duser.home=" + dir + "/home", "-Djava.awt.headless=true",
                "-Drobolectric.offline=true", "-Drobolectric.dependency.dir=" + System.getProperty("robolectric.dependency.dir"),
                "-Dcalvebex.host.natives=" + target + "/native/libcalvebexhost.so",
                "-Dcalvebex.media.natives=" + System.getProperty("calvebex.media.natives"),
                "--add-opens", "java.base/java.io=ALL-UNNAMED");
        Process p = BrokerMiscChild.start(env, jvmArgs, "com.calvebex.host.RobolectricHost",
                "--broker", Boot.class.getName(), "--apk", target + "/starts/starts.apk");
        // The user's answers, typed as each prompt or panel shows.
        Map<String, String> answers = Map.of("Allow " + PKG + " to use record_audio?", "n",
                "Open a file [text/plain]", dir + "/in.txt", "Save as (note.txt)", dir + "/note.txt", "Open a file [image/*]", "");
        StringBuilder log = new StringBuilder();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                OutputStream in = p.getOutputStream();
                for (String line; (line = r.readLine()) != null; ) {
                    log.append(line).append('\n');
                    // Every answer whose key starts the line is written with a newline and flushed
                    // at once, since the child waits on its standard input.
                    for (Map.Entry<String, String> a : answers.entrySet())
                        if (line.startsWith(a.getKey())) {
                            in.write((a.getValue() + "\n").getBytes());
                            in.flush();
                        }
                    if (line.contains("[applinks] sign-in opened"))
                        try (OutputStream pipe = new java.io.FileOutputStream(input)) {
                            pipe.write("url vdlink://open/cb?code=1\n".getBytes());
                        }
                    // The loop ends at the app's done line; any exception ends the thread quietly,
                    // and tests then fail on the lines that are missing from out.
                    if (line.equals("[starts] done")) break;
                }
            } catch (Exception ignored) {
            }
        });
        reader.start();
        // Waits at most 180 s for the reader, then kills the child whether or not it finished, and
        // gives it up to 10 s to exit.
        reader.join(180_000);
        p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        out = log.toString();
    }

    @AfterClass
    public static void cleanUp() {
        deleteTree(dir);
    }

    /**
     * Depth-first: children are deleted before their directory; listFiles gives null for a plain
     * file, which ends the recursion.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static void saw(String line) {
        // Appending "\n" means the text must end a line; since it can still start mid-line, a
        // longer line that ends with it also matches.
        assertTrue(line + " in:\n" + out, out.contains(line + "\n"));
    }

    private static String lineStarting(String prefix) {
        // Returns the first line with the prefix; if none has it, the failure message carries the
        // whole log.
        for (String l : out.split("\n")) if (l.startsWith(prefix)) return l;
        throw new AssertionError(prefix + " not in:\n" + out);
    }

    @Test
    public void ownActivityStartsAndItsResultReachesTheCaller() {
        saw("[starts] Second created with stressed");
        saw("[starts] result 1 -1 desserts");
    }

    @Test
    public void anActivityThatFinishesInOnCreateIsDestroyedWithoutBeingStarted() {
        saw("[starts] Second destroyed");
        // Finishing in onCreate must skip onStart and onResume entirely, and no "cannot start"
        // error may be logged.
        assertFalse(out, out.contains("[starts] Second started") || out.contains("[starts] Second resumed"));
        assertFalse(out, out.contains("cannot start"));
    }

    @Test
    public void permissionRequestIsAnsweredAndCheckSelfPermissionFollows() {
        // CAMERA allowed by the setting, RECORD_AUDIO denied at the typed prompt.
        saw("[starts] permissions 2 [android.permission.CAMERA, android.permission.RECORD_AUDIO] [0, -1] camera 0");
    }

    @Test
    public void nearbyDevicesAllowedTheGattServerGetsTheCentralAndRfcommConnects() {
        saw("[starts] permissions 14 [android.permission.BLUETOOTH_CONNECT, android.permission.BLUETOOTH_ADVERTISE] [0, 0] camera 0");
        saw("[starts] advertising");
        // The simulated device visits the advertised server as a central: it reads, writes its name and subscribes.
        saw("[starts] gatt state 2");
        saw("[starts] gatt read");
        saw("[starts] gatt write " + SimBleDevice.NAME);
        saw("[starts] gatt subscribe 1 connected 1 notify 0");
        saw("[starts] rfcomm echo abc");
    }

    @Test
    public void pickersHandOutUrisTheAppReadsAndWrites() throws Exception {
        // Request 3 opens in.txt and must read its content; request 4 saves to note.txt, and the
        // file on disk must then hold what the app wrote.
        assertTrue(lineStarting("[starts] result 3 -1 content://").endsWith(" read hello from the host"));
        assertTrue(lineStarting("[starts] result 4 -1 content://").endsWith(" wrote"));
        assertEquals("written by starts\n", Files.readString(new File(dir, "note.txt").toPath()));
    }

    @Test
    public void installIntentAndSessionInstallIntoTheRegistry() {
        saw("[starts] result 6 -1 install 1");
        saw("[starts] session 0 org.calvebex.peer");
    }

    @Test
    public void uninstallIntentRemovesThePackage() throws Exception {
        saw("[starts] result 13 -1 install 1");
        // The tab ends the package field, so a longer package name starting with org.calvebex.peer
        // cannot make this pass.
        assertFalse(Files.readString(new File(dir, "reg/installed-packages.tsv").toPath()).contains("org.calvebex.peer\t"));
        assertFalse(new File(dir, "reg/org.calvebex.peer.app").exists());
    }

    @Test
    public void anotherAppsActivityGoesToItsInboxAndTheAppRunFromItsBundleStartsIt() throws Exception {
        saw("[starts] other app sent");
        // Starts aimed at the example app land in its bundle's .calvebex/intents inbox; exactly
        // one envelope is expected.
        File android = new File(dir, "reg/org.calvebex.example.app/Contents/android");
        File[] sent = new File(android, ".calvebex/intents").listFiles();
        assertEquals(1, sent.length);
        assertTrue(sent[0].getName().endsWith(IntentEnvelope.SUFFIX));
        // The example app, run from its bundle (the envelope has waited out the starts run), takes it as its root.
        Process p = BrokerMiscChild.start(Map.of("CALVEBEX_ANDROID_ROOT", android.getPath(), "CALVEBEX_XAPP_TTL_MS", "900000"),
                jvmArgs, "com.calvebex.host.RobolectricHost", Boot.class.getName(), "--apk", System.getProperty("calvebex.example.apk"));
        // Kills the child after 120 s, so readLine returns null and the loop below cannot wait
        // forever.
        CompletableFuture.delayedExecutor(120, TimeUnit.SECONDS).execute(p::destroyForcibly);
        String recv = "I/Mac.apk.XAPP: [XAPP] recv org.calvebex.example.Main from " + PKG + " -> ROOT", line;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            // Reads until a line starts with the expected receive message, or until the output
            // ends.
            do line = r.readLine(); while (line != null && !line.startsWith(recv));
            assertTrue(recv, line != null);
        } finally {
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void webUrlsGoToTheHostBrowserAndCustomTabsToATab() {
        // Links of another host, and of the app's own host that it has not verified, leave the app.
        saw("I/ActivityHost: web link: https://example.com/ -> host");
        saw("I/ActivityHost: web link: https://vd.example.test/x -> host");
        saw("[starts] refused vdlink://elsewhere");
        saw("[starts] customtabs-providers 1");
        saw("[starts] customtabs bound android.support.customtabs.ICustomTabsService");
        saw("I/Mac.apk.BrowserTab: tab 1: https://vd.example.test/tab (a URL this app handles itself: not sent back)");
    }

    @Test
    public void theLocationSettingsScreenOpensTheHostsLocationServicesPage() {
        saw("I/ActivityHost: location settings: x-apple.systempreferences:com.apple.preference.security (+25 bytes) -> host");
        saw("[starts] location settings sent");
    }

    @Test
    public void aWebSignInOpensTheSignInWindowWhoseReturnOpensTheAppsLink() {
        saw("I/Mac.apk.AppLinks: [applinks] sign-in opened in the Mac.apk window; returns to vdlink://open/cb"
                + " (a link scheme of " + PKG + ") = true");
        // The sign-in URL must not also be handed to the host browser.
        assertFalse(out, out.contains("web link: https://auth.example.test"));
        saw("[starts] link vdlink://open/cb?code=1");
    }

    @Test
    public void specialAccessScreenAsksTheHelperAndTheSettingFollows() {
        saw("[starts] result 8 -1 overlays true");
    }

    @Test
    public void refusedAndCancelledStarts() {
        // An activity the manifest does not declare is refused; a cancelled panel gives RESULT_CANCELED.
        saw("[starts] refused ActivityNotFoundException");
        saw("[starts] result 5 0");
        List<String> failed = new ArrayList<>();
        // Lines containing " failed: " from the host are allowed; only the app's own "[starts]"
        // lines must have none.
        for (String l : out.split("\n")) if (l.contains(" failed: ")) failed.add(l);
        assertTrue(failed.toString(), failed.stream().noneMatch(l -> l.startsWith("[starts]")));
    }
}
