package com.calvebex.loader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge from the app's notifications to the host's native tray. Each record
 * carries a title, a body of text lines, a subtext, a logo and progress.
 *
 * <p>If {@link #nativeInit} is unavailable or fails, {@link #post},
 * {@link #cancel} and {@link #cancelAll} do not reach the host.
 */
public final class HostNotifications {
    private static final String TAG = "HostNotifications";

    private HostNotifications() {}

    private static native boolean nativeInit();
    /** icon is a Bitmap encoded into PNG bytes for the host to consume; null = no icon. */
    private static native boolean nativePost(String key, String title, String message,
            String submessage, byte[] icon, int progressMax, int progress, boolean indeterminate,
            boolean critical);
    private static native void nativeCancel(String key);
    private static native void nativeCancelAll();

    /**
     * -1 means not yet checked, 0 means unavailable and 1 means available; only available() sets
     * it, under the class lock.
     */
    private static int sAvailable = -1;

    /**
     * What has been posted under tray key "tag|id"; the target for host-side
     * activation.
     */
    private static final Map<String, Notification> sPosted
            = new HashMap<>();

    private static synchronized boolean available() {
        if (sAvailable < 0) {
            boolean ok;
            // Any Throwable, such as a missing native library, counts as unavailable, and that
            // result is cached, so init is never retried.
            try { ok = nativeInit(); } catch (Throwable t) { ok = false; }
            sAvailable = ok ? 1 : 0;
        }
        return sAvailable == 1;
    }

    private static String key(String tag, int id) {
        return (tag == null ? "" : tag) + "|" + id;
    }

    private static boolean empty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** InboxStyle text lines joined with newlines, or null. */
    private static CharSequence lines(CharSequence[] a) {
        if (a == null || a.length == 0) return null;
        StringBuilder sb = new StringBuilder();
        for (CharSequence s : a) {
            if (empty(s)) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(s);
        }
        // All-empty lines give null, so the plain text fallback still applies.
        return sb.length() > 0 ? sb : null;
    }

    /** Logo as PNG bytes for the host tray, or null. Bitmap-backed logos only. */
    private static byte[] largeIconPng(Notification n) {
        Bitmap b = n.largeIcon;
        try {
            if (b == null && n.getLargeIcon() != null) b = n.getLargeIcon().getBitmap();
            if (b == null) return null;
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG ignores the quality value. If compression fails, no icon is sent.
            return b.compress(Bitmap.CompressFormat.PNG, 100, os) ? os.toByteArray() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Hands a notification to the host tray: title, text, subtext, logo and
     * the raw progress values from the extras.
     */
    public static void post(String tag, int id, Notification n, int importance) {
        if (n == null || !available()) return;
        Bundle e = n.extras;
        CharSequence title = e.getCharSequence("android.title.big");
        if (empty(title)) title = e.getCharSequence("android.title");
        // The big text, then the InboxStyle's line list, then the plain line.
        CharSequence message = e.getCharSequence("android.bigText");
        if (empty(message)) message = lines(e.getCharSequenceArray("android.textLines"));
        if (empty(message)) message = e.getCharSequence("android.text");
        // The ticker is a last resort, used only when both title and text are missing.
        if (empty(title) && empty(message)) message = n.tickerText;
        // Nothing is recorded here, so a skipped notification can never be activated.
        if (empty(title) && empty(message)) {
            NativeLog.w(TAG, "notify " + key(tag, id) + ": no title and no text, not shown");
            return;
        }
        CharSequence submessage = e.getCharSequence("android.subText");
        if (empty(submessage)) submessage = e.getCharSequence("android.summaryText");
        int max = e.getInt("android.progressMax", 0);
        int progress = e.getInt("android.progress", 0);
        boolean indeterminate = e.getBoolean("android.progressIndeterminate", false);
        String k = key(tag, id);
        boolean updated;
        synchronized (sPosted) {
            // This records the notification before the host call, so it stays activatable even if
            // nativePost fails. A repeat key counts as an update.
            updated = sPosted.put(k, n) != null;
        }
        // Alert for important notifications on the first post, and on updates
        // unless FLAG_ONLY_ALERT_ONCE is set.
        boolean critical = importance >= NotificationManager.IMPORTANCE_DEFAULT
                && (!updated || (n.flags & Notification.FLAG_ONLY_ALERT_ONCE) == 0);
        try {
            nativePost(k,
                    title == null ? null : title.toString(),
                    message == null ? null : message.toString(),
                    submessage == null ? null : submessage.toString(),
                    largeIconPng(n), max, progress, indeterminate, critical);
        } catch (Throwable t) {
            NativeLog.w(TAG, "notify " + k + " failed: " + t);
        }
    }

    public static void cancel(String tag, int id) {
        String k = key(tag, id);
        synchronized (sPosted) {
            // The local entry is dropped even when the host is unavailable.
            sPosted.remove(k);
        }
        if (!available()) return;
        nativeCancel(k);
    }

    public static void cancelAll() {
        synchronized (sPosted) {
            sPosted.clear();
        }
        if (!available()) return;
        nativeCancelAll();
    }

    /**
     * The user activated the tray record "tag|id"; fire what was posted there
     * (its contentIntent) just as the platform would for a tap, and dismiss it
     * if it is {@code FLAG_AUTO_CANCEL}. Called by the host.
     */
    public static void onActivated(String trayKey) {
        Notification n;
        synchronized (sPosted) {
            // The lookup is by exact key, so a null tag and an empty tag both resolve to "|id",
            // e.g. "|7".
            n = sPosted.get(trayKey);
        }
        if (n == null) return;
        Runnable action = () -> {
            if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                boolean mine;
                synchronized (sPosted) {
                    // Remove only if the entry is still this instance, so a repost under the same
                    // key in the meantime is kept.
                    mine = sPosted.get(trayKey) == n;
                    if (mine) sPosted.remove(trayKey);
                }
                if (mine && available()) nativeCancel(trayKey);
            }
            PendingIntent i = n.contentIntent;
            if (i == null) return;
            try { i.send(); } catch (Throwable t) {
                NativeLog.w(TAG, "contentIntent of " + trayKey + ": " + t);
            }
        };
        // The intent is sent on the main thread, as a tap would be; with no main looper it runs on
        // the caller's thread.
        Looper looper = Looper.getMainLooper();
        if (looper != null) new Handler(looper).post(action);
        else action.run();
    }
}
