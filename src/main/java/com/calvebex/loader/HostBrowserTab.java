package com.calvebex.loader;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows http(s) URLs sent to a Custom Tab provider as an in-app browser tab through the
 * native side. Each open tab holds a host cover while it is shown, and navigation events
 * are reported to the client's Custom Tabs session when it registered one with
 * {@link HostCustomTabsService}. A tab that cannot be shown sends its URL to the host's browser.
 */
public final class HostBrowserTab
{
    private HostBrowserTab()
    {
    }

    private static final String TAG = "Mac.apk.BrowserTab";

    /** Extras whose presence marks an intent addressed to a Custom Tab provider. */
    static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    static final String EXTRA_LAUNCH_AS_TWA =
            "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";

    /** Navigation-event codes sent to the session when a tab is shown and when it closes. */
    static final int TAB_SHOWN = 5;

    static final int TAB_HIDDEN = 6;

    private static native boolean nativeAvailable();

    private static native int nativeOpen(String url, String dataDirPath, boolean claimedByApp);

    /**
     * -1 means not yet asked. Racing threads may both ask natively, and each stores its own
     * result.
     */
    private static volatile int sAvailable = -1;

    /** Whether the native side can show browser tabs; asked once and cached. */
    public static boolean available()
    {
        // A failed or unlinked probe caches 0 for the life of the process, so the native side is
        // never asked again.
        if (sAvailable < 0) {
            boolean ok = false;
            try {
                ok = nativeAvailable();
            } catch (Throwable ignored) {
            }
            sAvailable = ok ? 1 : 0;
        }
        return sAvailable == 1;
    }

    /** Does the intent carry a Custom Tabs session or TWA launch extra? */
    static boolean isTabIntent(Intent i)
    {
        try {
            return i != null
                    && (i.hasExtra(EXTRA_SESSION) || i.hasExtra(EXTRA_LAUNCH_AS_TWA));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True for an http(s) URL in a Custom Tabs intent when browser tabs are available. */
    static boolean handles(String uri, Intent i)
    {
        if (uri == null || !isTabIntent(i)) {
            return false;
        }
        String l = uri.toLowerCase(Locale.ROOT);
        if (!(l.startsWith("https://") || l.startsWith("http://"))) {
            return false;
        }
        // Asked last, so the native side is probed only for http(s) Custom Tabs intents.
        return available();
    }

    /** One open tab: its cover and the client's session binder, if the service knows it. */
    private static final class Tab
    {
        final SpecialAccessHandler.Cover cover;

        final IBinder session;

        Tab(SpecialAccessHandler.Cover c, IBinder s)
        {
            cover = c;
            session = s;
        }
    }

    /**
     * Native tab id to tab. Every access synchronizes on this map.
     */
    private static final Map<Integer, Tab> sTabs = new HashMap<>();

    /** Show {@code uri} as a tab: true when the native side opened one, false otherwise. */
    static boolean open(String uri, Intent intent)
    {
        // The native side needs a data folder, so without one no tab is opened.
        File data = userDataFolder();
        if (data == null) {
            return false;
        }
        final boolean claims = calvebexClaims(uri);
        final int tab;
        try {
            tab = nativeOpen(uri, data.getPath(), claims);
        } catch (Throwable e) {
            NativeLog.w(TAG, "browser tab unavailable: " + e);
            return false;
        }
        // Only positive ids are tabs; 0 or negative means the native side opened none.
        if (tab <= 0) {
            return false;
        }
        IBinder session = null;
        try {
            if (intent.getExtras() != null) {
                session = intent.getExtras().getBinder(EXTRA_SESSION);
            }
        } catch (Throwable ignored) {
        }
        // The tab is recorded before cover() and TAB_SHOWN, so a close or event arriving at once
        // finds its entry and cover.
        SpecialAccessHandler.Cover cover = ActivityHost.hostCover(true);
        synchronized (sTabs) {
            // Only binders registered through newSession are kept, so an unknown binder from the
            // extras never receives events.
            sTabs.put(tab, new Tab(cover, HostCustomTabsService.isSession(session) ? session : null));
        }
        cover.cover();
        NativeLog.i(TAG, "tab " + tab + ": " + HostUrlIntake.redact(uri)
                + (intent.hasExtra(EXTRA_LAUNCH_AS_TWA) ? " (TWA launch, shown as a Custom Tab)" : "")
                + (claims ? " (a URL this app handles itself: not sent back)" : ""));
        // Must follow the put, because calvebexTabEvent looks the session up in sTabs.
        calvebexTabEvent(tab, TAB_SHOWN);
        return true;
    }

    /** The browser tab's data folder path (getDataDir()/app_webview2), or null. */
    public static String calvebexUserDataFolderPath()
    {
        File f = userDataFolder();
        return f != null ? f.getPath() : null;
    }

    static File userDataFolder()
    {
        try {
            Application app = android.app.ActivityThread.currentApplication();
            File dataDir = app != null ? app.getDataDir() : null;
            return dataDir != null ? new File(dataDir, "app_webview2") : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Does this app itself resolve {@code uri} (checked through HostUrlIntake when it is on)? */
    static boolean calvebexClaims(String uri)
    {
        if (!HostUrlIntake.ON || uri == null) {
            return false;
        }
        try {
            Application app = android.app.ActivityThread.currentApplication();
            if (app == null) {
                return false;
            }
            String own = app.getPackageName();
            PackageManager pm = app.getPackageManager();
            return HostUrlIntake.resolveOwn(
                    HostUrlIntake.hostIntentFor(uri, own, HostUrlIntake.INTENT_HANDOFF),
                    own, pm) != null;
        } catch (Throwable t) {
            NativeLog.w(TAG, "claim check failed for " + HostUrlIntake.redact(uri) + ": " + t);
            return false;
        }
    }

    /**
     * A link in a tab that the tab does not load itself. An intent: URI yields its http(s)
     * browser_fallback_url for the caller to load, or nothing; mailto:, tel: and geo: go to
     * the host only after a user gesture; anything else is dropped with a log. Returns a
     * URL to load in place, or null.
     */
    static String calvebexExternal(String uri, boolean hasUserGesture)
    {
        if (uri == null) {
            return null;
        }
        String scheme = schemeOf(uri);
        if (HostUrlIntake.isIntentUri(uri)) {
            try {
                Intent parsed = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME);
                // Only an http(s) fallback is returned, so an intent: URI cannot make the tab load
                // another scheme.
                String fallback = parsed.getStringExtra("browser_fallback_url");
                if (fallback != null) {
                    String fl = fallback.toLowerCase(Locale.ROOT);
                    if (fl.startsWith("https://") || fl.startsWith("http://")) {
                        return fallback;
                    }
                }
            } catch (Throwable ignored) {
            }
            NativeLog.i(TAG, "tab: " + HostUrlIntake.redact(uri)
                    + " is for another app; not opened");
            return null;
        }
        if ("mailto".equals(scheme) || "tel".equals(scheme) || "geo".equals(scheme)) {
            if (hasUserGesture) {
                // Marks real input before the gated open, which the host-side check may require.
                TouchDispatcher.noteRealInputFromHostView();
                ActivityHost.openHostUrlGated(uri, "browser tab link");
            } else {
                // Without a user gesture such a link is never opened.
                NativeLog.i(TAG, "tab: " + scheme + ": link without a click; not opened");
            }
            return null;
        }
        NativeLog.i(TAG, "tab: no handler here for "
                + HostUrlIntake.redact(uri) + "; not opened");
        return null;
    }

    /** Report a navigation event to the tab's session, if it has one. */
    static void calvebexTabEvent(int tab, int eventCode)
    {
        final IBinder session;
        synchronized (sTabs) {
            Tab t = sTabs.get(tab);
            session = t != null ? t.session : null;
        }
        if (session != null) {
            HostCustomTabsService.navigationEvent(session, eventCode);
        }
    }

    /** The tab closed: report it and release its cover. */
    static void calvebexTabClosed(int tab, boolean calvebexDriven)
    {
        Tab t;
        synchronized (sTabs) {
            // Removed under the lock, so a repeated close finds nothing and reports TAB_HIDDEN
            // once.
            t = sTabs.remove(tab);
        }
        if (t == null) {
            return;
        }
        if (t.session != null) {
            HostCustomTabsService.navigationEvent(t.session, TAB_HIDDEN);
        }
        NativeLog.i(TAG, "tab " + tab + " closed"
                + (calvebexDriven ? " (its URL went to the app)" : ""));
        // Released outside the lock so cover work never runs while sTabs is held.
        t.cover.uncover();
    }

    /** The tab could not be shown: release its cover and open the URL in the host's browser. */
    static void calvebexTabFailed(int tab, String url)
    {
        Tab t;
        synchronized (sTabs) {
            t = sTabs.remove(tab);
        }
        NativeLog.w(TAG, "tab " + tab + " could not be shown; "
                + HostUrlIntake.redact(url) + " goes to the host's browser");
        // An unknown tab has no cover to release, but its URL still goes to the host's browser.
        if (t != null) {
            t.cover.uncover();
        }
        ActivityHost.openHostNow(url, "browser tab fallback", false);
    }

    private static String schemeOf(String uri)
    {
        int colon = uri.indexOf(':');
        // No colon, or a leading one, gives "", which matches no scheme above.
        return colon > 0 ? uri.substring(0, colon).toLowerCase(Locale.ROOT) : "";
    }
}
