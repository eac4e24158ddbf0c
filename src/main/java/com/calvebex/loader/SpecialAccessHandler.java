package com.calvebex.loader;

import android.app.Activity;
import android.app.MacApkFramework;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host-side requests that stand over a guest activity (install, document picker, browser tab,
 * special-access screen, permission prompt): which handler takes an app's start, the cover held
 * over the guest's top activity while the host works, and the result delivery ordered with its
 * removal.
 */
public final class SpecialAccessHandler {
    private SpecialAccessHandler() {}

    /**
     * Whether results follow AOSP ordering: the caller stays covered (paused) until its result
     * is delivered, and the cover goes only after. {@code CALVEBEX_RESULT_ORDER_AOSP=0} posts
     * results directly instead.
     */
    public static final boolean RESULT_ORDER_AOSP = !"0".equals(System.getenv("CALVEBEX_RESULT_ORDER_AOSP"));

    /** A cover over the guest's top activity, held while a host request is in progress. */
    public static class Cover {
        private int depth;

        public synchronized void cover() { depth++; }

        public synchronized void uncover() { if (depth > 0) depth--; }
    }

    /**
     * Hands a host request to its handler: a document picker, an install or uninstall, a
     * special-access settings screen, the location settings screen (the host's Location Services
     * page, while the bridge gives one), or an http(s) URL (a browser tab for a Custom Tabs launch,
     * else the host's browser). {@code hostIntent} carries the caller's result slot. False when
     * the intent is none of these.
     */
    public static boolean handle(Intent hostIntent, Intent intent) {
        Cover cover = ActivityHost.hostCover(true);
        if (DocumentPickerHandler.isPickerIntent(intent)) return DocumentPickerHandler.handle(hostIntent, intent, cover);
        if (InstallIntentHandler.isInstallIntent(intent)) return InstallIntentHandler.handle(hostIntent, intent, cover);
        MacApkFramework.CalveBexHostResult slot = MacApkFramework.calvebexClaimHostResult(hostIntent);
        if (slot != null && intent.getData() != null && "package".equals(intent.getData().getScheme())
                && (Intent.ACTION_DELETE.equals(intent.getAction()) || Intent.ACTION_UNINSTALL_PACKAGE.equals(intent.getAction()))) {
            // The caller waits for the outcome: RESULT_OK once removed, else RESULT_FIRST_USER.
            PackageInstallerBackend.uninstallWithObserver(intent.getData().getSchemeSpecificPart(),
                    PackageManager.VERSION_CODE_HIGHEST, (pkg, code, msg) -> slot.deliver(
                            code == 1 ? Activity.RESULT_OK : Activity.RESULT_FIRST_USER,
                            new Intent().putExtra("android.intent.extra.INSTALL_RESULT", code)));
            return true;
        }
        if (PackageInstallerBackend.maybeHandleUninstallIntent(intent)) return true;
        String op = SPECIAL_ACCESS.get(intent.getAction());
        if (op != null) {
            cover.cover();
            Thread t = new Thread(() -> {
                boolean granted = askHelper(op);
                finishWithResult(cover, slot, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }, "calvebex-special-access");
            t.setDaemon(true);
            t.start();
            return true;
        }
        if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction())) {
            String settings = LocationBridge.hostSettingsUrl();
            if (settings == null) return false;
            ActivityHost.openHostNow(settings, "location settings", true);
            finishWithResult(null, slot, Activity.RESULT_CANCELED, null);
            return true;
        }
        String url = intent.getDataString();
        String l = url != null ? url.toLowerCase(Locale.ROOT) : "";
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && (l.startsWith("https://") || l.startsWith("http://"))) {
            if (!HostBrowserTab.handles(url, intent) || !HostBrowserTab.open(url, intent))
                ActivityHost.openHostNow(url, "web link", true);
            return true;
        }
        return false;
    }

    /** The special-access settings screens the runtime knows, by action, to the helper's op. */
    private static final Map<String, String> SPECIAL_ACCESS = Map.of(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "SYSTEM_ALERT_WINDOW",
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "REQUEST_INSTALL_PACKAGES",
            Settings.ACTION_MANAGE_WRITE_SETTINGS, "WRITE_SETTINGS",
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, "MANAGE_EXTERNAL_STORAGE",
            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "SCHEDULE_EXACT_ALARM");

    /** Runs the helper's special-access op; the user's answer is recorded in SpecialAccessStore. */
    private static boolean askHelper(String op) {
        java.io.File helper = PackageInstallerBackend.locateHelper();
        boolean granted = false;
        try {
            if (helper != null) {
                PackageInstallerBackend.HelperResult r = PackageInstallerBackend.runSpecialAccessHelper(helper, op);
                granted = r.exit == 0 && "true".equals(r.jsonField("granted"));
            } else {
                NativeLog.e("SpecialAccess", "calvebex-installhelper not found; " + op + " not granted");
            }
        } catch (Exception e) {
            NativeLog.w("SpecialAccess", op + ": helper failed: " + e);
        }
        SpecialAccessStore.record(op, granted);
        NativeLog.i("SpecialAccess", op + (granted ? " granted" : " not granted"));
        return granted;
    }

    /**
     * The runtime permission request (Activity.requestPermissions): each permission is decided
     * by RuntimePermissionGroups, a group the user has not answered yet by the host's prompt;
     * the grants are made and the caller's onRequestPermissionsResult gets the answers.
     */
    public static boolean requestPermissions(Intent hostIntent, Intent request) {
        MacApkFramework.CalveBexHostResult slot = MacApkFramework.calvebexClaimHostResult(hostIntent);
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        Manifest m = Boot.calvebexManifest();
        if (names == null || m == null) return false;
        Cover cover = ActivityHost.hostCover(true);
        cover.cover();
        Thread t = new Thread(() -> {
            int[] results = decide(m, names, PermissionPrompt::ask);
            // The grants are made on the main thread, the app's, before its callback runs.
            ActivityHost.calvebexPostOnOwner(() -> {
                for (int i = 0; i < names.length; i++)
                    if (results[i] == PackageManager.PERMISSION_GRANTED) MacApkFramework.calvebexGrantPermission(names[i]);
                finishWithResult(cover, slot, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            });
        }, "calvebex-permissions");
        t.setDaemon(true);
        t.start();
        return true;
    }

    /** The user's answer to the host's prompt for {@code promptName} (e.g. "camera"). */
    interface Prompt { boolean ask(String pkg, String promptName); }

    /**
     * The answers to a permission request: an undeclared permission is denied; one held, one
     * that is not (yet) a runtime permission at the target SDK, pre-granted notifications and
     * one implied by a granted permission are granted; a background permission needs a granted
     * foreground one; a group is asked once, and a group already granted grants its others.
     */
    static int[] decide(Manifest m, String[] names, Prompt prompt) {
        List<String> declared = new ArrayList<>();
        for (Manifest.UsesPermissionEntry u : m.usesPermissions) declared.add(u.name);
        List<String> granted = new ArrayList<>();
        for (String d : declared) if (Boolean.TRUE.equals(SpecialAccessStore.holds(d))) granted.add(d);
        Map<String, Boolean> answered = new HashMap<>();
        for (String d : granted) {
            String g = RuntimePermissionGroups.groupOf(d, m.targetSdk);
            if (g != null) answered.put(g, true);
        }
        int[] out = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String p = names[i];
            String group = RuntimePermissionGroups.groupOf(p, m.targetSdk);
            boolean ok;
            if (!declared.contains(p)) ok = false;
            else if (granted.contains(p) || group == null
                    || RuntimePermissionGroups.notificationsPreGranted(p, m.targetSdk)
                    || !RuntimePermissionGroups.implicitSources(p, m.targetSdk, granted).isEmpty()) ok = true;
            else if (RuntimePermissionGroups.isBackground(p)) {
                boolean fg = false;
                for (String f : RuntimePermissionGroups.foregroundOf(p)) fg |= granted.contains(f);
                ok = fg && prompt.ask(m.packageName, RuntimePermissionGroups.backgroundPromptName(p));
            } else {
                Boolean a = answered.get(group);
                if (a == null) answered.put(group, a = prompt.ask(m.packageName, RuntimePermissionGroups.promptName(p)));
                ok = a;
            }
            if (ok && !granted.contains(p)) granted.add(p);
            out[i] = ok ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        return out;
    }

    /**
     * Delivers the result to the claimed caller, then removes the cover, both on the main
     * thread in that order, so the caller sees onActivityResult before it resumes.
     */
    public static void finishWithResult(Cover cover, MacApkFramework.CalveBexHostResult result,
                                        int resultCode, Intent data) {
        Runnable r = () -> {
            try {
                if (result != null) result.deliver(resultCode, data);
            } finally {
                if (cover != null) cover.uncover();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
