package com.calvebex.loader;

import android.app.ActivityThread;
import android.app.Application;
import android.app.MacApkFramework;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/** The app's activities as the host sees them: the owner thread, deliveries and host opens. */
public final class ActivityHost {
    private static final String TAG = "Mac.apk.ActivityHost";
    /** How long after real input a gated open still counts as the user's. */
    private static final long GESTURE_WINDOW_NANOS = 2_000_000_000L;

    private ActivityHost() {}

    /** Runs {@code r} on the app's owner (main) thread. */
    public static void calvebexPostOnOwner(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The guest app's class loader. */
    public static ClassLoader calvebexAppClassLoader() {
        Application app = ActivityThread.currentApplication();
        return app != null ? app.getClassLoader() : Thread.currentThread().getContextClassLoader();
    }

    /** Records {@code senderPkg} as the intent's referrer (Activity.getReferrer). */
    public static void calvebexNoteReferrer(Intent in, String senderPkg) {
        if (in != null && senderPkg != null) in.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + senderPkg));
    }

    /** Starts the intent's (pinned) activity in this app as if {@code senderPkg} sent it. */
    public static void calvebexDeliverCrossApp(Intent in, String senderPkg) {
        Application app = ActivityThread.currentApplication();
        if (app == null) throw new IllegalStateException("no application to deliver to");
        MacApkFramework.CALVEBEX_FROM_OTHER_APP.set(Boolean.TRUE);
        try {
            app.startActivity(new Intent(in).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } finally {
            MacApkFramework.CALVEBEX_FROM_OTHER_APP.set(Boolean.FALSE);
        }
    }

    /** A cover over the app's top activity while a host window is shown. */
    public static SpecialAccessHandler.Cover hostCover(boolean forHostWindow) {
        return new SpecialAccessHandler.Cover();
    }

    /** Opens mailto:/tel:/geo: in a host app, only right after real user input. */
    public static void openHostUrlGated(String url, String reason) {
        long since = System.nanoTime() - TouchDispatcher.sLastRealInputNanos;
        if (TouchDispatcher.sLastRealInputNanos == 0 || since > GESTURE_WINDOW_NANOS) {
            NativeLog.w(TAG, reason + ": " + HostUrlIntake.redact(url) + " not opened (no user input)");
            return;
        }
        openHostNow(url, reason, true);
    }

    /** Opens the URL in the host's default handler (the browser for http(s)) now. */
    public static void openHostNow(String url, String reason, boolean userGesture) {
        NativeLog.i(TAG, reason + ": " + HostUrlIntake.redact(url) + " -> host");
        try {
            if (!java.awt.GraphicsEnvironment.isHeadless() && java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            }
        } catch (Exception e) {
            NativeLog.w(TAG, reason + ": host open failed: " + e);
        }
    }
}
