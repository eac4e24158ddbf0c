package com.calvebex.loader;

import android.app.Application;
import android.app.Instrumentation;
import android.app.MacApkFramework;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderRegistry;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

/**
 * The app runtime's start: {@code Boot --apk <apk> [--android-root <root>]}. Reads the APK's
 * manifest, loads the app's code, creates its Application with the providers and receivers of
 * this process, attaches it to the broker when that is on, and starts the launcher activity
 * (none in a service host).
 */
public final class Boot {
    private Boot() {}

    private static final String TAG = "Boot";
    private static volatile Manifest sManifest;

    /** This app's parsed manifest, or null before the start has read it. */
    public static Manifest calvebexManifest() { return sManifest; }

    /**
     * This process's name: {@code CALVEBEX_PROCESS_NAME}, which the broker sets for the processes
     * it splits off; else the manifest's default process, the one an app starts in; null while
     * neither is known.
     */
    public static String processName() {
        String p = System.getenv("CALVEBEX_PROCESS_NAME");
        if (p != null && !p.isEmpty()) return p;
        Manifest m = sManifest;
        return m != null ? m.defaultProcessName() : null;
    }

    public static void main(String[] args) throws Exception {
        String apk = null;
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--apk".equals(args[i])) apk = args[++i];
            else if ("--android-root".equals(args[i])) System.setProperty("calvebex.android.root", args[++i]);
        }
        if (apk == null) throw new IllegalArgumentException("usage: Boot --apk <apk> [--android-root <root>]");
        String apkPath = apk;
        Manifest m = Manifest.parse(new File(""), apk);
        sManifest = m;
        ClassLoader loader = AppClassLoader.forApk(apk, Boot.class.getClassLoader());
        CompletableFuture<Application> started = new CompletableFuture<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                started.complete(start(m, apkPath, loader));
            } catch (Throwable t) {
                started.completeExceptionally(t);
            }
        });
        Application app = started.get();
        if (SystemClient.enabled()) SystemClient.attach(app, m.packageName);
        // ---- storage, web and net ----
        HttpAgent.install();
        HostProxy.initialize();
        HostTrust.install();
        HostDocumentsProvider.init(new File(SharedStorage.androidRoot()));
        // The host's documents provider serves the URIs the pickers hand out.
        ProviderInfo docs = new ProviderInfo();
        docs.authority = HostDocumentsProvider.AUTHORITY;
        docs.exported = docs.grantUriPermissions = true;
        docs.readPermission = docs.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        HostDocumentsProvider provider = new HostDocumentsProvider();
        provider.attachInfo(app, docs);
        ContentProviderRegistry.install(docs.authority, provider);
        SharedStorage.ensureDefaultFolders();
        SharedStorage.linkSharedVolume();
        SharedStorage.adoptCanonicalVolume();
        SharedStorage.mapUserFolders();
        // ---- end storage, web and net ----
        // A service host runs without UI.
        if (!SystemClient.isServiceHost()) {
            RunLock.ensureHeld();
            android.content.pm.PackageManager pm = app.getPackageManager();
            HostUrlIntake.registerAsync(m.packageName, m);
            AppLinks.verifyAsync(m.packageName, m, pm);
            // An intent handed over by another app or by the host (a URL) is the root, else the launcher.
            Intent root = IntentInbox.bootTakeRoot(m.packageName, pm);
            if (root == null) root = HostUrlIntake.bootTakeRoot(m.packageName, pm);
            if (root == null && m.launchableActivity != null)
                root = new Intent(Intent.ACTION_MAIN).addCategory(m.launchableCategory)
                        .setComponent(new ComponentName(m.packageName, m.launchableActivity));
            if (root != null) ActivityHost.start(root);
        }
        // The process lives until it is ended.
        new CountDownLatch(1).await();
    }

    /** Creates the Application with this process's providers and receivers; on the main thread. */
    private static Application start(Manifest m, String apk, ClassLoader loader) throws Exception {
        String here = processName();
        Application app = new Instrumentation().newApplication(loader,
                m.applicationClass != null ? m.applicationClass : Application.class.getName(),
                MacApkFramework.appContext(m, apk, loader));
        MacApkFramework.bindApplication(app);
        ActivityHost.track(app, loader);
        for (Manifest.ProviderEntry p : m.providers) {
            if (!p.enabled || !here.equals(m.processNameOf(p.name))) continue;
            ProviderInfo info = new ProviderInfo();
            info.packageName = m.packageName;
            info.name = p.name;
            info.authority = p.authorities;
            info.exported = p.exported;
            ContentProvider provider = (ContentProvider) loader.loadClass(p.name).getDeclaredConstructor().newInstance();
            provider.attachInfo(app, info);
            for (String authority : p.authorities.split(";")) ContentProviderRegistry.install(authority, provider);
        }
        for (Manifest.ActivityEntry r : m.receivers.values()) {
            if (!r.enabled || !here.equals(m.processNameOf(r.name)) || r.filters.isEmpty()) continue;
            IntentFilter filter = new IntentFilter();
            for (Manifest.IntentFilterEntry f : r.filters) for (String a : f.actions) filter.addAction(a);
            app.registerReceiver((BroadcastReceiver) loader.loadClass(r.name).getDeclaredConstructor().newInstance(),
                    filter, r.exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
        // ---- input and window: the display from the host's canvas, then the input features ----
        DisplayConfig.seedFromCanvas();
        android.content.res.Configuration display = new android.content.res.Configuration(app.getResources().getConfiguration());
        android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        dm.setTo(app.getResources().getDisplayMetrics());
        DisplayConfig.compute(DisplayConfig.realWidthPx(), DisplayConfig.realHeightPx(), dm, display,
                m.targetSdk > 0 && m.targetSdk < android.os.Build.VERSION_CODES.O);
        display.uiMode = (display.uiMode & ~android.content.res.Configuration.UI_MODE_TYPE_MASK) | TvMode.uiModeType();
        app.getResources().updateConfiguration(display, dm);
        android.app.MacApkFramework.calvebexNotifyDisplayChanged(android.view.Display.DEFAULT_DISPLAY);
        GamepadBridge.calvebexStart();
        TiltControl.loadForPackage(m.packageName);
        ArrowPad.loadForPackage(m.packageName);
        SpaceTap.loadForPackage(m.packageName);
        KeyBindProfiles.installDefaultsIfAbsent();
        KeyBindProfiles.autoSelectForPackage(m.packageName);
        InputRecorder.start(m.packageName);
        HostInput.startIfConfigured();
        TouchDispatcher.replayIfConfigured();
        // ---- end input and window ----
        app.onCreate();
        NativeLog.i(TAG, "started " + here + " (" + m.applicationClass + ")");
        return app;
    }

    /**
     * A resource index of the running app's APK for {@code config}: framework only when the app
     * has no readable APK; null before there is an application.
     */
    public static ResourceIndex calvebexNewResourceIndex(android.content.res.Configuration config) {
        android.app.Application app = android.app.ActivityThread.currentApplication();
        if (app == null) return null;
        String apk = ActivityHost.calvebexAppClassLoader() instanceof AppClassLoader a && a.apkPath() != null
                ? a.apkPath() : app.getApplicationInfo().sourceDir;
        try {
            return new ResourceIndex(apk, config);
        } catch (Exception e) {
            NativeLog.w(TAG, "resource index not built: " + e);
            return null;
        }
    }

    /** The app's declared max aspect ratio (long side / short side); below 1: none. */
    public static volatile float sMaxAspectRatio;
}
