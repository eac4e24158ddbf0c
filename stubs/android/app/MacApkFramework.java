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
     * at once, on this thread, without forwarding it to other processes. Its extras unparcel
     * with the app's class loader.
     */
    public static void calvebexDeliverLocal(Application app, Intent intent) {
        intent.setExtrasClassLoader(app.getClassLoader());
        org.robolectric.shadows.ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        List<BroadcastReceiver> receivers = new java.util.ArrayList<>(shadow.getReceiversForIntent(intent));
        // A receiver registered not exported hears only this app's own broadcasts.
        if (CALVEBEX_FROM_OTHER_APP.get())
            for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadow.getRegisteredReceivers())
                if ((w.flags & Context.RECEIVER_NOT_EXPORTED) != 0) receivers.remove(w.broadcastReceiver);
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

    /** PackageManager's grantRuntimePermission for the running app: checkSelfPermission follows it. */
    public static void calvebexGrantPermission(String permission) {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /**
     * The context an app's Application is attached to: the package {@code m} declares is
     * installed, and the context is the package's own, over its APK, loading classes from the
     * app's code ({@code loader}).
     */
    public static Context appContext(com.calvebex.loader.Manifest m, String apk, ClassLoader loader)
            throws android.content.pm.PackageManager.NameNotFoundException {
        return new android.content.ContextWrapper(HostPackages.install(m, apk)) {
            @Override public ClassLoader getClassLoader() { return loader; }
        };
    }

    /**
     * Makes {@code app} this process's Application (ActivityThread's bindApplication): the
     * runtime's, the main thread's initial and bound one (currentPackageName is its package), and
     * its package's; the calling (main) thread loads with the app's class loader; the host's Custom
     * Tabs provider (HostCustomTabsService) is in its package manager and bindable.
     */
    public static void bindApplication(Application app) {
        RuntimeEnvironment.application = app;
        Thread.currentThread().setContextClassLoader(app.getClassLoader());
        ActivityThread.currentActivityThread().mInitialApplication = app;
        ActivityThread.currentActivityThread().mBoundApplication.appInfo = app.getApplicationInfo();
        org.robolectric.shadows.ShadowActivityThread.setApplicationInfo(app.getApplicationInfo());
        try {
            java.lang.reflect.Field f = LoadedApk.class.getDeclaredField("mApplication");
            f.setAccessible(true);
            f.set(ContextImpl.getImpl(app).mPackageInfo, app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        String action = com.calvebex.loader.HostCustomTabsService.ACTION;
        android.content.ComponentName tabs = new android.content.ComponentName(app.getPackageName(),
                com.calvebex.loader.HostCustomTabsService.class.getName());
        android.content.pm.ResolveInfo ri = new android.content.pm.ResolveInfo();
        ri.serviceInfo = new android.content.pm.ServiceInfo();
        ri.serviceInfo.packageName = tabs.getPackageName();
        ri.serviceInfo.name = tabs.getClassName();
        ri.serviceInfo.exported = true;
        ri.serviceInfo.applicationInfo = app.getApplicationInfo();
        android.os.IBinder binder = new com.calvebex.loader.HostCustomTabsService().onBind(new Intent(action));
        for (Intent i : new Intent[] {new Intent(action), new Intent(action).setPackage(tabs.getPackageName())}) {
            org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, ri);
            org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, tabs, binder);
        }
    }

    private static final Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> LAUNCHED =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /**
     * Creates, starts and resumes the activity the intent names (the host's activity launch); one
     * that finished in onCreate is not started, its posted finish destroys it.
     */
    public static Activity launchActivity(Intent intent, ClassLoader loader) throws ClassNotFoundException {
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName(), true, loader).asSubclass(Activity.class);
        intent.setExtrasClassLoader(loader);
        org.robolectric.android.controller.ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        LAUNCHED.put(c.get(), c);
        if (c.create().get().isFinishing()) return c.get();
        return c.start().postCreate(null).resume().visible().topActivityResumed(true).get();
    }

    /**
     * Activity.finish as the host completes it: the result the activity set goes to the caller
     * that started it for one, then the activity is paused, stopped and destroyed.
     */
    public static void calvebexActivityFinished(Activity a, int resultCode, Intent data) {
        CalveBexHostResult r = calvebexClaimHostResult(a.getIntent());
        if (r != null) r.deliver(resultCode, data);
        org.robolectric.android.controller.ActivityController<? extends Activity> c = LAUNCHED.remove(a);
        if (c != null) new Handler(Looper.getMainLooper()).post(() -> c.pause().stop().destroy());
    }

    // --- Views (the patched Looper, Resources and View).

    /**
     * Looper.CALVEBEX_REAL_LOOPER: true when a real looper drives traversals (the host launcher's
     * main looper is one); false while frames are pumped by hand.
     */
    public static boolean CALVEBEX_REAL_LOOPER = true;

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
        if (org.robolectric.shadow.api.Shadow.extract(s) instanceof org.robolectric.shadows.ShadowSurface t) return t.getSurfaceTexture();
        // Robolectric's native-graphics Surface keeps no texture, only its name: one of the textures the host knows.
        Object name = org.robolectric.util.ReflectionHelpers.getField(s, "mName");
        synchronized (sTextureSizes) {
            for (android.graphics.SurfaceTexture st : sTextureSizes.keySet()) if (st.toString().equals(name)) return st;
        }
        return null;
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
        // One event waits at a time: the newest buffer has replaced any the listener has not heard of.
        android.os.Handler pending = org.robolectric.util.ReflectionHelpers.getField(st, "mOnFrameAvailableHandler");
        if (pending != null && pending.hasMessages(0)) return;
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

    // ---- input and window: the calvebex* hooks of the input, window and display glue ----

    private static int sNextExternalDeviceId = 100;

    /** InputManager.calvebexNextExternalDeviceId: a device id no registered input device has. */
    public static synchronized int calvebexNextExternalDeviceId() {
        android.hardware.input.InputManager im = inputManager();
        while (im != null && im.getInputDevice(sNextExternalDeviceId) != null) sNextExternalDeviceId++;
        return sNextExternalDeviceId++;
    }

    /** InputManager.calvebexAddExternalDevice: lists the device and the key codes it has. */
    public static void calvebexAddExternalDevice(android.view.InputDevice dev, int[] keyCodes) {
        org.robolectric.shadows.ShadowInputManager sim = org.robolectric.shadow.api.Shadow.extract(inputManager());
        sim.addInputDevice(dev);
        sim.addInputDeviceKeys(dev.getId(), keyCodes);
    }

    /** InputManager.calvebexRemoveExternalDevice: drops the device from the list. */
    public static void calvebexRemoveExternalDevice(int deviceId) {
        org.robolectric.shadows.ShadowInputManager sim = org.robolectric.shadow.api.Shadow.extract(inputManager());
        sim.removeInputDevice(deviceId);
    }

    private static android.hardware.input.InputManager inputManager() {
        return RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class);
    }

    /** Looper.calvebexRealMainLoopRunning: whether the main Looper is running its queue. */
    public static boolean calvebexRealMainLoopRunning() { return android.os.Looper.getMainLooper() != null; }

    /** Looper.calvebexInGlRendererCall: this host has no GL renderer thread. */
    public static boolean calvebexInGlRendererCall() { return false; }

    /** Handler.calvebexRequireLooperOnGlThread: a window is added only from a thread with a Looper. */
    public static void calvebexRequireLooperOnGlThread() {
        if (android.os.Looper.myLooper() == null)
            throw new RuntimeException("Can't create handler inside thread " + Thread.currentThread()
                    + " that has not called android.os.Looper.prepare()");
    }

    /** ViewRootImpl.schedule: a frame after a window went away (the top activity redraws). */
    public static void schedule() {
        Activity a = com.calvebex.loader.ActivityHost.peek();
        android.view.View decor = a != null && a.getWindow() != null ? a.getWindow().peekDecorView() : null;
        if (decor != null) decor.postInvalidate();
    }

    /** ViewRootImpl.scheduleLayout: a layout pass of the top activity's window. */
    public static void scheduleLayout() {
        Activity a = com.calvebex.loader.ActivityHost.peek();
        android.view.View decor = a != null && a.getWindow() != null ? a.getWindow().peekDecorView() : null;
        if (decor != null) decor.post(decor::requestLayout);
    }

    /** InputMethodManager.calvebexPasswordTargetActive: the focused editor takes a password; never throws. */
    public static boolean calvebexPasswordTargetActive() {
        try {
            Activity a = com.calvebex.loader.ActivityHost.peek();
            // The window's focus (Robolectric's ShadowActivity answers getCurrentFocus from a field of its own).
            android.view.View f = a != null && a.getWindow() != null ? a.getWindow().getCurrentFocus() : null;
            return f instanceof android.widget.TextView t
                    && (t.isAnyPasswordInputType()
                        || t.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        } catch (Throwable t) {
            return false;
        }
    }

    /** Bitmap.calvebexLiveArgbOrNull: pixels live in native memory here, so there is no shared array. */
    public static int[] calvebexLiveArgbOrNull(android.graphics.Bitmap bmp) { return null; }

    /** View.calvebexClearWindowRemoved: this host keeps no removed-window flag on views. */
    public static void calvebexClearWindowRemoved(android.view.View v) {}

    /** View.calvebexDispatchAttachedToWindow: attaches a window root to the top activity's window session. */
    public static void calvebexDispatchAttachedToWindow(android.view.View v) throws ReflectiveOperationException {
        Activity a = com.calvebex.loader.ActivityHost.peek();
        android.view.View decor = a != null && a.getWindow() != null ? a.getWindow().peekDecorView() : null;
        java.lang.reflect.Field info = android.view.View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        Object attachInfo = decor != null ? info.get(decor) : null;
        if (attachInfo == null || info.get(v) != null) return;
        java.lang.reflect.Method m = android.view.View.class.getDeclaredMethod("dispatchAttachedToWindow", attachInfo.getClass(), int.class);
        m.setAccessible(true);
        m.invoke(v, attachInfo, android.view.View.VISIBLE);
    }

    /** View.calvebexDispatchDetachedFromWindow: detaches a window root. */
    public static void calvebexDispatchDetachedFromWindow(android.view.View v) throws ReflectiveOperationException {
        java.lang.reflect.Field info = android.view.View.class.getDeclaredField("mAttachInfo");
        info.setAccessible(true);
        if (info.get(v) == null) return;
        java.lang.reflect.Method m = android.view.View.class.getDeclaredMethod("dispatchDetachedFromWindow");
        m.setAccessible(true);
        m.invoke(v);
    }

    /** Outline.calvebexPathShadowRadius: no soft shadow for path outlines here (NaN). */
    public static float calvebexPathShadowRadius(android.graphics.Outline o) { return Float.NaN; }

    /** Dialog.calvebexCancelOnTouchOutside: what stock Dialog.onTouchEvent checks. */
    public static boolean calvebexCancelOnTouchOutside(Dialog d) {
        return d.mCancelable && d.getWindow() != null && d.getWindow().shouldCloseOnTouchOutside();
    }

    private static android.view.Window topWindow() {
        Activity a = com.calvebex.loader.ActivityHost.peek();
        return a != null ? a.getWindow() : null;
    }

    private static android.view.WindowInsetsController topInsetsController() {
        android.view.Window w = topWindow();
        android.view.View decor = w != null ? w.peekDecorView() : null;
        return decor != null ? decor.getWindowInsetsController() : null;
    }

    /** Window.calvebexFullscreen: the top window asks for FLAG_FULLSCREEN. */
    public static boolean calvebexFullscreen() {
        android.view.Window w = topWindow();
        return w != null && (w.getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /** Window.calvebexBarHidden: the top window asked to hide some of these inset types. */
    public static boolean calvebexBarHidden(int types) {
        android.view.WindowInsetsController c = topInsetsController();
        return c != null && (c.getRequestedVisibleTypes() & types) != types;
    }

    /** Window.calvebexDecorFitsSystemWindows: the top window's decor fits the system windows (true without one). */
    public static boolean calvebexDecorFitsSystemWindows() {
        android.view.Window w = topWindow();
        return w == null || w.decorFitsSystemWindows();
    }

    /** Window.calvebexBarAppearance: 1 or 0 when the app set this appearance bit, else -1. */
    public static int calvebexBarAppearance(int flag) {
        android.view.WindowInsetsController c = topInsetsController();
        if (c == null) return -1;
        boolean controlled = c instanceof android.view.InsetsController ic
                ? (ic.getAppearanceControlled() & flag) != 0 : (c.getSystemBarsAppearance() & flag) != 0;
        return controlled ? ((c.getSystemBarsAppearance() & flag) != 0 ? 1 : 0) : -1;
    }

    private static final int UNSET_COLOR = 0x00000001;

    /** Window.calvebexForcedStatusBarColor: the colour the app set on the top window, or unset (0x1). */
    public static int calvebexForcedStatusBarColor() { return forcedBarColor("mForcedStatusBarColor", true); }

    /** Window.calvebexForcedNavigationBarColor: as above for the navigation bar. */
    public static int calvebexForcedNavigationBarColor() { return forcedBarColor("mForcedNavigationBarColor", false); }

    private static int forcedBarColor(String field, boolean status) {
        android.view.Window w = topWindow();
        if (w == null) return UNSET_COLOR;
        try {
            java.lang.reflect.Field f = w.getClass().getDeclaredField(field);
            f.setAccessible(true);
            if (!f.getBoolean(w)) return UNSET_COLOR;
        } catch (ReflectiveOperationException e) {
            return UNSET_COLOR;
        }
        return status ? w.getStatusBarColor() : w.getNavigationBarColor();
    }

    /**
     * Activity.calvebexNavigationBarTable: the navigation-bar entries of the context's activity
     * window: {colour specified (0/1), colour, divider colour, contrast enforced (0/1)}.
     */
    public static int[] calvebexNavigationBarTable(Context ctx) {
        Activity a = null;
        for (Context c = ctx; c != null && a == null; c = c instanceof android.content.ContextWrapper cw ? cw.getBaseContext() : null)
            if (c instanceof Activity act) a = act;
        android.view.Window w = a != null ? a.getWindow() : topWindow();
        if (w == null) return new int[] {0, 0, 0, 0};
        boolean specified = false;
        try {
            java.lang.reflect.Field f = w.getClass().getDeclaredField("mNavigationBarColorSpecified");
            f.setAccessible(true);
            specified = f.getBoolean(w);
        } catch (ReflectiveOperationException ignored) {}
        return new int[] {specified ? 1 : 0, w.getNavigationBarColor(), w.getNavigationBarDividerColor(),
                w.isNavigationBarContrastEnforced() ? 1 : 0};
    }

    /**
     * Activity.calvebexResolveNavigationBarColor: the theme's declared colour, unless the window
     * had a colour specified in code; a transparent one stays transparent only without contrast
     * enforcement, and under enforced edge-to-edge the bar is transparent.
     */
    public static int calvebexResolveNavigationBarColor(int declared, boolean specified, int color, int divider,
                                                       boolean ensureContrast, boolean edgeToEdge) {
        if (edgeToEdge) return 0;
        int c = specified ? color : declared;
        return (c >>> 24) == 0 && ensureContrast ? declared : c;
    }

    private static android.util.TypedValue themeValue(android.content.res.Resources.Theme theme, String attrName) {
        int id = android.content.res.Resources.getSystem().getIdentifier(attrName, "attr", "android");
        android.util.TypedValue tv = new android.util.TypedValue();
        return id != 0 && theme.resolveAttribute(id, tv, true) ? tv : null;
    }

    /** Theme.resolveAttrColor: the android attribute's colour in this theme, or the fallback. */
    public static int resolveAttrColor(android.content.res.Resources.Theme theme, String attrName, int fallback) {
        android.util.TypedValue tv = themeValue(theme, attrName);
        if (tv == null) return fallback;
        if (tv.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT)
            return tv.data;
        if (tv.resourceId != 0) {
            try {
                return theme.getResources().getColor(tv.resourceId, theme);
            } catch (android.content.res.Resources.NotFoundException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /** Theme.resolveAttrRaw: the android attribute's value in this theme as text, or null. */
    public static String resolveAttrRaw(android.content.res.Resources.Theme theme, String attrName) {
        android.util.TypedValue tv = themeValue(theme, attrName);
        CharSequence s = tv != null ? tv.coerceToString() : null;
        return s != null ? s.toString() : null;
    }

    /** Application.calvebex_get: this process's Application (the one Boot bound). */
    public static Application calvebex_get() { return RuntimeEnvironment.getApplication(); }

    /** Configuration.calvebexDeriveScreenLayout: screen size and long bits from the dp sizes. */
    public static void calvebexDeriveScreenLayout(android.content.res.Configuration c) {
        int longDp = Math.max(c.screenWidthDp, c.screenHeightDp), shortDp = Math.min(c.screenWidthDp, c.screenHeightDp);
        c.screenLayout = android.content.res.Configuration.reduceScreenLayout(
                android.content.res.Configuration.resetScreenLayout(c.screenLayout), longDp, shortDp);
    }

    /** Resources.calvebexEditSystemConfiguration: edits the system Resources' configuration. */
    public static void calvebexEditSystemConfiguration(java.util.function.Consumer<android.content.res.Configuration> edit,
                                                     android.util.DisplayMetrics dm) {
        android.content.res.Resources sys = android.content.res.Resources.getSystem();
        android.content.res.Configuration c = new android.content.res.Configuration(sys.getConfiguration());
        edit.accept(c);
        sys.updateConfiguration(c, dm);
    }

    /**
     * DisplayManager.calvebexNotifyDisplayChanged: the display takes the app's new width and the
     * top window's box height (an edge-to-edge window's reaches the screen's bottom); listeners hear of it.
     */
    public static void calvebexNotifyDisplayChanged(int displayId) {
        Application app = calvebex_get();
        if (app == null) return;
        android.content.res.Configuration c = app.getResources().getConfiguration();
        int h = com.calvebex.loader.StatusBarDriver.contentBoxHeightPx(null, com.calvebex.loader.DisplayConfig.realHeightPx());
        org.robolectric.shadows.ShadowDisplayManager.changeDisplay(displayId, "w" + c.screenWidthDp + "dp-h"
                + (int) (h / app.getResources().getDisplayMetrics().density + 0.5f) + "dp-"
                + (c.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? "land" : "port"));
    }

    private static final java.util.Map<Activity, android.content.res.Configuration> LAST_REPORTED =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    /** Activity.calvebexCurrentConfig: the configuration the activity last took. */
    public static android.content.res.Configuration calvebexCurrentConfig(Activity a) { return a.mCurrentConfig; }

    /** Activity.calvebexSetCurrentConfig. */
    public static void calvebexSetCurrentConfig(Activity a, android.content.res.Configuration c) {
        a.mCurrentConfig = new android.content.res.Configuration(c);
    }

    /** Activity.calvebexLastReportedConfig: the configuration last reported to the activity, or null. */
    public static android.content.res.Configuration calvebexLastReportedConfig(Activity a) { return LAST_REPORTED.get(a); }

    /** Activity.calvebexSetLastReportedConfig. */
    public static void calvebexSetLastReportedConfig(Activity a, android.content.res.Configuration c) {
        LAST_REPORTED.put(a, new android.content.res.Configuration(c));
    }

    /** Activity.calvebexRealConfigChanged: the configChanges the activity declares. */
    public static int calvebexRealConfigChanged(Activity a) {
        return a.mActivityInfo != null ? a.mActivityInfo.getRealConfigChanged() : 0;
    }

    /**
     * Activity.calvebexDeliverConfigToWindow: the activity's resources take the configuration,
     * onConfigurationChanged runs when {@code callback}, and its window lays out again.
     */
    public static void calvebexDeliverConfigToWindow(Activity a, android.content.res.Configuration c, boolean callback) {
        a.getResources().updateConfiguration(c, a.getResources().getDisplayMetrics());
        if (callback) a.onConfigurationChanged(c);
        android.view.View decor = a.getWindow() != null ? a.getWindow().peekDecorView() : null;
        // The window takes the display's new size as the window manager relays it out.
        if (decor != null && decor.isAttachedToWindow()) a.getWindowManager().updateViewLayout(decor, a.getWindow().getAttributes());
        else if (decor != null) decor.requestLayout();
    }
}
