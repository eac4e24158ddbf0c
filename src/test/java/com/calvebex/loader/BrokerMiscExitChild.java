package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Run in a JVM of its own by BrokerMiscAndroidTest (the environment names the files): the
 * installer ledger with its Play backfill, then an exit from the default process, which ends
 * this JVM with code 3 after writing the relaunch file.
 */
@RunWith(RobolectricTestRunner.class)
public class BrokerMiscExitChild {
    static final String PKG = "org.calvebex.exit";
    static final long T = 1_700_000_000_000L;

    @Test
    public void installerLedgerThenExit() throws Exception {
        File root = new File(System.getenv("CALVEBEX_APPDATA_ROOT"));
        File db = new File(root, "com.android.vending/data/data/com.android.vending/databases/localappstate.db");
        db.getParentFile().mkdirs();
        SQLiteDatabase sdb = SQLiteDatabase.openOrCreateDatabase(db, null);
        sdb.execSQL("CREATE TABLE appstate (package_name TEXT, first_download_ms INTEGER)");
        for (String p : new String[] {"a.in", "a.late", "a.early"})
            sdb.execSQL("INSERT INTO appstate VALUES (?, ?)", new Object[] {p, T});
        sdb.close();
        // Installed within [download - 5 min, download + 6 h]: Play is the installer; outside, nobody.
        Files.writeString(new File(System.getenv("CALVEBEX_INSTALLED_REGISTRY")).toPath(),
                "a.in\t1\t\t\t" + (T + 6 * 3_600_000L) + "\na.late\t1\t\t\t" + (T + 6 * 3_600_000L + 1)
                + "\na.early\t1\t\t\t" + (T - 300_001) + "\na.none\t1\t\t\t" + T + "\n");
        assertEquals("com.android.vending", InstallerOfRecord.get("a.in"));
        assertNull(InstallerOfRecord.get("a.late"));
        assertNull(InstallerOfRecord.get("a.early"));
        assertNull(InstallerOfRecord.get("a.none"));
        InstallerOfRecord.set("b.pkg", "org.installer");
        assertEquals("org.installer", InstallerOfRecord.get("b.pkg"));
        InstallerOfRecord.set("b.pkg", null);
        assertNull(InstallerOfRecord.get("b.pkg"));
        String ledger = Files.readString(new File(System.getenv("CALVEBEX_INSTALLER_RECORD_FILE")).toPath());
        assertEquals("a.in=com.android.vending", ledger.lines().filter(l -> !l.startsWith("#")).reduce("", String::concat));

        BrokerMiscChild.setManifest(BrokerMiscChild.manifest(PKG, "<activity android:name=\".Main\"/>"));
        // Posted to the main looper, which has not run it yet: a pending self-start.
        ActivityHost.start(new Intent("go").setComponent(new ComponentName(PKG, PKG + ".Main")));
        CalveBexProcessExit.systemExit(3);
        System.out.println("exit returned");
    }
}
