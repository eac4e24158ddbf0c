package com.calvebex.loader;

import android.app.Activity;
import android.app.Application;
import android.app.MacApkFramework;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's activities on the host's window: which are alive (kept by Boot as activities start
 * and stop), the starts still waiting for the main thread, and the app's class loader.
 */
public final class ActivityHost {
    private ActivityHost() {}

    private static final List<Activity> sActivities = new CopyOnWriteArrayList<>();
    private static final List<Intent> sPending = new CopyOnWriteArrayList<>();
    private static volatile ClassLoader sAppClassLoader;

    /** Keeps track of the app's activities from now on. */
    static void track(Application app, ClassLoader appClassLoader) {
        sAppClassLoader = appClassLoader;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity a, Bundle state) {
                // Layouts' <fragment> and FragmentContainerView elements inflate through it.
                if (a.getLayoutInflater().getFactory() == null) a.getLayoutInflater().setFactory2(FragmentInflaterFactory.INSTANCE);
            }
            @Override public void onActivityCreated(Activity a, Bundle state) { sActivities.add(a); }
            @Override public void onActivityPostCreated(Activity a, Bundle state) {
                FragmentLifecycle.driveToResumed(a);
                // The window is laid out in the display, which takes this window's box.
                MacApkFramework.calvebexNotifyDisplayChanged(android.view.Display.DEFAULT_DISPLAY);
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityPostStarted(Activity a) { FragmentLifecycle.driveToResumed(a); }
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPostResumed(Activity a) {
                FragmentLifecycle.driveToResumed(a);
                AutoRefresh.scheduleForActivity(a);
            }
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle state) {}
            @Override public void onActivityDestroyed(Activity a) { sActivities.remove(a); }
        });
    }

    /** Starts an activity of this app on the main thread; it is pending until it runs. */
    static void start(Intent intent) {
        sPending.add(intent);
        calvebexPostOnOwner(() -> {
            try {
                MacApkFramework.launchActivity(intent, calvebexAppClassLoader());
            } catch (Throwable t) {
                NativeLog.w("ActivityHost", "cannot start " + intent + ": " + t);
            } finally {
                sPending.remove(intent);
            }
        });
    }

    /** The topmost activity that is not finishing, or null. */
    public static Activity peek() {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity a = sActivities.get(i);
            if (!a.isFinishing()) return a;
        }
        return null;
    }

    public static Activity calvebexTopActivity() { return peek(); }

    /**
     * The activities a frame shows, bottom first: the top one and, while it is floating or
     * translucent (its theme's window flags), those below it, down to one that owns the window
     * box. A no-display activity is not shown.
     */
    public static List<Activity> calvebexVisibleStack() {
        List<Activity> out = new ArrayList<>();
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            Activity a = sActivities.get(i);
            if (a.isFinishing()) continue;
            int flags = FrameworkWindowStyle.flagsForTheme(a.getThemeResId());
            if ((flags & FrameworkWindowStyle.NO_DISPLAY) == 0) out.add(0, a);
            if (FrameworkWindowStyle.ownsWindowBox(flags)) break;
        }
        return out;
    }

    /** Runs {@code r} on the app's main (UI) thread. */
    public static void calvebexPostOnOwner(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    public static boolean calvebexOnMainThread() { return Looper.myLooper() == Looper.getMainLooper(); }

    public static ClassLoader calvebexAppClassLoader() {
        ClassLoader l = sAppClassLoader;
        return l != null ? l : ActivityHost.class.getClassLoader();
    }

    /** Finishes every live activity whose class is one of {@code classNames}. */
    public static void calvebexFinishActivities(Set<String> classNames) {
        for (Activity a : sActivities)
            if (classNames.contains(a.getClass().getName()) && !a.isFinishing()) a.finish();
    }

    /** The starts of {@code pkg}'s own activities that have not run yet. */
    public static List<Intent> calvebexPendingSelfStarts(String pkg) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : sPending) {
            ComponentName c = i.getComponent();
            if (c != null && c.getPackageName().equals(pkg)) out.add(i);
        }
        return out;
    }

    /** Recreates the activity with the current configuration; false if it is gone. */
    public static boolean calvebexRecreate(Activity a) {
        if (a == null || a.isFinishing() || !sActivities.contains(a)) return false;
        a.recreate();
        return true;
    }

    /** Marks the intent as sent by {@code senderPkg}, as Activity.getReferrer() reads it. */
    public static void calvebexNoteReferrer(Intent in, String senderPkg) {
        if (in != null && senderPkg != null)
            in.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + senderPkg));
    }

    /**
     * An app's activity start as the framework hands it over (Instrumentation.execStartActivity):
     * the permission request goes to the prompt, an activity of this app starts here, a host
     * request (picker, install, uninstall, special access, web URL) goes to its handler, an
     * activity of another installed app to that app's inbox. {@code who} names the caller's
     * fragment or request, as its result comes back. False when nothing here takes it.
     *
     * @throws android.content.ActivityNotFoundException as the framework's start does, for an
     *         activity of this app that the manifest does not declare, or an intent nothing handles
     */
    public static boolean calvebexRouteStart(Activity caller, String who, Intent intent, int requestCode) {
        Manifest m = Boot.calvebexManifest();
        if (m == null || intent == null) return false;
        Intent host = new Intent(intent);
        if (caller != null && requestCode >= 0) {
            if (who == null) MacApkFramework.calvebexHoldHostResult(caller, host, requestCode);
            else MacApkFramework.calvebexExpectHostResult(caller, who, requestCode, host);
        }
        if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()))
            return SpecialAccessHandler.requestPermissions(host, intent);
        ComponentName c = intent.getComponent();
        String pkg = c != null ? c.getPackageName() : intent.getPackage();
        if (m.packageName.equals(pkg) || pkg == null) {
            String cls = c != null ? ownActivity(m, c.getClassName()) : mayStayOwn(m, intent, pkg) ? resolveOwn(m, intent) : null;
            // The Google account chooser runs in the app's process without a manifest entry.
            if (cls == null && c != null && com.calvebex.gms.GoogleSignInBroker.ACTIVITY_CLASS.equals(c.getClassName()))
                cls = c.getClassName();
            if (cls == null && c != null)
                throw new android.content.ActivityNotFoundException("Unable to find explicit activity class "
                        + c.toShortString() + "; have you declared this activity in your AndroidManifest.xml?");
            if (cls != null) {
                host.setComponent(new ComponentName(m.packageName, cls));
                start(host);
                return true;
            }
        }
        if (SpecialAccessHandler.handle(host, intent)) return true;
        if (sendCrossApp(m.packageName, intent)) {
            // The other app answers in its own process: no result comes back.
            MacApkFramework.calvebexClaimHostResult(host);
            return true;
        }
        MacApkFramework.calvebexClaimHostResult(host);
        if (pkg != null && !m.packageName.equals(pkg)) return false;
        throw new android.content.ActivityNotFoundException("No Activity found to handle " + intent);
    }

    /**
     * Publishes the start into the inbox of the installed app it is for (named, or the first
     * whose exported activity takes the intent's action), as an explicit intent; false when no
     * installed app with a bundle takes it.
     */
    private static boolean sendCrossApp(String self, Intent in) {
        ComponentName c = in.getComponent();
        String pkg = c != null ? c.getPackageName() : in.getPackage();
        for (CalveBexPackageManager.InstalledRegistry.Row row : CalveBexPackageManager.InstalledRegistry.rows()) {
            if (row.bundlePath == null || row.pkg.equals(self) || (pkg != null && !pkg.equals(row.pkg))) continue;
            String cls = c != null ? c.getClassName() : null;
            if (cls == null && row.apkPath != null && in.getAction() != null) {
                Manifest t;
                try {
                    t = Manifest.parse(new java.io.File(""), row.apkPath);
                } catch (Exception e) {
                    continue;
                }
                for (Manifest.ActivityEntry a : t.activities.values())
                    for (Manifest.IntentFilterEntry f : a.filters)
                        if (cls == null && a.exported && a.enabled && f.actions.contains(in.getAction())) cls = ownActivity(t, a.name);
            }
            if (cls == null) continue;
            Intent out = new Intent(in).setComponent(new ComponentName(row.pkg, cls));
            try {
                java.io.File f = IntentEnvelope.publish(IntentEnvelope.inboxOfBundle(row.bundlePath),
                        IntentEnvelope.encode(self, row.pkg, cls, out));
                NativeLog.i("ActivityHost", "start of " + row.pkg + "/" + cls + " sent to " + f.getParent());
                return true;
            } catch (java.io.IOException e) {
                NativeLog.w("ActivityHost", "cannot send " + out + " to " + row.bundlePath + ": " + e);
            }
        }
        return false;
    }

    /** The class of this app's declared, enabled activity {@code className} (an alias: its target), or null. */
    private static String ownActivity(Manifest m, String className) {
        String rel = className.startsWith(m.packageName + ".") ? className.substring(m.packageName.length() + 1) : null;
        Manifest.ActivityEntry a = m.activities.get(className);
        if (a == null && rel != null) a = m.activities.get(rel);
        if (a == null && rel != null) a = m.activities.get("." + rel);
        if (a == null || !a.enabled) return null;
        String name = a.isAlias && a.targetActivity != null ? a.targetActivity : className;
        return name.startsWith(".") ? m.packageName + name : name.contains(".") ? name : m.packageName + "." + name;
    }

    /**
     * The class of this app's activity whose intent filter takes the intent (action, categories
     * and data: scheme, host, port, path, type), as the package manager resolves a start, or null.
     */
    static String resolveOwn(Manifest m, Intent in) {
        android.content.pm.PackageManager pm = android.app.ActivityThread.currentApplication().getPackageManager();
        for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(new Intent(in).setPackage(m.packageName),
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)) {
            String cls = ownActivity(m, ri.activityInfo.name);
            if (cls != null) return cls;
        }
        return null;
    }

    /**
     * Whether the intent may go to an activity of this app: an http(s) link not when it is a
     * Custom Tabs launch (a browser tab shows it), and, named to no app, only for a host this app
     * verified (its App Links).
     */
    private static boolean mayStayOwn(Manifest m, Intent in, String pkg) {
        String url = in.getDataString();
        if (url == null || !AppLinks.isWebScheme(url)) return true;
        return !HostBrowserTab.isTabIntent(in)
                && (pkg != null || AppLinks.hostVerified(in.getData().getHost(), AppLinks.stateMapFor(m.packageName)));
    }

    /** Starts the activity of this app that an intent from another app names or resolves to. */
    public static void calvebexDeliverCrossApp(Intent in, String senderPkg) {
        Manifest m = Boot.calvebexManifest();
        if (in.getComponent() == null && m != null && in.getAction() != null) {
            for (Manifest.ActivityEntry a : m.activities.values())
                for (Manifest.IntentFilterEntry f : a.filters)
                    if (in.getComponent() == null && a.exported && a.enabled && f.actions.contains(in.getAction())) {
                        in.setComponent(new ComponentName(m.packageName, ownActivity(m, a.name)));
                        break;
                    }
        }
        if (in.getComponent() == null) {
            NativeLog.w("ActivityHost", "no activity for " + in + " from " + senderPkg);
            return;
        }
        calvebexNoteReferrer(in, senderPkg);
        start(in);
    }

    /** How long after real input a gated open still counts as the user's. */
    private static final long GESTURE_WINDOW_NANOS = 2_000_000_000L;

    /** A cover over the app's top activity while a host window is shown. */
    public static SpecialAccessHandler.Cover hostCover(boolean forHostWindow) {
        return new SpecialAccessHandler.Cover() {
            private int depth;

            @Override public synchronized void cover() { depth++; }

            @Override public synchronized void uncover() { if (depth > 0) depth--; }
        };
    }

    /** Opens mailto:/tel:/geo: in a host app, only right after real user input. */
    public static void openHostUrlGated(String url, String reason) {
        long last = TouchDispatcher.sLastRealInputNanos;
        if (last == 0 || System.nanoTime() - last > GESTURE_WINDOW_NANOS) {
            NativeLog.w("ActivityHost", reason + ": " + HostUrlIntake.redact(url) + " not opened (no user input)");
            return;
        }
        openHostNow(url, reason, true);
    }

    /**
     * Opens the URL in the host's default handler (the browser for http(s)) now; a sign-in page
     * whose redirect returns to this app opens in the runtime's own window instead.
     */
    public static void openHostNow(String url, String reason, boolean userGesture) {
        if (AppLinks.maybeOpenSignInWindow(url)) return;
        HostUrlIntake.claimRedirectSchemes(url);
        NativeLog.i("ActivityHost", reason + ": " + HostUrlIntake.redact(url) + " -> host");
        try {
            if (!java.awt.GraphicsEnvironment.isHeadless() && java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            }
        } catch (Exception e) {
            NativeLog.w("ActivityHost", reason + ": host open failed: " + e);
        }
    }

    /** Sets the installed guest app's class loader (as boot's tracking does). */
    public static void calvebexSetAppClassLoader(ClassLoader loader) {
        sAppClassLoader = loader;
    }
}
