package android.app;

import android.content.BroadcastReceiver;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the host framework's additions to stock Android classes (the calvebex* hooks
 * that have no short stock expression), as statics taking the receiver first.
 */
public final class MacApkFramework {
    private MacApkFramework() {}

    /** Context.CALVEBEX_FROM_OTHER_APP: set while a delivery comes from another app. */
    public static final ThreadLocal<Boolean> CALVEBEX_FROM_OTHER_APP = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Application.calvebexDeliverLocal: delivers the intent to this process's matching receivers
     * at once, on this thread, without forwarding it to other processes.
     */
    public static void calvebexDeliverLocal(Application app, Intent intent) {
        List<BroadcastReceiver> receivers =
                org.robolectric.Shadows.shadowOf(app).getReceiversForIntent(intent);
        for (BroadcastReceiver r : receivers) r.onReceive(app, intent);
    }
}
