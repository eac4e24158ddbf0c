package android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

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

    // ---- packages and resources: Resources.calvebexGetResourceIndex / Activity.calvebexClaimHostResult ----

    private static volatile Object sResourceIndex;

    /**
     * Resources.calvebexGetResourceIndex: the running app's ResourceIndex. Built by Boot for the
     * application's configuration on first use; null when there is no application yet.
     */
    public static Object calvebexGetResourceIndex() {
        Object idx = sResourceIndex;
        if (idx != null) return idx;
        Application app = ActivityThread.currentApplication();
        if (app == null) return null;
        synchronized (MacApkFramework.class) {
            if (sResourceIndex == null) {
                sResourceIndex = com.calvebex.loader.Boot.calvebexNewResourceIndex(
                        app.getResources().getConfiguration());
            }
            return sResourceIndex;
        }
    }

    /** Resources.calvebexSetResourceIndex: replaces the running app's index (null: rebuild on next use). */
    public static void calvebexSetResourceIndex(Object index) {
        sResourceIndex = index;
    }

    /** The pending startActivityForResult slot a host intent carries. */
    public static final class CalveBexHostResult {
        private final WeakReference<Activity> caller;
        private final String who;
        private final int requestCode;

        CalveBexHostResult(Activity caller, String who, int requestCode) {
            this.caller = new WeakReference<>(caller);
            this.who = who;
            this.requestCode = requestCode;
        }

        public int requestCode() {
            return requestCode;
        }

        /** Hands the result to the caller's onActivityResult, on the main thread. */
        public void deliver(int resultCode, Intent data) {
            Runnable r = () -> {
                Activity a = caller.get();
                if (a == null) return;
                try {
                    Method m = Activity.class.getDeclaredMethod("dispatchActivityResult",
                            String.class, int.class, int.class, Intent.class, String.class);
                    m.setAccessible(true);
                    m.invoke(a, who, requestCode, resultCode, data, "calvebex-host-result");
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("result not delivered to " + a, e);
                }
            };
            if (Looper.myLooper() == Looper.getMainLooper()) r.run();
            else new Handler(Looper.getMainLooper()).post(r);
        }
    }

    private static final String EXTRA_HOST_RESULT = "com.calvebex.extra.HOST_RESULT";
    private static final Map<Long, CalveBexHostResult> PENDING_RESULTS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_RESULT = new AtomicLong(1);

    /**
     * Records that {@code caller} started {@code hostIntent} for a result with
     * {@code requestCode} ({@code who}: the embedded fragment's id, or null); the intent then
     * carries the slot to whoever claims it.
     */
    public static void calvebexExpectHostResult(Activity caller, String who, int requestCode, Intent hostIntent) {
        long token = NEXT_RESULT.getAndIncrement();
        PENDING_RESULTS.put(token, new CalveBexHostResult(caller, who, requestCode));
        hostIntent.putExtra(EXTRA_HOST_RESULT, token);
    }

    /** Records that {@code caller} started {@code hostIntent} for a result (the interception side). */
    public static void calvebexHoldHostResult(Activity caller, Intent hostIntent, int requestCode) {
        if (requestCode >= 0) calvebexExpectHostResult(caller, null, requestCode, hostIntent);
    }

    /** Activity.calvebexClaimHostResult: takes the slot the host intent carries, once; else null. */
    public static CalveBexHostResult calvebexClaimHostResult(Intent hostIntent) {
        if (hostIntent == null) return null;
        long token = hostIntent.getLongExtra(EXTRA_HOST_RESULT, 0);
        return token == 0 ? null : PENDING_RESULTS.remove(token);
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
