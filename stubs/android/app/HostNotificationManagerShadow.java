package android.app;

import com.calvebex.loader.HostNotifications;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Stand-in for the host framework's NotificationManager routing: each notification the app posts
 * or cancels also goes to the host's tray (HostNotifications), with its channel's importance.
 */
@Implements(NotificationManager.class)
public class HostNotificationManagerShadow extends ShadowNotificationManager {
    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification) {
        super.notify(tag, id, notification);
        NotificationChannel channel = notification.getChannelId() != null
                ? getNotificationChannel(notification.getChannelId()) : null;
        HostNotifications.post(tag, id, notification,
                channel != null ? channel.getImportance() : NotificationManager.IMPORTANCE_DEFAULT);
    }

    @Implementation
    @Override
    protected void cancel(String tag, int id) {
        super.cancel(tag, id);
        HostNotifications.cancel(tag, id);
    }

    @Implementation
    @Override
    protected void cancelAll() {
        super.cancelAll();
        HostNotifications.cancelAll();
    }
}
