/*
 * Tests the loader's package and resource readers against fixture files loaded from /pkgres/ on
 * the test classpath: a small APK, a Zip64 copy of it and an ELF library. setUp builds one
 * ResourceIndex from the fixture APK, which the tests share, and points the "winapk.data" property
 * at a folder of the class-wide temporary rule before any test runs. Tests that need framework
 * lookups install that index with MacApkFramework.calvebexSetResourceIndex and set it back to null
 * afterwards, so the global does not carry into other tests. The helper test installs and
 * uninstalls through the real install helper and reads the registry it writes.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;

import android.app.MacApkFramework;
import android.content.res.XmlResourceParser;

import com.calvebex.loader.axml.AxmlBlock;
import com.calvebex.loader.axml.PlatformXml;
import com.calvebex.loader.monet.MonetOverlay;
import com.calvebex.loader.monet.MonetOverlayAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.xmlpull.v1.XmlPullParser;

/** Packages and resources on a plain JVM: fixture APK, framework tables, loaders, helper. */
public class PkgResTest {
    /**
     * Static class rule: one temporary tree for the whole class, deleted after the last test; each
     * newFolder name ("data", "app", "inst") can be used only once per run, because the rule
     * refuses a folder that already exists.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static String apk;
    /**
     * Built once in setUp from the fixture APK; tests query it directly, and some install it as
     * the framework-wide index.
     */
    static ResourceIndex idx;

    @BeforeClass public static void setUp() throws Exception {
        apk = res("fixture.apk").getPath();
        idx = new ResourceIndex(apk, null);
        // Any data the code under test keeps under this property goes into a folder the class rule
        // deletes.
        System.setProperty("winapk.data", tmp.newFolder("data").getPath());
    }

    /**
     * Converting the resource URL to a File works only while resources are plain files on disk; a
     * resource inside a jar has no hierarchical URI and the File constructor rejects it.
     */
    static File res(String name) throws Exception {
        return new File(PkgResTest.class.getResource("/pkgres/" + name).toURI());
    }

    /**
     * Reads one entry of the zip fully into memory; the name must exist, because getEntry gives
     * null for a missing name and the read then fails instead of returning empty bytes.
     */
    static byte[] entry(String zip, String name) throws Exception {
        try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    @Test public void layoutDecodesWithNamesFromTheIndex() throws Exception {
        // The names from the index let references decode as "@dimen/pad" and "@string/greeting"
        // rather than as raw ids.
        Element root = BinaryXmlParser.parse(entry(apk, "res/layout/main.xml"), idx.calvebexNames()).getDocumentElement();
        assertEquals("LinearLayout", root.getTagName());
        String a = "http://schemas.android.com/apk/res/android";
        assertEquals("@dimen/pad", root.getAttributeNS(a, "padding"));
        // 0x51: bottom (0x50) with center_horizontal (0x01), rendered through the attr's flag symbols.
        assertEquals("center|bottom", root.getAttributeNS(a, "gravity"));
        assertEquals("@string/greeting", ((Element) root.getElementsByTagName("TextView").item(0)).getAttributeNS(a, "text"));
    }

    @Test public void frameworkLayoutThroughPlatformXml() throws Exception {
        MacApkFramework.calvebexSetResourceIndex(idx);
        // simple_list_item_1 is a framework layout, so it is resolved through the index installed
        // just above, not through the fixture's own layouts.
        try (XmlResourceParser p = PlatformXml.openLayout(android.R.layout.simple_list_item_1)) {
            assertNotNull(p);
            // Skips START_DOCUMENT and anything else up to the first start tag; depth 1 then means
            // the root element.
            while (p.next() != XmlPullParser.START_TAG) { }
            assertEquals("TextView", p.getName());
            assertEquals(1, p.getDepth());
            assertEquals("@android:id/text1", p.getAttributeValue("http://schemas.android.com/apk/res/android", "id"));
            assertEquals(android.R.id.text1, p.getIdAttributeResourceValue(0));
            // Finds the attribute's position by scanning names; the loop depends on the element
            // having an "id" attribute.
            int i = 0;
            while (!"id".equals(p.getAttributeName(i))) i++;
            assertEquals(android.R.attr.id, p.getAttributeNameResource(i));
        } finally {
            MacApkFramework.calvebexSetResourceIndex(null);
        }
        // Not a layout, and not a framework id: no parser, so the caller falls back.
        MacApkFramework.calvebexSetResourceIndex(idx);
        assertNull(PlatformXml.openLayout(android.R.string.ok));
        assertNull(PlatformXml.open(0x7f030000));
        MacApkFramework.calvebexSetResourceIndex(null);
    }

    @Test public void readerInputIsNotDecodedAgainWithTheDeclaredEncoding() throws Exception {
        DomXmlResourceParser p = new DomXmlResourceParser();
        p.setInput(new java.io.StringReader("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a b=\"\u00e9\"/>"));
        assertEquals(XmlPullParser.START_TAG, p.nextTag());
        assertEquals("\u00e9", p.getAttributeValue(null, "b"));
    }

    @Test public void windowStyleFlagsOfAppThemes() {
        MacApkFramework.calvebexSetResourceIndex(idx);
        try {
            // An app theme with nothing window-related gives 0; DialogTheme gives exactly the
            // flags of the framework's Theme_Material_Dialog, and those are non-zero.
            assertEquals(0, FrameworkWindowStyle.flagsForTheme(idx.idOfName("AppTheme", "style", null)));
            int dialog = FrameworkWindowStyle.flagsForTheme(idx.idOfName("DialogTheme", "style", null));
            assertEquals(FrameworkWindowStyle.frameworkFlags(android.R.style.Theme_Material_Dialog), dialog);
            assertNotEquals(0, dialog);
            // An item overrides what the framework parent says; a child inherits its app parent's.
            assertEquals(0, FrameworkWindowStyle.flagsForTheme(idx.idOfName("Solid", "style", null)));
            assertNotEquals(0, FrameworkWindowStyle.flagsForTheme(idx.idOfName("SeeThrough", "style", null)));
        } finally {
            MacApkFramework.calvebexSetResourceIndex(null);
        }
    }

    @Test public void indexNamesIdsAndFrameworkValues() throws Exception {
        // Both the bare name and the "android:"-prefixed name resolve to the framework attribute
        // id; an unknown name gives 0 rather than throwing.
        assertEquals(android.R.attr.gravity, idx.idOfName("gravity", "attr", null));
        assertEquals(android.R.attr.gravity, idx.idOfName("android:gravity", "attr", null));
        assertEquals(0, idx.idOfName("nope", "string", null));
        // The reference is "@0x" plus eight hex digits from %08x, e.g. an id of 0x7f0a0001 becomes
        // "@0x7f0a0001"; text that is not hex gives null.
        assertEquals("AppTheme", idx.styleNameForIdRefPublic(String.format("@0x%08x", idx.idOfName("AppTheme", "style", null))));
        assertNull(idx.styleNameForIdRefPublic("@0xzz"));
        ResourceIndex.StyleDef s = idx.getStyleByName("SeeThrough");
        assertEquals("true", s.items.get("android:windowIsTranslucent"));
        assertEquals("@style/AppTheme", s.parent);
        // The framework value comes back as an array whose third element holds the resolved text.
        Object[] v = idx.calvebexFwValueOf(android.R.string.ok);
        assertEquals("OK", v[2]);
        // openRaw returns the layout's bytes as stored in the APK, which are compiled binary XML
        // rather than text.
        try (InputStream in = idx.openRaw(idx.idOfName("main", "layout", null))) {
            assertTrue(AxmlBlock.isCompiled(in.readAllBytes()));
        }
    }

    /**
     * Runs the same checks on the plain fixture and its Zip64 variant, so both directory formats
     * are covered.
     */
    @Test public void apkEntriesIncludingZip64() throws Exception {
        for (String zip : new String[] {apk, res("fixture64.apk").getPath()}) {
            ApkEntryLocator.Location l = ApkEntryLocator.locate(zip, "resources.arsc");
            // The entry is stored uncompressed, so the bytes at dataOffset are the entry itself;
            // reading l.size bytes from there must equal what ZipFile inflates.
            assertTrue(l.isStored());
            // The cast to int assumes the entry is smaller than 2 GiB, which holds for the
            // fixture.
            byte[] direct = new byte[(int) l.size];
            try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(zip, "r")) {
                f.seek(l.dataOffset);
                f.readFully(direct);
            }
            assertArrayEquals(entry(zip, "resources.arsc"), direct);
        }
        // A name not in the archive gives null rather than an exception.
        assertNull(ApkEntryLocator.locate(apk, "missing.bin"));
    }

    @Test public void elfNeededLibsAndSymbols() throws Exception {
        File so = res("libfixture.so");
        // Only the first two DT_NEEDED names are compared, in the order readDtNeeded returns them;
        // subList throws if fewer than two come back.
        assertEquals(Arrays.asList("libm.so.6", "libz.so.1"), ElfReader.readDtNeeded(so).subList(0, 2));
        assertEquals(2, ElfReader.countDefinedDynsyms(so, "fixture_"));
    }

    @Test public void monetOverlayFromASeed() {
        // Every key must be a recognised overlay name, and the count must match both 165 and
        // expectedSize(), so a key added or removed on one side fails here.
        Map<String, Integer> o = MonetOverlay.overlayFor(0xFF6750A4, 0.0);
        assertEquals(165, o.size());
        assertEquals(MonetOverlayAccess.expectedSize(), o.size());
        for (String k : o.keySet()) assertTrue(k, MonetOverlayAccess.isOverlayName(k));
        // The extremes of the tonal range: shade 0 is opaque white and shade 1000 opaque black.
        assertEquals(0xFFFFFFFF, (int) o.get("system_accent1_0"));
        assertEquals(0xFF000000, (int) o.get("system_neutral1_1000"));
        assertNotEquals(o.get("system_primary_light"), o.get("system_primary_dark"));
    }

    @Test public void appLoaderDefinesClassesAndLoadsNativeLibsFromTheApk() throws Exception {
        File dir = tmp.newFolder("app");
        File jar = new File(dir, "classes.jar");
        // Builds a one-class jar holding Guest's class file, copied by its binary name from the
        // test classpath.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("com/calvebex/loader/PkgResTest$Guest.class"));
            try (InputStream in = PkgResTest.class.getResourceAsStream("PkgResTest$Guest.class")) { z.write(in.readAllBytes()); }
        }
        // The sidecar lists Guest in slash form after a line starting with "#".
        Files.writeString(new File(dir, "classes.unverified.txt").toPath(), "# sidecar\ncom/calvebex/loader/PkgResTest$Guest\n");
        File guestApk = new File(dir, "base.apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(guestApk))) {
            z.putNextEntry(new ZipEntry("lib/arm64-v8a/libguest.so"));
            // The packed library is a real shared object taken from the running JDK, so the native
            // load below succeeds.
            z.write(Files.readAllBytes(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath()));
        }
        // With a null parent, delegation reaches only the bootstrap loader, which cannot find
        // Guest, so this loader defines it itself instead of handing it to the test's own loader.
        AppClassLoader loader = new AppClassLoader(guestApk.getPath(), new java.net.URL[] {jar.toURI().toURL()}, null);
        Class<?> c = loader.loadClass(Guest.class.getName());
        assertSame(loader, c.getClassLoader());
        // The app loader is installed globally so CalveBexNativeLoad.load("guest") can find
        // lib/arm64-v8a/libguest.so inside the guest APK.
        ActivityHost.calvebexSetAppClassLoader(loader);
        CalveBexNativeLoad.load("guest");
        assertEquals("libguest.so", CalveBexNativeLoad.mapLibraryName("guest"));
        try {
            // A library the APK does not contain must throw UnsatisfiedLinkError; fail() catches
            // the case where nothing is thrown.
            loader.calvebexLoadNative("absent");
            fail();
        } catch (UnsatisfiedLinkError expected) {
        }
        ActivityHost.calvebexSetAppClassLoader(null);
        // Through a logging loader the classes keep their real defining loader.
        assertSame(String.class, new LoggingClassLoader(getClass().getClassLoader()).loadClass("java.lang.String"));
    }

    /**
     * Empty class whose compiled file is copied into the guest jar; it must stay a public static
     * nested class so its binary name stays PkgResTest$Guest.
     */
    public static final class Guest {}

    @Test public void unsafeGuardAndLibcoreFields() throws Exception {
        // Reaches the Unsafe instance by reflection on its theUnsafe field, since the test has no
        // public accessor for it.
        java.lang.reflect.Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe u = (sun.misc.Unsafe) f.get(null);
        int before = CalveBexUnsafe.policyHits();
        // This call, with a Class object as the target, is answered by the wrapper's policy: it
        // returns 0 and raises policyHits by exactly one.
        assertEquals(0, CalveBexUnsafe.getInt(u, String.class, 12));
        assertEquals(before + 1, CalveBexUnsafe.policyHits());
        // The lookup maps the requested name "descriptor" to the JDK field that is actually named
        // "fd".
        assertEquals("fd", LibcoreFields.getDeclaredField(java.io.FileDescriptor.class, "descriptor").getName());
        assertFalse(FwGapNewClasses.hidden("java.lang.String"));
    }

    @Test public void helperInstallsRejectsAndUninstalls() throws Exception {
        // Needs the helper executable to be present; r.output is used as the assertion message so
        // a failed install shows what the helper printed.
        File helper = PackageInstallerBackend.locateHelper();
        assertNotNull(helper);
        PackageInstallerBackend.HelperResult r = PackageInstallerBackend.runInstallHelper(helper, new File(apk), "com.example.caller");
        assertEquals(r.output, 0, r.exit);
        assertEquals("com.example.fixture", r.jsonField("package"));
        CalveBexPackageManager.InstalledRegistry.Row row = CalveBexPackageManager.InstalledRegistry.lookup("com.example.fixture");
        assertEquals(3, row.versionCode);
        assertTrue(InstalledSplits.isInstalledBase(row.apkPath));
        // A base with no splits beside it is its own whole set: one file.
        assertEquals(List.of(new File(row.apkPath)), InstalledSplits.of(row.apkPath));
        // Reinstalling is an update; a file that is not an APK is rejected (exit 6) with its reason.
        assertEquals("true", PackageInstallerBackend.runInstallHelper(helper, new File(apk), "x").jsonField("wasUpdate"));
        PackageInstallerBackend.HelperResult bad = PackageInstallerBackend.runInstallHelper(helper, res("libfixture.so"), "x");
        assertEquals(6, bad.exit);
        assertTrue(PackageInstallerBackend.helperReason(bad), PackageInstallerBackend.helperReason(bad).contains("not an APK"));
        assertEquals(0, PackageInstallerBackend.runUninstallHelper(helper, "com.example.fixture", "x").exit);
        assertNull(CalveBexPackageManager.InstalledRegistry.lookup("com.example.fixture"));
        // A second uninstall of the same package exits 1, since the registry no longer has it.
        assertEquals(1, PackageInstallerBackend.runUninstallHelper(helper, "com.example.fixture", "x").exit);
        // A helper that never answers is stopped at the deadline, and its run reported as timed out.
        File hang = File.createTempFile("hang", ".sh");
        hang.deleteOnExit();
        // exec replaces the shell with sleep, so the helper process itself is the one that hangs
        // until the deadline stops it.
        Files.writeString(hang.toPath(), "#!/bin/sh\nexec sleep 600\n");
        assertTrue(hang.setExecutable(true));
        // A 500 ms deadline keeps the test short; clearing the property in finally restores the
        // default for later runs.
        System.setProperty("calvebex.installhelper.timeoutMs", "500");
        try {
            assertTrue(PackageInstallerBackend.runInstallHelper(hang, new File(apk), "x").timedOut);
        } finally {
            System.clearProperty("calvebex.installhelper.timeoutMs");
        }
    }

    @Test public void readersRejectTruncatedInput() throws Exception {
        byte[] layout = entry(apk, "res/layout/main.xml");
        // Cut at 7 bytes, at 40 bytes and at half the file; each cut must raise
        // IllegalArgumentException, not another exception or a partial result.
        for (int cut : new int[] {7, 40, layout.length / 2}) {
            byte[] t = Arrays.copyOf(layout, cut);
            try {
                AxmlBlock.parse(t);
                fail("AXML cut at " + cut);
            } catch (IllegalArgumentException expected) {
            }
        }
        // A chunk after the first that claims a size near the int maximum (here the closing namespace chunk).
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(layout.clone()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Starts after the 8-byte file header and hops from chunk to chunk by the size field at
        // off+4 until the type at off is 0x0101; if no such chunk existed, getShort would run past
        // the buffer and throw.
        int off = 8;
        while (b.getShort(off) != 0x0101) off += b.getInt(off + 4);
        // Integer.MAX_VALUE as the chunk size would overflow an int when added to the offset, so
        // the reader has to refuse it rather than wrap around.
        b.putInt(off + 4, Integer.MAX_VALUE);
        try {
            AxmlBlock.parse(b.array());
            fail("AXML chunk of size 2^31-1");
        } catch (IllegalArgumentException expected) {
        }
        // The DOM reader keeps what came before that chunk.
        assertEquals("LinearLayout", BinaryXmlParser.parse(b.array()).getDocumentElement().getTagName());
        byte[] arsc = entry(apk, "resources.arsc");
        // A short table parses as far as whole chunks go (here: the string pool, no package)...
        assertTrue(ArscReader.parse(Arrays.copyOf(arsc, arsc.length / 2)).rows().isEmpty());
        // ...while one without a table header is refused.
        try {
            ArscReader.parse(Arrays.copyOf(arsc, 10));
            fail("arsc cut to 10 bytes");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test public void splitSetsOfAnInstalledBase() throws Exception {
        // Nested as inst/app/~~ab/com.example.fixture-cd; the fixture APK is copied in as base.apk
        // and as split_feat.apk.
        File dir = tmp.newFolder("inst", "app", "~~ab", "com.example.fixture-cd");
        File base = new File(dir, "base.apk");
        Files.copy(new File(apk).toPath(), base.toPath());
        Files.copy(new File(apk).toPath(), new File(dir, "split_feat.apk").toPath());
        // An empty "split_x.installing.apk" must not count, so the set is two files (base plus
        // feat) and the only split name is "feat".
        Files.writeString(new File(dir, "split_x.installing.apk").toPath(), "");
        assertTrue(InstalledSplits.isSplitSet(base.getPath()));
        assertEquals(2, InstalledSplits.of(base.getPath()).size());
        assertArrayEquals(new String[] {"feat"}, InstalledSplits.splitNames(InstalledSplits.splitsOf(base)));
        // A split file name needs a non-empty name between "split_" and ".apk".
        assertFalse(InstalledSplits.isSplitFileName("split_.apk"));
    }
}
