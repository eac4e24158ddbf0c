/*
 * Checks the broker's smaller helpers on a plain JVM: permission groups by target SDK, the TV-mode
 * switch, the idle-exit policy and its environment settings, Windows command-line splitting and
 * runtime launch, radio fallbacks, the run lock, and how an exit is attributed to a declared
 * process. Settings that come from the environment, and the lock that needs a second holder, are
 * exercised in a child process through BrokerMiscChild, whose output the test reads. The exit
 * tests share exitManifest and use GuestLoader so that a Guest frame sits on a thread's stack the
 * way an app class would.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The broker's smaller jobs that run on a plain JVM. */
public class BrokerMiscTest {
    /**
     * Per-test scratch directories, deleted after each test; the Windows runtime data and the
     * run-lock home folder both live here.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String RPG = "android.permission.";

    @Test
    public void permissionGroupsFollowTheTargetSdk() {
        // The second argument is the app's target SDK, which decides whether a permission is a
        // runtime one and which group it falls in.
        assertEquals(RuntimePermissionGroups.GROUP_CAMERA, RuntimePermissionGroups.groupOf(RPG + "CAMERA", 23));
        // Not yet a runtime permission at the app's level, and untracked ones, get no dialog.
        assertNull(RuntimePermissionGroups.groupOf(RPG + "BLUETOOTH_SCAN", 30));
        assertNull(RuntimePermissionGroups.groupOf(RPG + "INTERNET", 34));
        // CALL_LOG folds into PHONE below Pie.
        assertEquals(RuntimePermissionGroups.GROUP_PHONE, RuntimePermissionGroups.groupOf(RPG + "READ_CALL_LOG", 27));
        // From 28 the same permission has its own CALL_LOG group, so the boundary lies exactly
        // between 27 and 28.
        assertEquals(RuntimePermissionGroups.GROUP_CALL_LOG, RuntimePermissionGroups.groupOf(RPG + "READ_CALL_LOG", 28));
        // At target 30 BLUETOOTH_SCAN is implied by the legacy pair, returned as BLUETOOTH then
        // BLUETOOTH_ADMIN whatever the set's order; at 31 nothing implies it.
        assertEquals(List.of(RPG + "BLUETOOTH", RPG + "BLUETOOTH_ADMIN"), RuntimePermissionGroups.implicitSources(
                RPG + "BLUETOOTH_SCAN", 30, Set.of(RPG + "BLUETOOTH_ADMIN", RPG + "BLUETOOTH")));
        assertTrue(RuntimePermissionGroups.implicitSources(RPG + "BLUETOOTH_SCAN", 31, Set.of(RPG + "BLUETOOTH")).isEmpty());
        // The background body-sensors permission is recognised as background, and its foreground
        // counterpart comes back as a one-element list.
        assertTrue(RuntimePermissionGroups.isBackground(RuntimePermissionGroups.PERM_BODY_SENSORS_BACKGROUND));
        assertEquals(List.of(RuntimePermissionGroups.PERM_BODY_SENSORS),
                RuntimePermissionGroups.foregroundOf(RuntimePermissionGroups.PERM_BODY_SENSORS_BACKGROUND));
        // POST_NOTIFICATIONS counts as already granted for targets up to 32 and must be asked for
        // from 33.
        assertTrue(RuntimePermissionGroups.notificationsPreGranted(RuntimePermissionGroups.PERM_POST_NOTIFICATIONS, 32));
        assertFalse(RuntimePermissionGroups.notificationsPreGranted(RuntimePermissionGroups.PERM_POST_NOTIFICATIONS, 33));
        // Prompt names are lowercase keys, with a _background suffix for the background variant of
        // a group.
        assertEquals("camera", RuntimePermissionGroups.promptName(RPG + "CAMERA"));
        assertEquals("location_background",
                RuntimePermissionGroups.backgroundPromptName(RuntimePermissionGroups.PERM_ACCESS_BACKGROUND_LOCATION));
        assertTrue(RuntimePermissionGroups.all().contains(RPG + "READ_CONTACTS"));
    }

    @Test
    public void tvModeIsOffUnlessTheEnvironmentSaysOneOrTrue() {
        // The test JVM's environment does not turn TV mode on, so isEnabled is false and the UI
        // mode type is the normal one.
        assertFalse(TvMode.isEnabled());
        assertEquals(Configuration.UI_MODE_TYPE_NORMAL, TvMode.uiModeType());
        // parse ignores case and also accepts "1"; any other text, the empty string and null all
        // read as off.
        assertTrue(TvMode.parse("TRUE") && TvMode.parse("1"));
        assertFalse(TvMode.parse("yes") || TvMode.parse("") || TvMode.parse(null));
    }

    @Test
    public void brokerIdleSettingsAndPolicy() throws Exception {
        // With 0 as the first argument the broker stops once the third minus the second reaches
        // the fourth: 61000 − 1000 = 60000 stops, 60999 − 1000 = 59999 does not; a first argument
        // of 1 keeps it running even at Long.MAX_VALUE.
        assertTrue(BrokerIdle.shouldStop(0, 1_000, 61_000, 60_000));
        assertFalse(BrokerIdle.shouldStop(0, 1_000, 60_999, 60_000));
        assertFalse(BrokerIdle.shouldStop(1, 0, Long.MAX_VALUE, 60_000));
        // Defaults, then the environment's: "1" forces on, any other value off; grace at least 1 s;
        // the first-app grace never below the normal one.
        String[] r = BrokerMiscChild.run(Map.of("CALVEBEX_BROKER_IDLE_EXIT", ""), List.of(), BrokerMiscChild.class.getName(), "idle");
        // Each run is a child process with its own environment, since a running JVM cannot change
        // its own. r[1] holds the four settings on one line and also serves as the failure
        // message. An empty flag gives the defaults: 60000 ms grace and 900000 ms for the first
        // app.
        assertEquals(r[1], "false true 60000 900000", r[1].trim());
        // Zero seconds for both graces is raised to the 1 s floor, so both become 1000 ms.
        r = BrokerMiscChild.run(Map.of("CALVEBEX_BROKER_IDLE_EXIT", "1", "CALVEBEX_BROKER_IDLE_GRACE_S", "0",
                "CALVEBEX_BROKER_IDLE_FIRST_S", "0"), List.of(), BrokerMiscChild.class.getName(), "idle");
        assertEquals(r[1], "true true 1000 1000", r[1].trim());
        // "true" is not "1", so the first field is off; the unparsable grace "x" falls back to
        // 60000 ms, and 120 s becomes 120000 ms.
        r = BrokerMiscChild.run(Map.of("CALVEBEX_BROKER_IDLE_EXIT", "true", "CALVEBEX_BROKER_IDLE_GRACE_S", "x",
                "CALVEBEX_BROKER_IDLE_FIRST_S", "120"), List.of(), BrokerMiscChild.class.getName(), "idle");
        assertEquals(r[1], "false false 60000 120000", r[1].trim());
    }

    @Test
    public void windowsCommandLinesSplitByTheMsvcrtRules() {
        // Runs of spaces separate arguments without making empty ones, and quotes keep the path's
        // inner space. In the next case, a\\b keeps both backslashes because no quote follows, and
        // in c\"d an odd count of one backslash makes the quote literal. In "e\\"f" g "", the two
        // backslashes give one and close the quote, the next quote reopens it, and the final ""
        // adds one quote: e\f g ".
        assertEquals(List.of("rt.exe", "--apk", "C:\\a b\\x.apk"),
                WinProcesses.splitCommandLine("rt.exe  --apk \"C:\\a b\\x.apk\""));
        // 2n backslashes before a quote give n and toggle quoting; inside quotes "" is one quote.
        assertEquals(List.of("a\\\\b", "c\"d", "e\\f g \""), WinProcesses.splitCommandLine("a\\\\b c\\\"d \"e\\\\\"f\" g \"\""));
        // An empty pair of quotes still produces an empty argument.
        assertEquals(List.of("a", ""), WinProcesses.splitCommandLine("a \"\""));
        // Inside quotes each doubled quote yields one, so "say ""hi""" becomes say "hi".
        assertEquals(List.of("say \"hi\""), WinProcesses.splitCommandLine("\"say \"\"hi\"\"\""));
        // Off Windows there is no process table to ask.
        assertFalse(WinProcesses.available());
        // With no process table, nothing can be looked up for process id 1, so the result is null.
        assertNull(WinProcesses.apkArgument(1));
    }

    @Test
    public void windowsBrokerStartsTheRuntimeWithItsDirectories() throws Exception {
        File data = tmp.newFolder("data");
        // /bin/echo is launched as the runtime, so its output shows exactly which arguments the
        // broker passed to it.
        System.setProperty("winapk.runtime.exe", "/bin/echo");
        System.setProperty("winapk.data", data.getPath());
        try {
            // The command is the executable followed by --data and the data directory.
            assertEquals(List.of("/bin/echo", "--data", data.getPath()), WindowsBroker.runtimeCommand());
            // start adds --system and sends the runtime's output to logs/system.log under the data
            // directory; the read below depends on both.
            WindowsBroker.start();
            File log = new File(data, "logs/system.log");
            // Waits up to 100 × 50 ms = 5 s for the log to exist and be non-empty, because the
            // runtime runs on its own.
            for (int i = 0; i < 100 && (!log.isFile() || log.length() == 0); i++) Thread.sleep(50);
            assertEquals("--data " + data.getPath() + " --system", Files.readString(log.toPath()).trim());
            // Once the executable property is gone there is no command to build, and
            // runtimeCommand must throw IllegalStateException.
            System.clearProperty("winapk.runtime.exe");
            try {
                WindowsBroker.runtimeCommand();
                throw new AssertionError("no runtime, no command");
            } catch (IllegalStateException expected) {
            }
        } finally {
            // System properties are JVM-wide, so both are cleared even when an assertion fails,
            // keeping them out of later tests.
            System.clearProperty("winapk.runtime.exe");
            System.clearProperty("winapk.data");
        }
    }

    @Test
    public void hostRadiosFallBackWithoutTheirNatives() {
        // Without the host natives each probe returns its empty answer: -1 for states and events,
        // null for data, false for starting a scan.
        assertEquals(-1, HostRadios.wifiState());
        assertEquals(-1, HostRadios.wifiEvent(10));
        assertNull(HostRadios.wifiConnection());
        assertNull(HostRadios.wifiScanResults());
        assertFalse(HostRadios.wifiStartScan());
        assertNull(HostRadios.wifiDhcp());
        assertNull(HostRadios.bluetoothRadio());
        assertNull(HostRadios.bluetoothBonded());
    }

    @Test
    public void runLockIsHeldByOneProcessAtATime() throws Exception {
        File home = tmp.newFolder("home");
        // The holder runs in its own process with user.home pointed at the scratch folder, so its
        // lock and pid file are created there.
        Process holder = BrokerMiscChild.start(Map.of(), List.of("-Duser.home=" + home),
                BrokerMiscChild.class.getName(), "runlock");
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(holder.getInputStream()));
            String line;
            // Reads the child's output until it prints ready, after which the pid file is in
            // place; end of stream also ends the loop.
            while ((line = out.readLine()) != null && !line.equals("ready")) { }
            File pidFile = new File(home, "Library/Application Support/Mac.apk/run/org.calvebex.locked.pid");
            // The pid file names the holder's own process.
            assertEquals(String.valueOf(holder.pid()), Files.readString(pidFile.toPath()).trim());
            // Held elsewhere: macOS's EAGAIN, which RunLock takes quietly.
            assertEquals(-35, NativeOs.takeRunLock(pidFile.getPath()));
        } finally {
            // Destroying the child and waiting for it ends the process, and with it its hold on
            // the lock, before the test finishes.
            holder.destroy();
            holder.waitFor();
        }
    }

    // ---- CalveBexProcessExit: whose process an exit ends ----

    /** A guest class (defined by the guest loader below) that runs a probe from its own frame. */
    public static final class Guest implements Runnable {
        /**
         * The probe runs inside Guest.run, so a Guest frame is on the stack while it executes.
         */
        private final Supplier<Object> probe;
        public Guest(Supplier<Object> probe) { this.probe = probe; }
        @Override public void run() { probe.get(); }
    }

    /** Defines {@link Guest} itself, as the app class loader defines the app's classes. */
    static final class GuestLoader extends ClassLoader {
        /**
         * The parent is this test's loader, so every class except Guest resolves exactly as it
         * does for the test.
         */
        GuestLoader() { super(BrokerMiscTest.class.getClassLoader()); }

        @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only Guest is defined here; everything else, Supplier included, is delegated, so the
            // probe's type is the same class on both sides.
            if (!name.equals(Guest.class.getName())) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                // Checking for an earlier definition under the class-loading lock stops a second
                // request from defining Guest again, which defineClass would reject with a
                // LinkageError.
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                // The bytes are the parent's own Guest class file, so the code is the same but
                // this loader becomes the class's defining loader.
                try (var in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    private static final String EX = "org.calvebex.exit";

    /**
     * Guest's class name is declared as a service in :worker, which is how a Guest frame on a
     * thread maps to that process.
     */
    static Manifest exitManifest() throws Exception {
        return BrokerMiscChild.manifest(EX, "<activity android:name=\".Main\"/>"
                + "<activity android:name=\".Remote\" android:process=\":remote\"/>"
                + "<activity android:name=\".Own\" android:process=\"" + EX + "\"/>"
                + "<service android:name=\"" + Guest.class.getName() + "\" android:process=\":worker\"/>"
                + "<provider android:name=\".Data\" android:authorities=\"x\"/>");
    }

    @Test
    public void exitsAreAttributedToTheDeclaredProcess() throws Exception {
        Manifest m = exitManifest();
        assertEquals(EX + ":remote", CalveBexProcessExit.componentProcessOf(m, EX + ".Remote"));
        // Inner classes fall back to their component; the package's own name and undeclared
        // processes are the default one; strangers are nobody's.
        assertEquals(EX + ":remote", CalveBexProcessExit.componentProcessOf(m, EX + ".Remote$1$2"));
        // A process attribute equal to the package name is the default process, reported as the
        // empty string, as is a component declaring none.
        assertEquals("", CalveBexProcessExit.componentProcessOf(m, EX + ".Own"));
        assertEquals("", CalveBexProcessExit.componentProcessOf(m, EX + ".Data"));
        assertNull(CalveBexProcessExit.componentProcessOf(m, "other.Cls"));
        // Only Remote runs in :remote; the :worker component is a service, not an activity.
        assertEquals(Set.of(EX + ".Remote"), CalveBexProcessExit.activitiesIn(m, EX + ":remote"));
        // With the main-thread flag set, the top activity given last decides, so the owner is not
        // found through a thread entry.
        CalveBexProcessExit.Owner o = CalveBexProcessExit.exitingProcess(m, null, true, EX + ".Remote");
        assertEquals(EX + ":remote", o.process);
        assertFalse(o.byThreadEntry);
        // Main is in the default process, which exitingProcess reports as a null process, unlike
        // componentProcessOf's empty string.
        assertNull(CalveBexProcessExit.exitingProcess(m, null, true, EX + ".Main").process);

        // Off the main thread the outermost guest frame decides: dedicated on its own thread, not
        // on a pool's.
        ClassLoader guest = new GuestLoader();
        // Written by the probe on the other thread and read after join or get, which order the
        // write before the read.
        AtomicReference<CalveBexProcessExit.Owner> seen = new AtomicReference<>();
        // The Guest defined by GuestLoader is a different class from BrokerMiscTest.Guest, so it
        // is built by reflection and used only as a Runnable, a type both loaders share.
        Runnable g = (Runnable) guest.loadClass(Guest.class.getName()).getConstructor(Supplier.class)
                .newInstance((Supplier<Object>) () -> {
                    // Passing the guest loader lets exitingProcess recognise the Guest frame on
                    // the current stack; Main is the top activity here.
                    seen.set(CalveBexProcessExit.exitingProcess(m, guest, false, EX + ".Main"));
                    return null;
                });
        // A thread whose run method is Guest.run has the guest frame as its entry, so :worker owns
        // it and it counts as dedicated.
        Thread t = new Thread(g);
        t.start();
        t.join();
        assertEquals(EX + ":worker", seen.get().process);
        assertTrue(seen.get().byThreadEntry && seen.get().dedicated);
        // On a pool thread Guest.run is reached through the executor's frames; get waits for the
        // run, and seen then holds the pool thread's result, found by thread entry but not
        // dedicated.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.submit(g).get();
        pool.shutdown();
        assertTrue(seen.get().byThreadEntry);
        assertFalse(seen.get().dedicated);
        // Without a guest frame the top activity decides.
        assertEquals(EX + ":remote", CalveBexProcessExit.exitingProcess(m, guest, false, EX + ".Remote").process);
    }

    @Test
    public void heldLocksAreReported() {
        // With no monitor held the result is null; inside synchronized(this) it describes the held
        // monitor and starts with "monitor ".
        assertNull(CalveBexProcessExit.heldLocks());
        synchronized (this) {
            assertTrue(CalveBexProcessExit.heldLocks().startsWith("monitor "));
        }
    }
}
