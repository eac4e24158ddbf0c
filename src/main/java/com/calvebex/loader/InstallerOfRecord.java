package com.calvebex.loader;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-package ledger of which package installed it, stored in
 * {@code installer-of-record.properties} (package name → installer package
 * name).
 *
 * <p>When a package has no entry, {@link #get} tries once per package to
 * backfill it from the Play download ledger
 * ({@code com.android.vending/data/data/com.android.vending*}/databases/
 * localappstate.db}): {@code com.android.vending} is recorded only when the
 * package's registry {@code installedAtMs} falls within
 * {@code [first_download - 5min, first_download + 6h]}. This is a timestamp
 * heuristic, not a verification of installer identity.
 */
public final class InstallerOfRecord {

    private static final String PLAY = "com.android.vending";

    private InstallerOfRecord() {}

    /** {@code CALVEBEX_INSTALLER_RECORD_FILE} overrides the ledger location. */
    private static File file() {
        String override = System.getenv("CALVEBEX_INSTALLER_RECORD_FILE");
        if (override != null && !override.isEmpty()) return new File(override);
        // On a Windows host the ledger goes through HostAppSupport; elsewhere it goes under the
        // user's Application Support.
        if (HostAppSupport.windowsHost()) {
            return HostAppSupport.file("installer-of-record.properties");
        }
        return new File(System.getProperty("user.home"),
                "Library/Application Support/Mac.apk/installer-of-record.properties");
    }

    private static Properties load() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (Throwable ignore) { /* unreadable => treat as empty */ }
        }
        return p;
    }

    /** The recorded installer of {@code packageName}, or null when none is
     *  recorded and none could be backfilled. */
    public static String get(String packageName) {
        if (packageName == null) return null;
        String recorded = load().getProperty(packageName);
        // An empty recorded value is treated like no record at all.
        if (recorded == null || recorded.isEmpty()) {
            recorded = backfillFromPlay(packageName);
        }
        return (recorded == null || recorded.isEmpty()) ? null : recorded;
    }

    /** Packages a backfill was already attempted for in this process. */
    private static final Set<String> backfillTried = ConcurrentHashMap.newKeySet();

    /** Bounds of the timestamp window around Play's first download. */
    private static final long FIVE_MIN_MS = 5L * 60 * 1000;
    /**
     * Example: first_download 1,000,000,000 ms accepts installedAt from 999,700,000 (minus
     * 300,000) through 1,021,600,000 (plus 21,600,000).
     */
    private static final long SIX_H_MS = 6L * 60 * 60 * 1000;

    private static String backfillFromPlay(String packageName) {
        if (PLAY.equals(packageName)) return null;            // the store never records itself
        // The package is marked before the attempt, so a failed or declined backfill is not
        // retried until the process restarts.
        if (!backfillTried.add(packageName)) return null;     // once per package per process
        File ledgerDir = null;
        try {
            // The install timestamp comes from the registry row; no row means
            // nothing to compare against.
            long installedAt = CalveBexPackageManager.InstalledRegistry.enabled()
                    ? rowInstalledAt(packageName) : 0L;
            // Without an enabled registry or a row there is no install time, so nothing can be
            // compared against the window.
            if (installedAt <= 0L) return null;
            File live = playLedger();
            if (live == null) return null;
            // Query a temporary copy (plus its -wal sidecar) instead of the
            // live database.
            ledgerDir = Files.createTempDirectory("ledger").toFile();
            File db = new File(ledgerDir, "localappstate.db");
            // The -wal sidecar is copied next to the copy, so rows still held only in the WAL stay
            // visible to the query.
            Files.copy(live.toPath(), db.toPath());
            File wal = new File(live.getPath() + "-wal");
            if (wal.isFile()) {
                Files.copy(wal.toPath(),
                        new File(ledgerDir, "localappstate.db-wal").toPath());
            }
            long firstDownload = 0L;
            SQLiteDatabase sdb = SQLiteDatabase.openDatabase(db.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            try (Cursor c = sdb.rawQuery(
                    "SELECT first_download_ms FROM appstate WHERE package_name = ?",
                    new String[] { packageName })) {
                if (c.moveToFirst()) firstDownload = c.getLong(0);
            } finally {
                sdb.close();
            }
            // No appstate row, or a zero download time, means Play has no record to match.
            if (firstDownload <= 0L) return null;             // no Play download record
            if (installedAt < firstDownload - FIVE_MIN_MS
                    || installedAt > firstDownload + SIX_H_MS) {
                return null;                                  // outside the window
            }
            NativeLog.i("InstallerOfRecord", "backfilled " + packageName
                    + " <- " + PLAY + " (Play download ledger, downloaded "
                    + firstDownload + ", installed " + installedAt + ")");
            set(packageName, PLAY);
            return PLAY;
        } catch (Throwable t) {
            // Any failure degrades to "no backfill".
            NativeLog.w("InstallerOfRecord", "Play ledger backfill of "
                    + packageName + " skipped: " + t);
            return null;
        } finally {
            if (ledgerDir != null) {
                File[] kids = ledgerDir.listFiles();
                // Only files directly inside are removed, which covers the database, its WAL and
                // any journal SQLite created next to them.
                if (kids != null) for (File kid : kids) kid.delete();
                ledgerDir.delete();
            }
        }
    }

    /** The registry row's {@code installedAtMs} for one package, or 0 when
     *  there is no row. */
    private static long rowInstalledAt(String packageName) {
        CalveBexPackageManager.InstalledRegistry.Row row =
                CalveBexPackageManager.InstalledRegistry.lookup(packageName);
        return row == null ? 0L : row.installedAtMs;
    }

    /** The Play download ledger under the app-data root
     *  ({@code CALVEBEX_APPDATA_ROOT}, else
     *  {@code ~/Library/Application Support/CalveBex}), or null if none exists. */
    private static File playLedger() {
        String appDataRoot = System.getenv("CALVEBEX_APPDATA_ROOT");
        File appData = (appDataRoot == null || appDataRoot.isEmpty())
                ? new File(System.getProperty("user.home"),
                        "Library/Application Support/CalveBex")
                : new File(appDataRoot);
        // Several data dirs may start with the Play package name; take the
        // most recently modified ledger among them.
        File best = null;
        File[] dirs = new File(appData, PLAY + "/data/data").listFiles();
        if (dirs == null) return null;
        for (File dir : dirs) {
            // Matches the Play package name itself and any data dir named with it as a prefix.
            if (!dir.getName().startsWith(PLAY)) continue;
            File db = new File(dir, "databases/localappstate.db");
            if (db.isFile()
                    && (best == null || db.lastModified() > best.lastModified())) {
                best = db;
            }
        }
        return best;
    }

    /** Records {@code installerPkg} as the installer of {@code packageName}
     *  (null/empty {@code installerPkg} clears the entry). Written to a temp
     *  file and renamed into place; a failed write is only logged. */
    public static synchronized void set(String packageName, String installerPkg) {
        if (packageName == null || packageName.isEmpty()) return;
        try {
            File dest = file();
            File dir = dest.getParentFile();
            if (dir != null) dir.mkdirs();
            Properties p = load();
            if (installerPkg == null || installerPkg.isEmpty()) {
                // Clearing an entry that is not present leaves the file untouched.
                if (p.remove(packageName) == null) return;
            } else {
                // An unchanged value skips the rewrite.
                if (installerPkg.equals(p.getProperty(packageName))) return;
                p.setProperty(packageName, installerPkg);
            }
            // The pid in the temp name keeps two processes from writing the same temp file;
            // synchronized only guards threads within one process.
            File tmp = new File(dir, dest.getName() + ".tmp-" + ProcessHandle.current().pid());
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                p.store(out, "package=installer of record (PackageInstaller)");
            }
            // If the rename fails, the temp file is removed and the old ledger stays as it was.
            try {
                Files.move(tmp.toPath(), dest.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException e) {
                tmp.delete();
                throw e;
            }
        } catch (Throwable t) {
            NativeLog.e("InstallerOfRecord", "could not record installer of "
                    + packageName + ": " + t);
        }
    }
}
