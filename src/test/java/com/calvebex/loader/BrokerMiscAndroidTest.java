/*
 * Tests intent envelopes, which carry a cross-app start as a file in a bundle's inbox, and what
 * CalveBexProcessExit does in secondary and default processes, plus IntentInbox delivering
 * envelopes at boot, on relaunch and while running. Envelopes are written either through
 * IntentEnvelope.publish or as raw Parcel bytes. They are read with IntentEnvelope.read, which
 * returns null and leaves a reason in why[0] when it refuses. Exit tests install a text manifest
 * in Boot through BrokerMiscChild.setManifest and reset it afterwards. The default-process exit
 * runs in a separate JVM because it ends the process. The inbox test declares activities in
 * Robolectric's package manager and sets calvebex.android.root for its duration.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** The broker's smaller jobs that need Android classes: envelopes and exits. */
@RunWith(RobolectricTestRunner.class)
public class BrokerMiscAndroidTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Package of the manifests used by the exit tests.
     */
    private static final String EX = "org.calvebex.exit";

    @Test
    public void envelopeIsPublishedAndReadBack() throws Exception {
        // The inbox is derived from a bundle path. The published file must end in .intent, be
        // readable only by its owner in an owner-only inbox, and be the inbox's only entry.
        File inbox = IntentEnvelope.inboxOfBundle(tmp.getRoot() + "/X.app");
        Intent in = new Intent("org.calvebex.SHOW").setComponent(new ComponentName("p", "p.A")).putExtra("k", "v");
        File f = IntentEnvelope.publish(inbox, IntentEnvelope.encode("s.pkg", "p", "p.A", in));
        assertTrue(f.getName().endsWith(".intent"));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath())));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(inbox.toPath())));
        assertEquals(List.of(f), List.of(inbox.listFiles()));
        String[] why = new String[1];
        // A 30 s time-to-live. The request code reads back as -1 because encode was given none.
        IntentEnvelope e = IntentEnvelope.read(f, 30_000, why);
        assertEquals("s.pkg", e.senderPackage);
        assertEquals("p.A", e.targetClass);
        assertEquals(-1, e.requestCode);
        assertEquals("v", e.intent.getStringExtra("k"));
        assertEquals("org.calvebex.SHOW", e.intent.getAction());
    }

    /** An envelope's bytes with the given header. */
    private static byte[] envelope(int magic, int version, long created) {
        // Writes the header (magic, version, creation ms), then sender, target package, target
        // class, request code -1 and the intent, so only the header differs between the refusal
        // cases.
        Parcel p = Parcel.obtain();
        p.writeInt(magic);
        p.writeInt(version);
        p.writeLong(created);
        p.writeString("s");
        p.writeString("p");
        p.writeString("p.A");
        p.writeInt(-1);
        new Intent("a").writeToParcel(p, 0);
        return p.marshall();
    }

    /**
     * Writes the bytes to a fresh file, requires read to refuse them, and returns the reason.
     */
    private String refusal(byte[] bytes, long ttl) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        String[] why = new String[1];
        assertNull(IntentEnvelope.read(f, ttl, why));
        return why[0];
    }

    @Test
    public void envelopesThatAreStaleForeignOrBrokenAreRefused() throws Exception {
        long now = System.currentTimeMillis();
        // With a 5 000 ms time-to-live, an envelope created 10 s ago is "stale…". One dated 60 s
        // ahead is refused, while 3 s ahead is read below.
        assertTrue(refusal(envelope(IntentEnvelope.MAGIC, 1, now - 10_000), 5_000).startsWith("stale"));
        assertEquals("created in the future", refusal(envelope(IntentEnvelope.MAGIC, 1, now + 60_000), 5_000));
        assertEquals("bad magic", refusal(envelope(1, 1, now), 5_000));
        // An unsupported version is named in the reason. An empty file reports its size, and three
        // bytes cannot be decoded.
        assertEquals("version 2", refusal(envelope(IntentEnvelope.MAGIC, 2, now), 5_000));
        assertEquals("size 0", refusal(new byte[0], 5_000));
        assertTrue(refusal(new byte[] {1, 2, 3}, 5_000).startsWith("undecodable"));
        // A clock up to 5 s ahead is tolerated.
        File ok = tmp.newFile();
        Files.write(ok.toPath(), envelope(IntentEnvelope.MAGIC, 1, now + 3_000));
        assertEquals("a", IntentEnvelope.read(ok, 5_000, new String[1]).intent.getAction());
        // A symlink to a valid envelope is refused as "symlink", and a directory as "not a regular
        // file", so read judges the path itself rather than what it points to.
        File link = new File(tmp.getRoot(), "link.intent");
        Files.createSymbolicLink(link.toPath(), ok.toPath());
        String[] why = new String[1];
        assertNull(IntentEnvelope.read(link, 5_000, why));
        assertEquals("symlink", why[0]);
        assertNull(IntentEnvelope.read(tmp.newFolder(), 5_000, why));
        assertEquals("not a regular file", why[0]);
    }

    public static class Main extends Activity {}

    public static class Remote extends Activity {}

    @Test
    public void exitFromASecondaryProcessFinishesOnlyItsActivities() throws Exception {
        String main = Main.class.getName(), remote = Remote.class.getName();
        // Declares package EX with Main in the default process and Remote in ":remote".
        BrokerMiscChild.setManifest(BrokerMiscChild.manifest(EX, "<activity android:name=\"" + main + "\"/>"
                + "<activity android:name=\"" + remote + "\" android:process=\":remote\"/>"));
        try {
            // Tracking starts before both activities are built, so both are created under it.
            ActivityHost.track(RuntimeEnvironment.getApplication(), getClass().getClassLoader());
            Activity m = Robolectric.buildActivity(Main.class).setup().get();
            Activity r = Robolectric.buildActivity(Remote.class).setup().get();
            // Exit is expected to finish only the ":remote" activity and to return, leaving Main
            // running.
            CalveBexProcessExit.systemExit(0);
            assertTrue(r.isFinishing());
            assertFalse(m.isFinishing());
        } finally {
            // Reset so that later tests find no manifest installed.
            BrokerMiscChild.setManifest(null);
        }
    }

    @Test
    public void exitFromTheDefaultProcessRelaunchesOnPendingStarts() throws Exception {
        File dir = tmp.newFolder("child");
        // The environment and java.io.tmpdir point every file the child writes into dir, where the
        // relaunch file is looked for afterwards.
        String[] r = BrokerMiscChild.run(Map.of(
                "CALVEBEX_APPDATA_ROOT", dir + "/appdata",
                "CALVEBEX_INSTALLED_REGISTRY", dir + "/installed.tsv",
                "CALVEBEX_INSTALLER_RECORD_FILE", dir + "/installer-of-record.properties"),
                List.of("-Djava.io.tmpdir=" + dir), "org.junit.runner.JUnitCore", BrokerMiscExitChild.class.getName());
        // The child must end with code 3, the code passed to systemExit; the output is the failure
        // message.
        assertEquals(r[1], "3", r[0]);
        // Exactly one calvebex-restart-*.parcel file is written.
        File[] restart = dir.listFiles((d, n) -> n.startsWith("calvebex-restart-") && n.endsWith(".parcel"));
        assertEquals(r[1], 1, restart.length);
        byte[] bytes = Files.readAllBytes(restart[0].toPath());
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        p.setDataPosition(0);
        // It holds a leading int, 1 with one pending start, then that start's intent: action "go"
        // for EX/.Main, as posted before the exit.
        assertEquals(1, p.readInt());
        Intent i = Intent.CREATOR.createFromParcel(p);
        assertEquals("go", i.getAction());
        assertEquals(new ComponentName(EX, EX + ".Main"), i.getComponent());
    }

    /** A target of cross-app starts: records the actions it was started with. */
    public static class Target extends Activity {
        /**
         * Records each start as "<action> from <referrer>".
         */
        static final List<String> seen = new CopyOnWriteArrayList<>();

        @Override protected void onCreate(Bundle b) {
            super.onCreate(b);
            seen.add(getIntent().getAction() + " from " + getIntent().getParcelableExtra(Intent.EXTRA_REFERRER));
        }
    }

    /**
     * Adds the class as an activity of own, exported or not, to Robolectric's package manager,
     * reusing the app's ApplicationInfo.
     */
    private static void declare(PackageManager pm, String own, Class<?> cls, boolean exported) {
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = own;
        ai.name = cls.getName();
        ai.exported = exported;
        ai.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        shadowOf(pm).addOrUpdateActivity(ai);
    }

    /**
     * Publishes an envelope from "s.pkg" addressed to pkg/cls whose intent names target. Passing a
     * target other than cls makes the mismatch case below.
     */
    private static void send(File inbox, String pkg, String cls, String action, Class<?> target) throws Exception {
        IntentEnvelope.publish(inbox, IntentEnvelope.encode("s.pkg", pkg, cls,
                new Intent(action).setComponent(new ComponentName(pkg, target.getName()))));
    }

    @Test
    public void inboxDeliversCrossAppStartsWhenTheDoorbellRings() throws Exception {
        File bundle = new File(tmp.getRoot(), "X.app");
        // The root lies inside the same bundle whose inbox the envelopes are published to.
        System.setProperty("calvebex.android.root", bundle + "/Contents/android");
        String own = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        declare(pm, own, Target.class, true);
        declare(pm, own, Main.class, false);
        File inbox = IntentEnvelope.inboxOfBundle(bundle.getPath());
        String t = Target.class.getName();
        send(inbox, own, t, "first", Target.class);
        send(inbox, own, t, "second", Target.class);
        // Refused: not exported, another package, a component that is not the envelope's target.
        send(inbox, own, Main.class.getName(), "hidden", Main.class);
        send(inbox, "other.pkg", t, "foreign", Target.class);
        send(inbox, own, Main.class.getName(), "mismatch", Target.class);
        try {
            // Of five envelopes, boot takes the oldest valid one, "first", as the root intent,
            // with the sender as an android-app referrer.
            Intent root = IntentInbox.bootTakeRoot(own, pm);
            assertEquals("first", root.getAction());
            assertEquals("android-app://s.pkg", root.getParcelableExtra(Intent.EXTRA_REFERRER).toString());
            // The inbox is left with no .intent files, so the refused envelopes are removed too.
            assertEquals(0, inbox.listFiles((d, n) -> n.endsWith(".intent")).length);
            // Running the posted starts delivers only "second"; none of the refused envelopes
            // reaches Target.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("second from android-app://s.pkg"), Target.seen);
            // An emptied task takes the oldest waiting envelope as its root.
            send(inbox, own, t, "relaunch", Target.class);
            // takeForRelaunch hands back the waiting envelope's intent itself rather than starting
            // Target.
            assertEquals("relaunch", IntentInbox.takeForRelaunch().getAction());
            // Dropped while running: the doorbell rings and the drain delivers it.
            send(inbox, own, t, "rung", Target.class);
            // Delivery while running is asynchronous. The loop polls up to 100 × 50 ms = 5 s,
            // idling the main looper each time so a posted start can run, and stops once Target
            // has two entries.
            for (int i = 0; i < 100 && Target.seen.size() < 2; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of("second from android-app://s.pkg", "rung from android-app://s.pkg"), Target.seen);
        } finally {
            // The root property is process-wide, so it is cleared even when an assertion fails.
            System.clearProperty("calvebex.android.root");
        }
    }
}
