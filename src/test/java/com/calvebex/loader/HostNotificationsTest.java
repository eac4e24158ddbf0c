/*
 * Checks how HostNotifications turns Notifications into calls on its native host methods; the Tray
 * shadow replaces those methods with a recorder that logs each call as one string.
 * instrumentedPackages lets Robolectric shadow a class from the app's own package. A posted entry
 * reads: key, then title/message/sub, whether icon bytes were passed, progress/max, '?' when
 * indeterminate and ' !' when the post alerts. Keys are the tag and id joined by '|', so a null
 * tag gives "|2". Because calls is static, clear() empties it before each test.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** HostNotifications against a recording macOS notification center (the natives, shadowed). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calvebex.loader", shadows = HostNotificationsTest.Tray.class)
public class HostNotificationsTest {
    /** The host tray: records what reaches it. */
    @Implements(HostNotifications.class)
    public static class Tray {
        static final List<String> calls = new ArrayList<>();

        @Implementation protected static boolean nativeInit() { return true; }

        @Implementation protected static boolean nativePost(String key, String title, String message,
                String sub, byte[] icon, int max, int progress, boolean indeterminate, boolean critical) {
            calls.add(key + " " + title + "/" + message + "/" + sub + " icon=" + (icon != null)
                    + " " + progress + "/" + max + (indeterminate ? "?" : "") + (critical ? " !" : ""));
            return true;
        }

        @Implementation protected static void nativeCancel(String key) { calls.add("cancel " + key); }

        @Implementation protected static void nativeCancelAll() { calls.add("cancelAll"); }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void clear() { Tray.calls.clear(); }

    /**
     * Every notification built here has a small icon and channel "c"; each test varies the rest.
     */
    private Notification.Builder builder() {
        return new Notification.Builder(ctx, "c").setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    @Test
    public void postsUpdatesAndCancels() {
        Notification n = builder().setContentTitle("Sync").setContentText("copying").setSubText("3 files")
                .setProgress(10, 3, false).setLargeIcon(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build();
        // Posting the same notification twice reaches the tray twice and alerts both times,
        // because only-alert-once is not set.
        HostNotifications.post("t", 1, n, NotificationManager.IMPORTANCE_DEFAULT);
        HostNotifications.post("t", 1, n, NotificationManager.IMPORTANCE_DEFAULT);
        // The cancel entry uses the same tag|id key as the posts, and cancelAll reaches the tray
        // once.
        HostNotifications.cancel("t", 1);
        HostNotifications.cancelAll();
        assertEquals(List.of("t|1 Sync/copying/3 files icon=true 3/10 !", "t|1 Sync/copying/3 files icon=true 3/10 !",
                "cancel t|1", "cancelAll"), Tray.calls);
    }

    @Test
    public void aResourceLargeIconIsStillPostedWithoutIt() {
        // A large icon taken from a resource rather than a bitmap gives icon=false, but the rest
        // still posts.
        HostNotifications.post("r", 8, builder().setContentTitle("R")
                .setLargeIcon(Icon.createWithResource(ctx, android.R.drawable.ic_dialog_info)).build(),
                NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(List.of("r|8 R/null/null icon=false 0/0 !"), Tray.calls);
    }

    @Test
    public void textAndAlertRules() {
        // Big text beats the plain line; quiet channels and once-only updates do not alert.
        HostNotifications.post(null, 2, builder().setContentTitle("A").setContentText("short")
                .setStyle(new Notification.BigTextStyle().bigText("long")).build(), NotificationManager.IMPORTANCE_LOW);
        Notification once = builder().setContentTitle("B").setOnlyAlertOnce(true)
                .setStyle(new Notification.InboxStyle().addLine("l1").addLine("").addLine("l2")).build();
        // Inbox lines are joined with newlines and the empty line is left out; only the first of
        // these two posts alerts, since only-alert-once is set.
        HostNotifications.post(null, 3, once, NotificationManager.IMPORTANCE_HIGH);
        HostNotifications.post(null, 3, once, NotificationManager.IMPORTANCE_HIGH);
        // Without title and text the ticker stands in; without any, nothing is shown.
        HostNotifications.post(null, 4, builder().setTicker("tick").setProgress(0, 0, true).build(),
                NotificationManager.IMPORTANCE_DEFAULT);
        // A notification with nothing to show adds no call, which is why five posts give only four
        // entries.
        HostNotifications.post(null, 5, builder().build(), NotificationManager.IMPORTANCE_DEFAULT);
        assertEquals(List.of("|2 A/long/null icon=false 0/0", "|3 B/l1\nl2/null icon=false 0/0 !",
                "|3 B/l1\nl2/null icon=false 0/0", "|4 null/tick/null icon=false 0/0? !"), Tray.calls);
    }

    @Test
    public void activationFiresTheContentIntentAndAutoCancels() {
        PendingIntent tap = PendingIntent.getBroadcast(ctx, 0, new Intent("org.calvebex.TAP"), PendingIntent.FLAG_IMMUTABLE);
        HostNotifications.post("a", 7, builder().setContentTitle("T").setContentIntent(tap).setAutoCancel(true).build(),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Auto-cancel removes the notification, so the second activation adds nothing: one
        // broadcast and one cancel are expected.
        HostNotifications.onActivated("a|7");
        // Idling the main looper runs whatever the activation posted there before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        HostNotifications.onActivated("a|7");
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getAction().equals("org.calvebex.TAP"));
        assertEquals(List.of("a|7 T/null/null icon=false 0/0 !", "cancel a|7"), Tray.calls);
    }
}
