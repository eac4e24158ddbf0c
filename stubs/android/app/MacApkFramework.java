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

    // --- Views (the patched Looper, Resources and View).

    /** Looper.CALVEBEX_REAL_LOOPER: true when a real looper drives traversals; false while frames are pumped by hand. */
    public static boolean CALVEBEX_REAL_LOOPER = false;

    /** Resources.calvebexThemeColor: the current app theme's colour attribute {@code attrName}, else the fallback. */
    public static int calvebexThemeColor(String attrName, int fallbackArgb) {
        Application app = ActivityThread.currentApplication();
        if (app == null) return fallbackArgb;
        int id = app.getResources().getIdentifier(attrName, "attr", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(attrName, "attr", "android");
        android.util.TypedValue tv = new android.util.TypedValue();
        return id != 0 && app.getTheme().resolveAttribute(id, tv, true)
                && tv.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT
                && tv.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT ? tv.data : fallbackArgb;
    }

    /** View#calvebexHasOnTouchListener. */
    public static boolean calvebexHasOnTouchListener(android.view.View v) { return listenerInfo(v, "mOnTouchListener") != null; }

    /** View#calvebexHasOnDragListener. */
    public static boolean calvebexHasOnDragListener(android.view.View v) { return listenerInfo(v, "mOnDragListener") != null; }

    private static Object listenerInfo(android.view.View v, String field) {
        try {
            java.lang.reflect.Field info = android.view.View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object li = info.get(v);
            if (li == null) return null;
            java.lang.reflect.Field f = li.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(li);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    // --- Video surfaces (the patched Surface, SurfaceView and SurfaceTexture): the host knows
    // which view or texture a Surface belongs to and shows frames there.
    private static final java.util.Map<android.view.Surface, android.view.SurfaceView> sSurfaceOwners =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final java.util.Map<Object, android.graphics.Bitmap> sShownFrames =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final java.util.Map<android.graphics.SurfaceTexture, int[]> sTextureSizes =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final java.util.Map<android.graphics.SurfaceTexture, int[]> sQueued =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static volatile android.view.SurfaceView sVideoSink;
    private static volatile android.graphics.SurfaceTexture sVideoTexture;

    /** The host created {@code s} for the view; the view is now the video sink. */
    public static void calvebexSurfaceCreated(android.view.SurfaceView v, android.view.Surface s) {
        sSurfaceOwners.put(s, v);
        sVideoSink = v;
    }

    /** SurfaceTexture#setDefaultBufferSize as the host records it. */
    public static void calvebexSetDefaultBufferSize(android.graphics.SurfaceTexture st, int w, int h) {
        st.setDefaultBufferSize(w, h);
        sTextureSizes.put(st, new int[] {w, h});
    }

    /** The texture now consumes decoded video (null: none does). */
    public static void calvebexSetVideoTarget(android.graphics.SurfaceTexture st) { sVideoTexture = st; }

    /** The frame last shown by a SurfaceView or queued on a SurfaceTexture; null before any. */
    public static android.graphics.Bitmap calvebexShownFrame(Object viewOrTexture) { return sShownFrames.get(viewOrTexture); }

    public static android.view.SurfaceView calvebexGetOwnerSurfaceView(android.view.Surface s) { return sSurfaceOwners.get(s); }

    public static android.graphics.SurfaceTexture calvebexGetSurfaceTexture(android.view.Surface s) {
        return org.robolectric.Shadows.shadowOf(s).getSurfaceTexture();
    }

    public static int calvebexGetDefaultWidth(android.graphics.SurfaceTexture st) { int[] s = sTextureSizes.get(st); return s == null ? 0 : s[0]; }

    public static int calvebexGetDefaultHeight(android.graphics.SurfaceTexture st) { int[] s = sTextureSizes.get(st); return s == null ? 0 : s[1]; }

    /** SurfaceView.calvebexPresentVideoFrame: scales the frame onto the view ({@code s} null: the active sink). */
    public static boolean calvebexPresentVideoFrame(android.view.Surface s, int[] argb, int w, int h) {
        android.view.SurfaceView v = s == null ? sVideoSink : sSurfaceOwners.get(s);
        if (v == null || v.getWidth() <= 0 || v.getHeight() <= 0) return false;
        android.graphics.Bitmap out = android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(argb, 0, w, w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
        new android.graphics.Canvas(out).drawBitmap(frame, null,
                new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), null);
        sShownFrames.put(v, out);
        return true;
    }

    public static boolean calvebexHasActiveVideoTarget() { return sVideoTexture != null; }

    public static boolean calvebexOfferDecodedFrame(int[] px, int w, int h, int stride, java.util.function.Consumer<int[]> recycle) {
        android.graphics.SurfaceTexture st = sVideoTexture;
        if (st == null) return false;
        calvebexQueueProducerFrame(st, px, w, h, stride, null, recycle, false);
        return true;
    }

    /**
     * SurfaceTexture#calvebexQueueProducerFrame: the frame becomes the texture's newest buffer,
     * the one it replaces goes back through {@code recycle}, and the texture's
     * OnFrameAvailableListener is told the stock way (postEventFromNative). The 5th and 7th
     * arguments are unused.
     */
    public static void calvebexQueueProducerFrame(android.graphics.SurfaceTexture st, int[] px, int w, int h,
            int stride, Object p5, java.util.function.Consumer<int[]> recycle, boolean p7) {
        sShownFrames.put(st, android.graphics.Bitmap.createBitmap(px, 0, stride, w, h, android.graphics.Bitmap.Config.ARGB_8888));
        int[] old = sQueued.put(st, px);
        if (old != null && old != px) recycle.accept(old);
        try {
            java.lang.reflect.Method post = android.graphics.SurfaceTexture.class
                    .getDeclaredMethod("postEventFromNative", java.lang.ref.WeakReference.class);
            post.setAccessible(true);
            post.invoke(null, new java.lang.ref.WeakReference<>(st));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- Bluetooth (the patched BluetoothGattServer and BluetoothLeAdvertiser).
    private static final java.util.Map<android.bluetooth.BluetoothGattServer, com.calvebex.loader.BluetoothPeripheralBridge.Session>
            sGattServers = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** BluetoothGattServer.calvebexCreate: a server whose calls the host routes to {@code s}. */
    public static android.bluetooth.BluetoothGattServer calvebexCreate(com.calvebex.loader.BluetoothPeripheralBridge.Session s) {
        try {
            java.lang.reflect.Constructor<android.bluetooth.BluetoothGattServer> c =
                    android.bluetooth.BluetoothGattServer.class.getDeclaredConstructor(
                            android.bluetooth.IBluetoothGatt.class, int.class, android.bluetooth.BluetoothAdapter.class);
            c.setAccessible(true);
            android.bluetooth.BluetoothGattServer server =
                    c.newInstance(null, android.bluetooth.BluetoothDevice.TRANSPORT_LE, android.bluetooth.BluetoothAdapter.getDefaultAdapter());
            sGattServers.put(server, s);
            return server;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session behind a server from {@link #calvebexCreate(com.calvebex.loader.BluetoothPeripheralBridge.Session)}. */
    public static com.calvebex.loader.BluetoothPeripheralBridge.Session calvebexSession(android.bluetooth.BluetoothGattServer server) {
        return sGattServers.get(server);
    }

    /** BluetoothLeAdvertiser.calvebexCreate: the host routes its start/stop to BluetoothPeripheralBridge. */
    public static android.bluetooth.le.BluetoothLeAdvertiser calvebexCreate() {
        return new android.bluetooth.le.BluetoothLeAdvertiser(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
    }
}
