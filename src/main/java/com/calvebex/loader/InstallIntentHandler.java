package com.calvebex.loader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns an APK install intent sent by a guest app into an install through
 * the {@code calvebex-installhelper} bridge ({@link PackageInstallerBackend}),
 * and posts a result back to the calling activity when one was requested:
 * {@link Activity#RESULT_OK} on a successful install, {@link
 * Activity#RESULT_CANCELED} when the helper ends with exit 3 or 4, and
 * {@link Activity#RESULT_FIRST_USER} on failure, with the
 * {@code android.intent.extra.INSTALL_RESULT} integer attached to every
 * non-cancelled result.
 *
 * <p>Accepts both {@code ACTION_INSTALL_PACKAGE} and the
 * {@code ACTION_VIEW} + {@code application/vnd.android.package-archive}
 * shape. The source URI is always read through the guest content resolver
 * and copied into a staged file before the helper runs.
 */
public final class InstallIntentHandler {

    /**
     * Log tag for every message from this handler.
     */
    private static final String TAG = "InstallIntent";

    /**
     * Compared exactly against the intent type, so a VIEW intent with no type or any other MIME is
     * not handled here.
     */
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /** PackageManager.INSTALL_SUCCEEDED -- the value returned in
     *  {@code android.intent.extra.INSTALL_RESULT}. */
    private static final int INSTALL_SUCCEEDED = 1;
    /** PackageManager.INSTALL_FAILED_INVALID_APK */
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    /** PackageManager.INSTALL_FAILED_INVALID_URI */
    private static final int INSTALL_FAILED_INVALID_URI = -3;
    /** PackageManager.INSTALL_FAILED_INTERNAL_ERROR */
    private static final int INSTALL_FAILED_INTERNAL_ERROR = -110;

    /** Dedicated single daemon thread that runs installs one at a time. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(r -> {
        // A single worker runs installs one after another, so two requests never run the helper at
        // the same time.
        Thread t = new Thread(r, "calvebex-install");
        // Daemon, so a queued or running install never keeps the process alive on exit.
        t.setDaemon(true);
        return t;
    });

    private InstallIntentHandler() {}

    /**
     * True iff {@code intent} is an install request this handler services:
     * {@code android.intent.action.INSTALL_PACKAGE} carrying a content:/file:
     * URI of any MIME type, or {@code android.intent.action.VIEW} carrying a
     * content:/file: URI with MIME {@code application/vnd.android.package-archive}.
     */
    static boolean isInstallIntent(Intent i) {
        if (i == null) return false;
        String action = i.getAction();
        if (action == null) return false;
        Uri data = i.getData();
        String scheme = data != null ? data.getScheme() : null;
        // Only content: and file: URIs count; a missing URI leaves the scheme null and the intent
        // is rejected.
        boolean contentUri = "content".equals(scheme) || "file".equals(scheme);
        if (Intent.ACTION_INSTALL_PACKAGE.equals(action)) {
            // INSTALL_PACKAGE: the data URI alone decides; any MIME is accepted.
            return contentUri;
        }
        if (Intent.ACTION_VIEW.equals(action)) {
            // VIEW needs both a readable URI and the exact APK MIME type.
            return contentUri && APK_MIME.equals(i.getType());
        }
        return false;
    }

    /**
     * Handles one install intent: claims any pending {@code startActivityForResult}
     * result entry off {@code hostIntent} ({@link Activity#calvebexClaimHostResult})
     * and schedules the install + result delivery on a background thread.
     * Always returns {@code true}; install failures are reported through the
     * delivered result.
     *
     * @param cover the guest's current top activity cover; it is only held
     *              through the install when
     *              {@link SpecialAccessHandler#RESULT_ORDER_AOSP} is set.
     *              Null = nothing to cover.
     */
    static boolean handle(Intent hostIntent, Intent guestIntent, SpecialAccessHandler.Cover cover) {
        Uri data = guestIntent.getData();
        // Claimed here on the caller's thread, before the install is queued; null means the caller
        // did not ask for a result.
        android.app.MacApkFramework.CalveBexHostResult mar = android.app.MacApkFramework.calvebexClaimHostResult(hostIntent);
        // The cover is held only under RESULT_ORDER_AOSP; otherwise it is dropped and the result
        // is posted directly.
        SpecialAccessHandler.Cover held = SpecialAccessHandler.RESULT_ORDER_AOSP ? cover : null;
        NativeLog.i(TAG, "install intent received: action=" + guestIntent.getAction()
                + " data=" + data
                + " type=" + guestIntent.getType()
                + " returnResult=" + guestIntent.getBooleanExtra(Intent.EXTRA_RETURN_RESULT, false)
                + " forResult=" + (mar != null));
        // Covered before queuing, so the cover is up before the install starts; every path in
        // performInstall ends in deliver, which uncovers or hands the cover on.
        if (held != null) held.cover();
        // The returned true means "accepted", not "installed"; the outcome arrives later through
        // deliver.
        EXEC.execute(() -> performInstall(data, mar, held));
        return true;
    }

    private static void performInstall(Uri data, android.app.MacApkFramework.CalveBexHostResult mar,
                                       SpecialAccessHandler.Cover held) {
        File staged = null;
        try {
            // Null means nothing was staged (no URI, no Application, open failed or zero bytes);
            // I/O errors throw instead and land in the catch below.
            staged = stage(data);
            if (staged == null) {
                deliver(mar, held, Activity.RESULT_FIRST_USER, INSTALL_FAILED_INVALID_URI,
                        "source unreadable: " + data);
                return;
            }
            File helper = PackageInstallerBackend.locateHelper();
            if (helper == null) {
                NativeLog.e(TAG, "calvebex-installhelper not found (CALVEBEX_INSTALLHELPER unset, "
                        + "no Contents/bin sibling of the runtime binary, no canonical app)");
                deliver(mar, held, Activity.RESULT_FIRST_USER, INSTALL_FAILED_INTERNAL_ERROR,
                        "install helper missing");
                return;
            }
            PackageInstallerBackend.HelperResult hr =
                    PackageInstallerBackend.runInstallHelper(helper, staged,
                            PackageInstallerBackend.requestorLabel());
            // Helper exit codes: 0 installs, 3 and 4 end as a cancel, 6 is an invalid APK,
            // anything else is an internal error.
            switch (hr.exit) {
                case 0:
                    // The installed broadcast goes out before the result, so the caller sees the
                    // package as installed when its result arrives.
                    PackageInstallerBackend.broadcastPackageInstalled(
                            hr.jsonField("package"),
                            "true".equals(hr.jsonField("wasUpdate")));
                    deliver(mar, held, Activity.RESULT_OK, INSTALL_SUCCEEDED, "installed");
                    break;
                case 3:
                case 4:
                    // The helper ended without installing: reported as a cancel.
                    deliver(mar, held, Activity.RESULT_CANCELED, 0,
                            "declined (exit " + hr.exit + ")");
                    break;
                case 6:
                    deliver(mar, held, Activity.RESULT_FIRST_USER, INSTALL_FAILED_INVALID_APK,
                            "helper exit 6" + PackageInstallerBackend.helperReason(hr));
                    break;
                default:
                    deliver(mar, held, Activity.RESULT_FIRST_USER, INSTALL_FAILED_INTERNAL_ERROR,
                            "helper exit " + hr.exit + PackageInstallerBackend.helperReason(hr));
                    break;
            }
        } catch (Throwable t) {
            // Throwable, not Exception: a result must still be delivered if
            // staging or the helper throws an Error, or the caller waits forever.
            NativeLog.e(TAG, "install failed: " + t);
            t.printStackTrace();
            deliver(mar, held, Activity.RESULT_FIRST_USER, INSTALL_FAILED_INTERNAL_ERROR, String.valueOf(t));
        } finally {
            // Runs on every path, including throws, so staged copies never pile up in the staging
            // root.
            if (staged != null && staged.exists() && !staged.delete()) {
                NativeLog.w(TAG, "could not delete staged file " + staged);
            }
        }
    }

    /**
     * Opens {@code source} via the guest content resolver
     * ({@link Application#getContentResolver}) and copies the bytes into a
     * staged APK under {@link PackageInstallerBackend#stagingRoot()}.
     *
     * Returns null when the source is missing, cannot be opened or is empty.
     */
    private static File stage(Uri source) throws IOException {
        if (source == null) return null;
        Application app = android.app.ActivityThread.currentApplication();
        // Without an Application there is no guest content resolver to read the source through.
        if (app == null) {
            NativeLog.e(TAG, "no Application context; cannot stage " + source);
            return null;
        }
        InputStream in;
        try {
            in = app.getContentResolver().openInputStream(source);
        } catch (FileNotFoundException e) {
            NativeLog.w(TAG, "openInputStream(" + source + ") -> FileNotFound: " + e.getMessage());
            return null;
        }
        if (in == null) {
            NativeLog.w(TAG, "openInputStream(" + source + ") -> null (no provider for authority?)");
            return null;
        }
        File dir;
        try {
            dir = PackageInstallerBackend.stagingRoot();
        } catch (IOException e) {
            // The stream is not yet owned by the try-with-resources below, so it must be closed
            // here before rethrowing.
            in.close();
            throw e;
        }
        // Millisecond time plus a random hex part keeps names apart across queued installs, e.g.
        // guest-install-1700000000000-1a2b3c.apk.
        File out = new File(dir, "guest-install-" + System.currentTimeMillis() + "-"
                + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE)) + ".apk");
        long copied = 0;
        int b0 = -1, b1 = -1;
        try (InputStream i = in; OutputStream o = new FileOutputStream(out)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            // Stops at end of stream; every chunk read is written in full before the next read.
            while ((n = i.read(buf)) > 0) {
                // Only the first chunk is sampled, and only if it holds at least two bytes;
                // otherwise zip stays false whatever the content.
                if (copied == 0 && n >= 2) { b0 = buf[0] & 0xff; b1 = buf[1] & 0xff; }
                o.write(buf, 0, n);
                copied += n;
            }
        } catch (IOException e) {
            // The partial file is removed before the error reaches performInstall, which reports
            // INTERNAL_ERROR.
            out.delete();
            throw e;
        }
        // Zip local-header magic ("PK"), logged for diagnostics only; the
        // helper validates the APK itself.
        boolean zip = b0 == 0x50 && b1 == 0x4b;
        NativeLog.i(TAG, "staged " + copied + " bytes from " + source + " -> " + out
                + " (zip=" + zip + ")");
        // An empty source is treated like an unreadable one: no file is kept and the caller gets
        // INVALID_URI.
        if (copied == 0) { out.delete(); return null; }
        return out;
    }

    /**
     * Delivers {@code resultCode} to the calling activity. A null {@code mar}
     * means no result was requested: nothing is posted and a held cover is
     * simply uncovered. With a held cover the result goes through
     * {@link SpecialAccessHandler#finishWithResult}; otherwise it is posted
     * directly via {@code mar.deliver}.
     */
    private static void deliver(android.app.MacApkFramework.CalveBexHostResult mar, SpecialAccessHandler.Cover held,
                                int resultCode, int installResult, String detail) {
        // No result was requested, so only the cover is released and nothing is posted.
        if (mar == null) {
            NativeLog.i(TAG, "install finished (" + detail + "), no result requested");
            if (held != null) held.uncover();
            return;
        }
        Intent data = new Intent();
        // Every non-cancel result carries the install result, failures included.
        if (resultCode != Activity.RESULT_CANCELED) {
            data.putExtra("android.intent.extra.INSTALL_RESULT", installResult);
        }
        NativeLog.i(TAG, "result delivered: requestCode=" + mar.requestCode()
                + " resultCode=" + resultCode + " installResult=" + installResult
                + " (" + detail + ")"
                + (held != null ? " in restoreTop's result slot" : " posted"));
        // RESULT_CANCELED carries no data.
        Intent delivered = (resultCode == Activity.RESULT_CANCELED) ? null : data;
        // With a held cover the result goes through the cover's finish path instead of being
        // posted directly.
        if (held != null) {
            SpecialAccessHandler.finishWithResult(held, mar, resultCode, delivered);
        } else {
            mar.deliver(resultCode, delivered);
        }
    }
}
