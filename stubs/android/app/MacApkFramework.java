package android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /**
     * Activity.CalveBexHostResult: the caller's pending startActivityForResult slot for an intent
     * the host serves itself (a file panel, an install prompt).
     */
    public static final class CalveBexHostResult {
        private final Activity caller;
        private final int requestCode;

        CalveBexHostResult(Activity caller, int requestCode) {
            this.caller = caller;
            this.requestCode = requestCode;
        }

        public int requestCode() { return requestCode; }

        /** Hands the result to the caller's onActivityResult, as a finished activity would. */
        public void deliver(int resultCode, Intent data) {
            caller.dispatchActivityResult(null, requestCode, resultCode, data, "calvebex host result");
        }
    }

    private static final java.util.Map<Intent, CalveBexHostResult> sHostResults =
            java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());

    /** Records that {@code caller} started {@code hostIntent} for a result (the interception side). */
    public static void calvebexHoldHostResult(Activity caller, Intent hostIntent, int requestCode) {
        if (requestCode >= 0) sHostResults.put(hostIntent, new CalveBexHostResult(caller, requestCode));
    }

    /** Activity.calvebexClaimHostResult: takes the slot recorded for the intent; null = no result wanted. */
    public static CalveBexHostResult calvebexClaimHostResult(Intent hostIntent) {
        return hostIntent == null ? null : sHostResults.remove(hostIntent);
    }

    /** The host's context that an app's Application is attached to. */
    public static Context hostContext() { return RuntimeEnvironment.getApplication().getBaseContext(); }

    /** Makes {@code app} this process's Application (ActivityThread's bindApplication). */
    public static void bindApplication(Application app) { RuntimeEnvironment.application = app; }

    /** Creates, starts and resumes the activity the intent names (the host's activity launch). */
    public static Activity launchActivity(Intent intent, ClassLoader loader) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName(), true, loader).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
