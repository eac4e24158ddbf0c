/*
 * Starts the stock app twice, each time in a child JVM that runs RobolectricHost in broker mode on
 * the same --android-root, and keeps each run's output lines in runs (index 0 for the first run, 1
 * for the second). runTwice writes the files the host reads before the first start: a file in the
 * home Downloads folder, the installer record and a menu script that only the second run gets as
 * host input. run types the user's name as the first line of standard input, reads lines until the
 * app reports done (and, on the menu run, the language menu is shown), and kills the child before
 * returning. The tests look lines up by prefix in one run; the preferences test depends on the
 * second run reading what the first left on the shared root.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stock-calls APK (src/test/fixtures/stock) run as the launcher runs it, twice on one android
 * root, in a JVM of its own ({@code RobolectricHost --broker Boot --apk}): each of its stock calls
 * answered by the runtime's part. The user confirms the first prompt on standard input.
 */
public class StockCallsTest {
    private static File root;
    /**
     * Filled in start order by runTwice; tests index it 0 and 1.
     */
    private static final List<List<String>> runs = new ArrayList<>();

    @BeforeClass public static void runTwice() throws Exception {
        root = Files.createTempDirectory("stock").toFile();
        File downloads = new File(root, "home/Downloads");
        downloads.mkdirs();
        Files.writeString(new File(downloads, "hello.txt").toPath(), "hello from the host");
        Files.writeString(new File(root, "installers.properties").toPath(), "org.calvebex.stock=com.android.vending\n");
        // Read by the host only in the second run, as its input script.
        Files.writeString(new File(root, "menu.txt").toPath(), "wait 1000\nmenu language -\nquit\n");
        for (int i = 0; i < 2; i++) runs.add(run(i == 1));
    }

    /** One start; with {@code menu}, the host's language menu then clears the app's languages. */
    private static List<String> run(boolean menu) throws Exception {
        // stock.apk sits in a "stock" directory beside the directory that holds the example APK.
        String apk = new File(new File(System.getProperty("calvebex.example.apk")).getParentFile().getParentFile(),
                "stock/stock.apk").getPath();
        // Uses this JVM's java binary and class path, so the child runs the same classes as the
        // test; the opens and exports give the host access to JDK internals it uses.
        List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "--add-opens", "java.base/java.io=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.www.protocol.https=ALL-UNNAMED",
                "-Duser.home=" + new File(root, "home")));
        // Robolectric settings are forwarded only when set here, so the child resolves its
        // dependencies the same way.
        for (String p : List.of("robolectric.usePreinstrumentedJars", "robolectric.offline", "robolectric.dependency.dir"))
            if (System.getProperty(p) != null) cmd.add("-D" + p + "=" + System.getProperty(p));
        cmd.addAll(List.of("com.calvebex.host.RobolectricHost", "--broker", Boot.class.getName(), "--apk", apk,
                "--android-root", new File(root, "CalveBex/s1").getPath()));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("CALVEBEX_BROKER_APKS", apk);
        pb.environment().put("CALVEBEX_BROKER_ROOT", new File(root, "broker").getPath());
        pb.environment().put("CALVEBEX_BROKER_READY_FILE", new File(root, "ready").getPath());
        pb.environment().put("CALVEBEX_HOST_SPOOL", Files.createTempDirectory(root.toPath(), "spool").toString());
        pb.environment().put("CALVEBEX_INSTALLER_RECORD_FILE", new File(root, "installers.properties").getPath());
        pb.environment().put("CALVEBEX_DOCPICK_TEST_PATHS", new File(volume(), "Download").getPath());
        pb.environment().put("CALVEBEX_USER_VERIFICATION_HOST", "1");
        pb.environment().put("CALVEBEX_TV_MODE", "1");
        // Removing variables inherited from the test's own environment keeps the runs independent
        // of the machine running them.
        pb.environment().remove("CALVEBEX_USER_FOLDERS");
        // Only the menu run gets host input; the other run removes any inherited value.
        if (menu) pb.environment().put("CALVEBEX_HOST_INPUT", new File(root, "menu.txt").getPath());
        else pb.environment().remove("CALVEBEX_HOST_INPUT");
        Process p = pb.start();
        List<String> out = new ArrayList<>();
        try (OutputStream in = p.getOutputStream();
             BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // The first line of standard input answers the first prompt with the current user's
            // name.
            in.write((System.getProperty("user.name") + "\n").getBytes(StandardCharsets.UTF_8));
            in.flush();
            // Force-kills the child after 150 s, so readLine returns null and the loop below ends;
            // as a daemon it does not keep the test JVM alive.
            Thread killer = new Thread(() -> {
                try {
                    if (!p.waitFor(150, TimeUnit.SECONDS)) p.destroyForcibly();
                } catch (InterruptedException ignored) {
                }
            });
            killer.setDaemon(true);
            killer.start();
            // On the first run shown starts true, so only the done line is needed; the menu run
            // must also see the language menu line. End of output stops either run.
            boolean done = false, shown = !menu;
            for (String line; !(done && shown) && (line = r.readLine()) != null; ) {
                out.add(line);
                done |= line.equals("[stock] done");
                shown |= line.contains("languages menu");
            }
        } finally {
            // The child is always killed and waited for, so the second run never shares the root
            // with a live first run.
            p.destroyForcibly().waitFor();
        }
        return out;
    }

    /** The one shared-storage path the host adopts under its home. */
    private static File volume() {
        // Path under the temporary home where the host adopts the shared volume; tests compare
        // paths against it.
        return new File(root, "home/Library/Caches/MacApk/storage/emulated/0");
    }

    /** The line of run {@code i} that starts with {@code [stock] prefix}. */
    private static String line(int i, String prefix) {
        return lineOf(i, "[stock] " + prefix);
    }

    /**
     * Returns the first matching line of that run; the failure message lists the whole run.
     */
    private static String lineOf(int i, String start) {
        for (String l : runs.get(i)) if (l.startsWith(start)) return l;
        throw new AssertionError("no " + start + " in\n" + String.join("\n", runs.get(i)));
    }

    @Test public void userAgentIsSentExactlyAsHttpAgent() {
        String l = line(0, "user-agent");
        // Cuts out the text between " sent=" and " http.agent="; 6 and 12 are those markers'
        // lengths.
        String sent = l.substring(l.indexOf(" sent=") + 6, l.indexOf(" http.agent="));
        assertTrue(l, sent.startsWith("Dalvik/2.1.0 (Linux; U; Android "));
        assertEquals(l, l.substring(l.indexOf(" http.agent=") + 12), sent);
    }

    @Test public void wifiIsThisMachinesLink() throws Exception {
        String l = line(0, "wifi");
        java.net.NetworkInterface up = null;
        // Picks the first interface that is up, not loopback, not virtual and has an IPv4 address;
        // with none, the app must report Wi-Fi as disabled.
        for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            if (up == null && n.isUp() && !n.isLoopback() && !n.isVirtual()
                    && n.inetAddresses().anyMatch(a -> a instanceof java.net.Inet4Address)) up = n;
        if (up == null) {
            assertTrue(l, l.contains("enabled=false"));
            return;
        }
        String ip = up.inetAddresses().filter(a -> a instanceof java.net.Inet4Address).findFirst().get().getHostAddress();
        // The SSID must be that interface's name in quotes, and the IP its first IPv4 address.
        assertTrue(l, l.contains("enabled=true ssid=\"" + up.getName() + "\""));
        assertTrue(l, l.contains(" ip=" + ip + " scan=true results="));
    }

    @Test public void tvModeIsTheModeTypeAndTheConfiguration() {
        assertEquals("[stock] tv mode=4 config=4 leanback=true", line(0, "tv"));
    }

    /** Its roots answer; a tree the user picks lists, reads and takes a new document through the resolver. */
    @Test public void documentsProviderIsInstalledAtItsAuthority() throws Exception {
        assertEquals("[stock] documents roots=0", line(0, "documents roots"));
        assertEquals("[stock] documents children=1 read=hello from the host created=content://"
                + "com.android.externalstorage.documents/tree/primary%3ADownload/document/primary%3ADownload%2Fmade.txt",
                line(0, "documents children"));
        assertEquals("made by the app", Files.readString(new File(root, "home/Downloads/made.txt").toPath()));
    }

    @Test public void preferencesWrittenByOneStartAreReadByTheNext() {
        // The first start reads -1 and the next reads 0; the preferences file must exist under the
        // shared root's data directory.
        assertEquals("[stock] prefs-read count=-1", line(0, "prefs"));
        assertEquals("[stock] prefs-read count=0", line(1, "prefs"));
        assertTrue(new File(root, "CalveBex/s1/data/data/org.calvebex.stock/shared_prefs/stock.xml").isFile());
    }

    /** The app's slot shares one volume, adopted as the host's one path, its Download the user's. */
    @Test public void externalStorageIsTheSharedStorage() throws Exception {
        String sdcard = volume().getPath();
        assertEquals("[stock] storage state=mounted root=" + sdcard + " files=" + sdcard
                + "/Android/data/org.calvebex.stock/files downloads=" + sdcard + "/Download", line(0, "storage"));
        // readSymbolicLink returns the stored target, so the links must point exactly at
        // CalveBex/sdcard and at the home Downloads folder.
        assertEquals(new File(root, "CalveBex/sdcard").toPath(), Files.readSymbolicLink(volume().toPath()));
        assertEquals(new File(root, "home/Downloads").toPath(), Files.readSymbolicLink(new File(root, "CalveBex/sdcard/Download").toPath()));
    }

    @Test public void installerIsTheOneOfRecord() {
        assertEquals("[stock] installer of-record=com.android.vending source=com.android.vending", line(0, "installer"));
    }

    @Test public void systemPaletteIsTheHostAccentsOverlay() {
        // The expected colour comes from the same overlay computed here from the host's accent
        // colour, so the test holds for any accent.
        int argb = com.calvebex.loader.monet.MonetOverlay.overlayFor(NativeCocoa.accentColor(), 0.0).get("system_accent1_500");
        assertEquals("[stock] colours accent1_500=" + Integer.toHexString(argb), line(0, "colours"));
    }

    @Test public void appLanguagesBecomeTheConfiguration() {
        // Only the first run is checked here, before the menu run clears the app's languages.
        assertEquals("[stock] languages app=fr-FR config=fr-FR hello=Bonjour", line(0, "languages"));
        // The host's language menu offers the app's languages and clears its choice.
        assertEquals("I/HostInput: languages menu fr, selected ", lineOf(1, "I/HostInput: languages menu"));
    }

    @Test public void userVerificationSucceedsAndCancels() {
        // The first run must report availability, then one success and one cancellation in turn.
        assertEquals("[stock] biometric can=0 secure=true", line(0, "biometric can"));
        assertEquals("[stock] biometric succeeded type=1", line(0, "biometric succeeded"));
        assertEquals("[stock] biometric error=5 User verification was canceled", line(0, "biometric error"));
    }
}
