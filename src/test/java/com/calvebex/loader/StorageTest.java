/*
 * Exercises, under Robolectric, the loader's storage pieces against a fresh temporary root. It
 * covers shared preferences written to XML and read back, the default shared-storage folders, and
 * document and tree grants served by HostDocumentsProvider through a ContentResolver. It also
 * covers the document pickers answered over standard input, and host ICU formatting. Before each
 * test, setUp points the calvebex.android.root property at a new temporary directory and
 * initialises the provider on that same directory, so each test starts from an empty root. Tests
 * that go through the resolver first register the provider with Robolectric under its AUTHORITY.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.MacApkFramework;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import com.calvebex.icu.HostIcu;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared preferences, shared storage, the documents provider, the pickers and host ICU. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * Made anew for each test; every path the tests check, from sdcard/ files to the .calvebex/
     * JSON stores, is resolved under it.
     */
    private File root;
    private Context app;

    /**
     * Records what onActivityResult receives; code stays -1 until a result arrives, and the picker
     * test polls on that.
     */
    public static class Caller extends Activity {
        int code = -1;
        Intent data;
        @Override protected void onActivityResult(int request, int result, Intent d) { code = result; data = d; }
    }

    /**
     * The property and the provider are given the same directory, so files the tests write under
     * root are the ones the provider serves.
     */
    @Before public void setUp() throws IOException {
        root = Files.createTempDirectory("android").toFile();
        System.setProperty("calvebex.android.root", root.getPath());
        app = RuntimeEnvironment.getApplication();
        HostDocumentsProvider.init(root);
        HostNativeStubs.load();
    }

    /**
     * Only the property is cleared; the temporary directory stays on disk.
     */
    @After public void tearDown() { System.clearProperty("calvebex.android.root"); }

    /**
     * One value of each type is written with commit, then i is removed with apply. The string
     * holds the five XML-special characters, so reading back the same string shows they survived
     * escaping.
     */
    @Test public void sharedPreferencesPersistAndNotify() throws Exception {
        app.getApplicationInfo().targetSdkVersion = 35;
        SharedPrefsImpl p = SharedPrefsImpl.calvebexGet(app, "p");
        List<String> keys = new ArrayList<>();
        p.registerOnSharedPreferenceChangeListener((sp, k) -> keys.add(k));
        assertTrue(p.edit().putString("s", "a<&>\"'").putInt("i", 7).putLong("l", 1L << 40).putFloat("f", 1.5f)
                .putBoolean("b", true).putStringSet("set", Set.of("x", "y")).commit());
        p.edit().remove("i").apply();
        String xml;
        try (var w = Files.walk(app.getDataDir().toPath())) {
            // Walks the whole data directory and takes the first path whose last elements are
            // shared_prefs/p.xml; orElseThrow fails the test if no file was written.
            xml = Files.readString(w.filter(f -> f.endsWith("shared_prefs/p.xml")).findFirst().orElseThrow());
        }
        // 1L << 40 is 1099511627776, so the long must be stored as its full decimal value.
        assertTrue(xml, xml.contains("<long name=\"l\" value=\"1099511627776\" />"));
        // A new instance on the same name reads only what reached disk, so these checks also cover
        // the applied removal of i.
        SharedPrefsImpl fresh = new SharedPrefsImpl(app, "p");
        assertEquals("a<&>\"'", fresh.getString("s", null));
        assertEquals(Set.of("x", "y"), fresh.getStringSet("set", null));
        assertFalse(fresh.contains("i"));
        assertEquals(1.5f, fresh.getFloat("f", 0), 0);
        p.edit().clear().commit();
        // The listener calls are only checked after the main looper is idled, so calls posted to
        // it have run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(keys.toString(), keys.contains("s") && keys.contains("i") && keys.contains(null));
        // A legacy file that cannot be read is kept, not migrated as empty.
        File legacy = new File(app.getFilesDir(), "shared_prefs/old.xml");
        legacy.getParentFile().mkdirs();
        // The content is cut off inside an element, so it cannot be parsed as a preferences file.
        Files.writeString(legacy.toPath(), "<properties><entry key=\"k\">s:v");
        new SharedPrefsImpl(app, "old");
        assertTrue(legacy.exists());
    }

    @Test public void sharedStorageMakesDefaultFoldersOnce() {
        // The first call reports at least 12; a second call on the same root returns -1.
        assertTrue(SharedStorage.ensureDefaultFolders() >= 12);
        assertTrue(new File(SharedStorage.appVolume(), "Download").isDirectory());
        assertTrue(new File(SharedStorage.appVolume(), "DCIM").isDirectory());
        assertEquals(-1, SharedStorage.ensureDefaultFolders());
    }

    /**
     * A read-only grant on a 5-byte file must give its name, size, type and content through the
     * resolver, refuse writing with SecurityException, and map back to the same file.
     */
    @Test public void documentGrantReadsAndRefusesWriteWhenReadOnly() throws Exception {
        File f = new File(root, "sdcard/Download/a.txt");
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), "hello");
        // Registers the provider under AUTHORITY so resolver calls on minted Uris reach it.
        Robolectric.buildContentProvider(HostDocumentsProvider.class).create(HostDocumentsProvider.AUTHORITY);
        Uri ro = HostDocumentsProvider.mint(f, false);
        ContentResolver cr = app.getContentResolver();
        try (Cursor c = cr.query(ro, null, (Bundle) null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.txt", c.getString(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_SIZE)));
        }
        assertEquals("text/plain", cr.getType(ro));
        try (InputStream in = cr.openInputStream(ro)) { assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        assertThrows(SecurityException.class, () -> cr.openOutputStream(ro));
        // Both sides are canonicalised so the comparison does not depend on how the path is
        // spelled.
        assertEquals(f.getCanonicalFile(), HostDocumentsProvider.fileForUri(ro).getCanonicalFile());
    }

    @Test public void treeGrantListsCreatesAndWrites() throws Exception {
        File dcim = new File(root, "sdcard/DCIM");
        dcim.mkdirs();
        Files.writeString(new File(dcim, "p.jpg").toPath(), "jpg");
        Robolectric.buildContentProvider(HostDocumentsProvider.class).create(HostDocumentsProvider.AUTHORITY);
        // The returned id serves as both the tree id and the document id in the Uris built below.
        String id = HostDocumentsProvider.mintTree(dcim);
        Uri tree = DocumentsContract.buildTreeDocumentUri(HostDocumentsProvider.AUTHORITY, id);
        ContentResolver cr = app.getContentResolver();
        try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, id), null, (Bundle) null, null)) {
            assertEquals(1, c.getCount());
        }
        Uri made = DocumentsContract.createDocument(cr, DocumentsContract.buildDocumentUriUsingTree(tree, id), "text/plain", "new.txt");
        try (OutputStream o = cr.openOutputStream(made)) { o.write("w".getBytes(StandardCharsets.UTF_8)); }
        assertEquals("w", Files.readString(new File(dcim, "new.txt").toPath()));
        assertTrue(new File(root, ".calvebex/host_document_trees.json").isFile());
    }

    /** Each picker asks the panel stand-in (a console panel when headless) and answers with a granted Uri. */
    @Test public void pickersAnswerThroughThePanel() throws Exception {
        File doc = new File(root, "sdcard/Documents/r.txt");
        doc.getParentFile().mkdirs();
        Files.writeString(doc.toPath(), "r");
        // Each case holds an intent, the answer typed at the panel, and the flag the result must
        // carry. The empty answer with -1 expects RESULT_CANCELED, and the CREATE_DOCUMENT answer
        // names a file that does not exist yet.
        Object[][] cases = {
            {new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), doc.getPath(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION},
            {new Intent(Intent.ACTION_GET_CONTENT).setType("text/*"), doc.getPath(), 0},
            {new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain"), doc.getParent() + "/made.txt", Intent.FLAG_GRANT_WRITE_URI_PERMISSION},
            {new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), doc.getParent(), Intent.FLAG_GRANT_PREFIX_URI_PERMISSION},
            {new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), "", -1},
        };
        Robolectric.buildContentProvider(HostDocumentsProvider.class).create(HostDocumentsProvider.AUTHORITY);
        // System.in is replaced for each case and restored in finally, since the panel reads its
        // answer from standard input.
        InputStream stdin = System.in;
        try {
            for (Object[] c : cases) {
                Intent in = (Intent) c[0];
                Caller caller = Robolectric.buildActivity(Caller.class).setup().get();
                // Done before handle, so the picker's answer can be delivered to caller's
                // onActivityResult.
                MacApkFramework.calvebexHoldHostResult(caller, in, 7);
                System.setIn(new ByteArrayInputStream((c[1] + "\n").getBytes(StandardCharsets.UTF_8)));
                assertTrue(DocumentPickerHandler.isPickerIntent(in));
                assertTrue(DocumentPickerHandler.handle(in, in, ActivityHost.hostCover(true)));
                // The answer arrives asynchronously: up to 200 polls 10 ms apart (about two
                // seconds), idling the main looper each time, until code changes.
                for (int i = 0; i < 200 && caller.code == -1; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                int flag = (Integer) c[2];
                if (flag < 0) {
                    assertEquals(Activity.RESULT_CANCELED, caller.code);
                    continue;
                }
                assertEquals(in.getAction(), Activity.RESULT_OK, caller.code);
                // Masking with the expected flag checks only that bit; for GET_CONTENT the flag is
                // 0, so this check always passes.
                assertEquals(in.getAction(), flag, caller.data.getFlags() & flag);
                assertEquals(HostDocumentsProvider.AUTHORITY, caller.data.getData().getAuthority());
            }
        } finally {
            System.setIn(stdin);
        }
        assertTrue(new File(doc.getParent(), "made.txt").isFile());
        // The created document's id appears percent-encoded in the grant store written under root.
        assertTrue(Files.readString(new File(root, ".calvebex/uri_grants.json").toPath()).contains("primary%3ADocuments%2Fmade.txt"));
    }

    /**
     * 9007199254740993 is above 2^53, so a double could not hold it exactly; the formatted text
     * must still show every digit.
     */
    @Test public void hostIcuFormatsAndReportsLocaleData() {
        assertEquals("1,234.50", HostIcu.formatSkeleton(".00 group-auto", "en_US", 1234.5));
        assertEquals("9,007,199,254,740,993", HostIcu.formatSkeleton("group-auto", "en_US", 9007199254740993L));
        assertEquals(1, HostIcu.measurementSystem("US"));
        assertEquals(0, HostIcu.measurementSystem("fr_FR"));
        assertArrayEquals(new int[] {279, 216}, HostIcu.paperSize("US"));
        assertEquals("\u201c", HostIcu.delimiter("en", false, 0));
        assertTrue(HostIcu.cldrVersion()[0] > 30);
    }
}
