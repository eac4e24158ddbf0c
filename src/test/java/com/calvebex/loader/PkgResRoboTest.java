/*
 * Runs Robolectric tests at SDK 35, mostly against the fixture APK. ResourceIndex must report
 * whether a new configuration changes resource selection and must resolve framework strings by
 * locale, and AppLanguages reads its supported tags from an index set globally through
 * MacApkFramework, which is cleared after each test. A parcelled broadcast carrying a Parcelable
 * that only the app's code defines must be delivered through the app's class loader.
 * PackageInstallerBackend installs through a session and uninstalls, reporting through
 * PendingIntent broadcasts, and InstallIntentHandler answers an APK view intent with a result for
 * the calling activity. The await and broadcast helpers poll the main looper until those
 * asynchronous results appear.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.MacApkFramework;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Packages and resources with an Android application: configurations, languages, installs. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PkgResRoboTest {
    /**
     * This is the fixture APK's package name, used to install it, look it up in the registry and
     * uninstall it.
     */
    static final String PKG = "com.example.fixture";

    @After public void tearDown() {
        // Clearing the global index keeps one test's resources from leaking into the next.
        MacApkFramework.calvebexSetResourceIndex(null);
    }

    /**
     * The height is fixed at 800 and the smallest width is the lesser of the two, so a width of
     * 500 gives 500 and a width of 900 gives 800.
     */
    static Configuration cfg(String locale, int wDp) {
        Configuration c = new Configuration();
        c.setLocale(Locale.forLanguageTag(locale));
        c.screenWidthDp = wDp;
        c.screenHeightDp = 800;
        c.smallestScreenWidthDp = Math.min(wDp, 800);
        return c;
    }

    @Test public void indexFollowsTheConfiguration() throws Exception {
        ResourceIndex idx = new ResourceIndex(PkgResTest.res("fixture.apk").getPath(), cfg("en-US", 500));
        // A width of 500 moving to 700 passes the 600 bucket, and French is a supported language,
        // so both calls report a change; en-GB at 550 stays below 600 and is expected to keep the
        // same selection.
        assertTrue(idx.calvebexSelectionChangesFor(cfg("en-US", 700)));
        assertTrue(idx.calvebexSelectionChangesFor(cfg("fr-FR", 500)));
        assertFalse(idx.calvebexSelectionChangesFor(cfg("en-GB", 550)));
        // The fixture's single width bucket is 600: moving from 599 to 600 reaches it, while 600
        // to 900 starts already at it, so nothing is crossed.
        assertArrayEquals(new int[] {600}, idx.calvebexAppSizeBuckets()[0]);
        assertTrue(ResourceIndex.calvebexDpCrosses(new int[] {600}, 599, 600));
        assertFalse(ResourceIndex.calvebexDpCrosses(new int[] {600}, 600, 900));
        // Framework values follow the configuration too: "OK" in French is "OK", cancel is not.
        ResourceIndex fr = new ResourceIndex(null, cfg("fr-FR", 500));
        assertEquals("Annuler", fr.calvebexFwValueOf(android.R.string.cancel)[2]);
        assertEquals("Cancel", new ResourceIndex(null, cfg("en-US", 500)).calvebexFwValueOf(android.R.string.cancel)[2]);
    }

    @Test public void appLanguagesFromTheResourcesAndLocaleManager() throws Exception {
        MacApkFramework.calvebexSetResourceIndex(new ResourceIndex(PkgResTest.res("fixture.apk").getPath(), cfg("en-US", 500)));
        // French is the only tag expected from the fixture; selecting null clears the choice,
        // after which the tag reads as an empty string rather than null.
        assertEquals(Arrays.asList("fr"), Arrays.asList(AppLanguages.supportedTags()));
        AppLanguages.select("fr");
        assertEquals("fr", AppLanguages.selectedTag());
        AppLanguages.select(null);
        assertEquals("", AppLanguages.selectedTag());
    }

    @Test public void aBroadcastFromAnotherProcessUnparcelsWithTheAppsClassLoader() throws Exception {
        // selfapp.apk is found two directory levels above the file named by TestBroker.APK.
        String apk = new File(new File(TestBroker.APK).getParentFile().getParentFile(), "selfapp/selfapp.apk").getPath();
        ClassLoader loader = AppClassLoader.forApk(apk, getClass().getClassLoader());
        Application app = new android.app.Instrumentation().newApplication(loader, Application.class.getName(),
                MacApkFramework.appContext(Manifest.parse(new File(""), apk), apk, loader));
        List<Object> got = new java.util.ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) { got.add(i.getParcelableExtra("note")); }
        }, new android.content.IntentFilter("note"), android.content.Context.RECEIVER_EXPORTED);
        // The intent as the broker hands it over: parcelled, with a Parcelable only the app's code has.
        android.os.Parcel p = android.os.Parcel.obtain();
        // The Note class exists only behind the app loader, so it is loaded and constructed
        // reflectively before being written into the parcel.
        new Intent("note").putExtra("note", (android.os.Parcelable) loader.loadClass("org.calvebex.selfapp.Note")
                .getConstructor(String.class).newInstance("hi")).writeToParcel(p, 0);
        // Rewinding to 0 is required: without it createFromParcel would start reading at the end
        // of the written data.
        p.setDataPosition(0);
        // The list prints as [hi] only if the extra was unparcelled with the app's loader and the
        // Note arrived holding its text.
        MacApkFramework.calvebexDeliverLocal(app, Intent.CREATOR.createFromParcel(p));
        assertEquals("[hi]", got.toString());
    }

    /**
     * Makes up to 300 tries, 50 ms apart, which is about 15 seconds, and idles the main looper
     * each time so posted work runs; null means not yet, and running out of tries throws an
     * AssertionError.
     */
    static <T> T await(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if (v != null) return v;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the first recorded broadcast with the given action, or null so that await keeps
     * polling.
     */
    static Intent broadcast(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        for (Intent i : all) if (action.equals(i.getAction())) return i;
        return null;
    }

    @Test public void sessionInstallThenUninstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] bytes = Files.readAllBytes(PkgResTest.res("fixture.apk").toPath());
        // The session is sized to the APK's byte count, which the write below fills from offset 0.
        PackageInstallerBackend.SessionState s = PackageInstallerBackend.create(PKG, bytes.length, "Fixture");
        try (OutputStream out = s.openWrite("base.apk", 0, bytes.length)) {
            out.write(bytes);
        }
        // A null blob name is one blob, written and read back under the same key.
        try (OutputStream out = s.openWrite(null, 0, 1)) { out.write(7); }
        assertEquals(7, s.openRead(null).read());
        // Removing the one-byte blob leaves base.apk as the session's only written content at
        // commit.
        s.removeBlob(null);
        // The PendingIntent is made mutable so the installer can fill in status extras, and
        // setPackage keeps the broadcast inside this app.
        s.commit(PendingIntent.getBroadcast(app, 0, new Intent("status").setPackage(app.getPackageName()),
                PendingIntent.FLAG_MUTABLE).getIntentSender());
        Intent added = await(() -> broadcast(Intent.ACTION_PACKAGE_ADDED));
        assertEquals("package:" + PKG, added.getDataString());
        Intent status = await(() -> broadcast("status"));
        // The default of -9 tells a missing status extra apart from any real status.
        assertEquals(PackageInstaller.STATUS_SUCCESS, status.getIntExtra(PackageInstaller.EXTRA_STATUS, -9));
        assertNotNull(CalveBexPackageManager.InstalledRegistry.lookup(PKG));

        shadowOf(app).grantPermissions("android.permission.REQUEST_DELETE_PACKAGES");
        // The product's package manager lists what the registry holds; Robolectric's is told.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = PKG;
        // The registry still holds the package, and Robolectric's package manager is told about it
        // as well.
        shadowOf(app.getPackageManager()).installPackage(info);
        PackageInstallerBackend.uninstall(PKG, android.content.pm.PackageManager.VERSION_CODE_HIGHEST,
                PendingIntent.getBroadcast(app, 1, new Intent("gone").setPackage(app.getPackageName()),
                        PendingIntent.FLAG_MUTABLE).getIntentSender());
        Intent gone = await(() -> broadcast("gone"));
        assertEquals(PackageInstaller.STATUS_SUCCESS, gone.getIntExtra(PackageInstaller.EXTRA_STATUS, -9));
        assertNotNull(await(() -> broadcast(Intent.ACTION_PACKAGE_REMOVED)));
        // A successful uninstall also drops the package from the installed registry.
        assertNull(CalveBexPackageManager.InstalledRegistry.lookup(PKG));
    }

    public static class Caller extends Activity {
        /**
         * The sentinels -1 and -9 let the test tell when a real result has arrived, because the
         * expected request code is 42.
         */
        int requestCode = -1, resultCode = -9;
        Intent data;

        @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    @Test public void installIntentDeliversTheResult() throws Exception {
        Uri apk = Uri.fromFile(PkgResTest.res("fixture.apk"));
        Intent guest = new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive");
        assertTrue(InstallIntentHandler.isInstallIntent(guest));
        assertFalse(InstallIntentHandler.isInstallIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://x/y"))));
        Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
        Intent host = new Intent(guest);
        // The caller is registered as expecting a result for the host intent under request code
        // 42.
        MacApkFramework.calvebexExpectHostResult(caller, null, 42, host);
        int[] covers = new int[2];
        // The counters record how many times the handler covers and uncovers the screen.
        SpecialAccessHandler.Cover cover = new SpecialAccessHandler.Cover() {
            @Override public void cover() { covers[0]++; }
            @Override public void uncover() { covers[1]++; }
        };
        assertTrue(InstallIntentHandler.handle(host, guest, cover));
        await(() -> caller.requestCode == 42 ? caller : null);
        assertEquals(Activity.RESULT_OK, caller.resultCode);
        assertEquals(1, caller.data.getIntExtra("android.intent.extra.INSTALL_RESULT", -9));
        // The expected uncover count depends on RESULT_ORDER_AOSP: 1 when it is set and 0
        // otherwise.
        assertEquals(SpecialAccessHandler.RESULT_ORDER_AOSP ? 1 : 0, covers[1]);
        // The slot is claimed once.
        assertNull(MacApkFramework.calvebexClaimHostResult(host));
        // The install left an APK on disk, and the uninstall helper then removes the fixture
        // package again.
        File installed = new File(CalveBexPackageManager.InstalledRegistry.lookup(PKG).apkPath);
        assertTrue(installed.isFile());
        PackageInstallerBackend.runUninstallHelper(PackageInstallerBackend.locateHelper(), PKG, "x");
    }

    @Test public void nativeLibDirPrefersAPopulatedIsa() throws Exception {
        // The directory mimics an installed app's path, with its two hashed-looking segments.
        File dir = Files.createTempDirectory("inst").resolve("app/~~ab/com.example.fixture-cd").toFile();
        new File(dir, "lib/arm").mkdirs();
        new File(dir, "lib/arm64").mkdirs();
        // Even an empty file makes the arm64 directory non-empty, and that is enough for it to
        // count as populated.
        Files.writeString(new File(dir, "lib/arm64/libx.so").toPath(), "");
        File base = new File(dir, "base.apk");
        Files.writeString(base.toPath(), "");
        // The device ABI (armeabi-v7a here) picks lib/arm, but it is empty: the populated arm64 wins.
        assertEquals(new File(dir, "lib/arm64"), InstalledSplits.nativeLibDir(base.getPath()));
        // A bare APK with no lib directory beside it yields null.
        assertNull(InstalledSplits.nativeLibDir(Files.createTempFile("x", ".apk").toString()));
    }
}
