/*
 * Tracks the host surface size in pixels and turns it into the Android Configuration and
 * DisplayMetrics the app sees, then pushes the result to Resources, the system configuration,
 * listeners and the top activity. Size reports come in through calvebexNoteSurfaceSize or
 * calvebexCommitPolicyBox, are parked in the pending fields under sLock, and reach apply, which
 * calls compute and then dispatches. deliverToActivity decides per target SDK whether an activity
 * relaunches, gets onConfigurationChanged, or only has its resources updated. sRealW and sRealH
 * are shared by every path and are written only inside apply or seedFromCanvas.
 */
package com.calvebex.loader;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
public final class DisplayConfig {
    private static final String TAG = "Mac.apk.DisplayConfig";

    private DisplayConfig() {}

    /**
     * On unless the variable is exactly "0", so an unset variable leaves resizing enabled.
     */
    static final boolean RESIZE_ON = !"0".equals(System.getenv("CALVEBEX_RESIZE_CONFIG"));

    /**
     * Last committed surface size in pixels; zero until seeded or applied, and read without sLock,
     * which is why it is volatile.
     */
    private static volatile int sRealW;
    private static volatile int sRealH;

    /**
     * Falls back to the canvas size in points times pxPerPoint while no size is committed or
     * resizing is off; for example 400 points at a stable density of 320 gives 400 * 2.0 = 800 px.
     */
    public static int realWidthPx() {
        int w = RESIZE_ON ? sRealW : 0;
        return (w > 0) ? w : Math.round(NativeCocoa.phoneWidth() * pxPerPoint());
    }

    public static int realHeightPx() {
        int h = RESIZE_ON ? sRealH : 0;
        return (h > 0) ? h : Math.round(NativeCocoa.phoneHeight() * pxPerPoint());
    }

    /**
     * Pixels per density-independent point: the stable device dpi over the 160 dpi baseline, so
     * 480 dpi gives 3.0.
     */
    private static float pxPerPoint() {
        return (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
    }

    /**
     * Seeds the committed size from the canvas so calvebexCommitPolicyBox, which needs a nonzero
     * size, can run before any surface report.
     */
    static void seedFromCanvas() {
        sRealW = Math.round(NativeCocoa.phoneWidth() * pxPerPoint());
        sRealH = Math.round(NativeCocoa.phoneHeight() * pxPerPoint());
    }

    /**
     * Fills dm and out for a surface of realW by realH; dm is changed in place and its density
     * must already be set by the caller or the stable density is used. Example at density 2.0 with
     * realW 1080, realH 2400, bottom nav 100 and status 50: window 1080x2300, and a max aspect of
     * 2.0 caps 2300/1080 = 2.13 to a height of 2160; screenWidthDp 540, screenHeightDp
     * (2400-100-50)/2 = 1125, smallest width 540.
     */
    public static void compute(int realW, int realH, DisplayMetrics dm, Configuration out,
                               boolean preO) {
        float density = (dm.density > 0f) ? dm.density : (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);

        int navLand = StatusBarDriver.navBarInsetRightPx(null);
        int navPort = StatusBarDriver.navBarInsetBottomPx(null);

        int statusPort = StatusBarDriver.heightPxRaw(null);

        // The window excludes the navigation bar on its docked side: right in landscape, bottom in
        // portrait.
        dm.widthPixels = realW - navLand;
        dm.heightPixels = realH - navPort;

        // Clamp the window to the app's declared max aspect ratio.
        float maxAspect = Boot.sMaxAspectRatio;
        // Values below 1 mean no declared limit, so the clamp is skipped.
        if (maxAspect >= 1f) {
            int shortPx = dm.widthPixels;
            int longPx = dm.heightPixels;
            int s0 = Math.min(shortPx, longPx);
            int l0 = Math.max(shortPx, longPx);
            if (s0 > 0) {
                float ratio = (float) l0 / s0;
                float capped = Math.min(ratio, maxAspect);
                // The 0.005 slack keeps rounding noise from shrinking a window that already fits.
                if (ratio - capped > 0.005f) {
                    if (shortPx < longPx) {
                        dm.heightPixels = (int) (shortPx * capped + 0.5f);
                    } else {
                        dm.widthPixels = (int) (longPx * capped + 0.5f);
                    }
                    if (preO) {
                        NativeLog.i("Mac.apk.Boot", "pre-O max aspect " + maxAspect
                                + ": window " + shortPx + "x" + longPx + " -> "
                                + dm.widthPixels + "x" + dm.heightPixels);
                    }
                }
            }
        }

        out.densityDpi = (dm.densityDpi > 0) ? dm.densityDpi : DisplayMetrics.DENSITY_DEVICE_STABLE;
        out.screenWidthDp = (int) (dm.widthPixels / density + 0.5f);

        // Height in dp comes from the uncapped content height minus the status bar, not from the
        // clamped dm.heightPixels.
        int contentHPx = realH - navPort - statusPort;
        out.screenHeightDp = (int) (contentHPx / density + 0.5f);

        int shortEdge = Math.min(realW, realH);
        int longEdge = Math.max(realW, realH);
        // When the navigation bar can move, its inset is taken off the long edge so the smallest
        // width holds in either rotation.
        if (StatusBarDriver.navBarCanMove()) longEdge -= StatusBarDriver.navBarInsetPx(null);
        out.smallestScreenWidthDp = (int) (Math.min(shortEdge, longEdge) / density + 0.5f);

        android.app.MacApkFramework.calvebexDeriveScreenLayout(out);
        out.orientation = realW <= realH ? Configuration.ORIENTATION_PORTRAIT
                : Configuration.ORIENTATION_LANDSCAPE;

        // Bounds and max bounds cover the whole surface while app bounds use the possibly clamped
        // window size.
        Rect fullBounds = new Rect(0, 0, realW, realH);
        out.windowConfiguration.setBounds(fullBounds);
        out.windowConfiguration.setAppBounds(new Rect(0, 0, dm.widthPixels, dm.heightPixels));
        out.windowConfiguration.setMaxBounds(fullBounds);
    }

    /**
     * Guards the pending size and both flags; sRealW and sRealH are written outside it.
     */
    private static final Object sLock = new Object();
    private static int sPendingW, sPendingH;
    private static boolean sCommitPosted;
    private static boolean sApplying;
    private static Handler sOwnerHandler;

    /**
     * Returns true when the size needs no further work or was already applied inline, and false
     * when a commit is queued, or already queued, on the main handler. Without a real looper it
     * commits at once on the calling thread.
     */
    public static boolean calvebexNoteSurfaceSize(int w, int h) {
        if (!RESIZE_ON || w <= 0 || h <= 0) return true;
        if (!android.app.MacApkFramework.CALVEBEX_REAL_LOOPER) {
            synchronized (sLock) { sPendingW = w; sPendingH = h; }
            commitPending();
            return true;
        }
        android.os.Handler h0;
        synchronized (sLock) {
            sPendingW = w; sPendingH = h;
            // A commit is queued even for an unchanged size while another commit is queued or
            // applying, since the size in flight may differ from this one.
            if (sCommitPosted || sApplying || w != sRealW || h != sRealH) {
                // Only one commit is queued at a time; it picks up the latest pending size.
                if (sCommitPosted) return false;
                h0 = ownerHandler();
                if (h0 == null) return true;
                sCommitPosted = true;
            } else {
                return true;
            }
        }
        // If posting fails the flag is cleared so a later report can queue again.
        if (!h0.post(DisplayConfig::commitPending)) {
            synchronized (sLock) { sCommitPosted = false; }
            return true;
        }
        return false;
    }

    private static android.os.Handler ownerHandler() {
        if (sOwnerHandler == null) {
            android.os.Looper main = android.os.Looper.getMainLooper();
            if (main == null) return null;
            sOwnerHandler = android.app.MacApkFramework.CALVEBEX_REAL_LOOPER
                    ? new android.os.Handler(main)
                    : new android.os.Handler(main);
        }
        return sOwnerHandler;
    }

    /**
     * Clearing sCommitPosted before reading the pending size lets a report that arrives during
     * apply queue another commit instead of being lost. Exceptions are logged so the flags are
     * always reset.
     */
    public static void commitPending() {
        int w, h;
        synchronized (sLock) { sCommitPosted = false; w = sPendingW; h = sPendingH; sApplying = true; }
        try {
            if (RESIZE_ON && w > 0 && h > 0 && (w != sRealW || h != sRealH)) {
                apply(w, h);
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "display commit " + w + "x" + h + " threw: " + t);
        } finally {
            synchronized (sLock) { sApplying = false; }
        }
    }

    /**
     * Runs apply synchronously on the caller's thread with fromPolicyCommit set, which skips the
     * input-recorder note and the top-activity delivery and layout pass.
     */
    public static void calvebexCommitPolicyBox(int w, int h) {
        if (!RESIZE_ON || w <= 0 || h <= 0) return;
        // Nothing to commit against until a real size has been seeded.
        if (sRealW <= 0 || sRealH <= 0) return;
        synchronized (sLock) { sPendingW = w; sPendingH = h; sApplying = true; }
        try {
            if (w != sRealW || h != sRealH) {
                apply(w, h, true);
            }
        } catch (Throwable t) {
            NativeLog.w(TAG, "policy box commit " + w + "x" + h + " threw: " + t);
        } finally {
            synchronized (sLock) { sApplying = false; }
        }
    }

    private static void apply(int realW, int realH) { apply(realW, realH, false); }

    private static void apply(int realW, int realH, boolean fromPolicyCommit) {
        // The old size is read before the fields are overwritten so the log and the recorder note
        // can show the transition.
        int oldW = sRealW, oldH = sRealH;

        if (InputRecorder.ON && !fromPolicyCommit && oldW > 0 && oldH > 0
                && (oldW != realW || oldH != realH)) {
            InputRecorder.unrecorded("host display resize " + oldW + "x" + oldH
                    + " -> " + realW + "x" + realH + " px");
        }

        // The size is stored before Resources are checked, so an early commit still sets what
        // later boot code reads.
        sRealW = realW;
        sRealH = realH;

        Application app = android.app.MacApkFramework.calvebex_get();
        Resources res = (app != null) ? app.getResources() : null;
        Configuration before = (res != null) ? res.getConfiguration() : null;
        if (before == null) {
            NativeLog.i(TAG, "display " + realW + "x" + realH
                    + " committed before Resources exist; boot derives from it");
            return;
        }

        Configuration after = new Configuration(before);
        DisplayMetrics dm = new DisplayMetrics();
        dm.setTo(res.getDisplayMetrics());
        compute(realW, realH, dm, after, false);

        // Public fields only: bounds (the window configuration) are told apart by boundsDiffer.
        int changed = before.diffPublicOnly(after);
        boolean boundsChanged = boundsDiffer(before, after);
        // A DisplayMetrics change alone still forces the update even when no public field or bound
        // moved.
        boolean dmChanged = !dm.equals(res.getDisplayMetrics());

        NativeLog.i(TAG, "display " + oldW + "x" + oldH + " -> " + realW + "x" + realH
                + " px: " + before.screenWidthDp + "x" + before.screenHeightDp + "dp sw"
                + before.smallestScreenWidthDp + " -> " + after.screenWidthDp + "x"
                + after.screenHeightDp + "dp sw" + after.smallestScreenWidthDp + " "
                + orientName(after.orientation) + " diff=0x" + Integer.toHexString(changed)
                + (boundsChanged ? " +bounds" : "")
                + (fromPolicyCommit ? " (activity transition)" : "")
                + " [owner=" + android.os.Looper.getMainLooper().isCurrentThread() + "]");

        // Nothing observable changed, so no resources, listeners or activities are touched.
        if (changed == 0 && !boundsChanged && !dmChanged) return;

        Object installed = android.app.MacApkFramework.calvebexGetResourceIndex();
        // The resource index is rebuilt only if the installed one reports that the new
        // configuration picks different resources; a null rebuild keeps the old index.
        if (installed instanceof ResourceIndex oldIndex
                && oldIndex.calvebexSelectionChangesFor(after)) {
            long t0 = System.nanoTime();
            ResourceIndex idx = Boot.calvebexNewResourceIndex(after);
            if (idx != null) {
                android.app.MacApkFramework.calvebexSetResourceIndex(idx);
                NativeLog.i(TAG, "ResourceIndex rebuilt for " + after.screenWidthDp + "x"
                        + after.screenHeightDp + "dp " + orientName(after.orientation) + " in "
                        + ((System.nanoTime() - t0) / 1_000_000) + "ms");
            }
        }

        res.updateConfiguration(after, dm);
        Configuration seed = after;
        // The system configuration keeps its own layout direction.
        android.app.MacApkFramework.calvebexEditSystemConfiguration(c -> {
            int layoutDir = c.screenLayout & Configuration.SCREENLAYOUT_LAYOUTDIR_MASK;
            adoptDisplayFields(seed, c);
            c.screenLayout = (c.screenLayout & ~Configuration.SCREENLAYOUT_LAYOUTDIR_MASK)
                    | layoutDir;
        }, dm);

        // Bounds-only or metrics-only changes update resources but do not call
        // Application.onConfigurationChanged; it gets a copy so it cannot alter after.
        if (changed != 0 && app != null) {
            try { app.onConfigurationChanged(new Configuration(after)); }
            catch (Throwable t) { NativeLog.w(TAG, "Application config dispatch threw: " + t); }
        }

        try { android.app.MacApkFramework.calvebexNotifyDisplayChanged(Display.DEFAULT_DISPLAY); }
        catch (Throwable t) {
            NativeLog.w(TAG, "display listener dispatch threw: " + t);
        }

        if (!fromPolicyCommit) {
            Activity top = ActivityHost.peek();
            if (top != null) deliverToActivity(top, after);
            if (android.app.MacApkFramework.CALVEBEX_REAL_LOOPER) {
                try { android.app.MacApkFramework.scheduleLayout(); }
                catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Returns true only when the activity was recreated. seen is the baseline used for the
     * callback decision; seenDirect is the last configuration reported, used for the
     * undeclared-change check, and it is advanced whenever this gets past the early return.
     */
    public static boolean deliverToActivity(Activity a, Configuration real) {
        if (a == null || real == null || a.isFinishing()) return false;
        Configuration seen = android.app.MacApkFramework.calvebexCurrentConfig(a);
        Configuration seenDirect = android.app.MacApkFramework.calvebexLastReportedConfig(a);
        if (seen == null) seen = real;
        if (seenDirect == null) seenDirect = seen;
        int targetSdk = PresentedSdk.get();
        // Public fields only, as the stock client compares: bounds go by boundsChanged, and a
        // window-configuration change is never an undeclared change (no app can declare it).
        int diff = seen.diffPublicOnly(real);
        boolean boundsChanged = boundsDiffer(seen, real);
        int changed = seenDirect.diffPublicOnly(real);
        if (diff == 0 && !boundsChanged && changed == 0) return false;

        int declared = android.app.MacApkFramework.calvebexRealConfigChanged(a);
        final int[][] bkt = appBuckets();
        int effective = filterDiff(targetSdk, changed, seenDirect, real, bkt, true);
        int undeclared = effective & ~declared;

        // Recorded before any relaunch or delivery so the same change is not judged again on the
        // next call.
        android.app.MacApkFramework.calvebexSetLastReportedConfig(a, real);
        if (undeclared != 0) {
            // Locale and layout-direction changes relaunch even without the opt-in.
            boolean relaunch = (effective
                    & (ActivityInfo.CONFIG_LAYOUT_DIRECTION | ActivityInfo.CONFIG_LOCALE)) != 0;
            // A relaunch needs CALVEBEX_RESIZE_RELAUNCH=1 or a locale/layout-direction change. If
            // recreate fails, this falls through to keeping the instance.
            if (RELAUNCH_ON || relaunch) {
                if (ActivityHost.calvebexRecreate(a)) {
                    NativeLog.i(TAG, "relaunching " + a.getClass().getName()
                            + " (changed 0x" + Integer.toHexString(effective)
                            + " not declared in configChanges 0x" + Integer.toHexString(declared)
                            + ")");
                    return true;
                }
            }

            NativeLog.i(TAG, "config change 0x" + Integer.toHexString(effective)
                    + " not declared by " + a.getClass().getName()
                    + " (declared 0x" + Integer.toHexString(declared)
                    + "); AOSP relaunches it, Mac.apk keeps the instance"
                    + " (CALVEBEX_RESIZE_RELAUNCH=1 to relaunch)");

            // Keeping the instance means taking on the new configuration as its baseline and
            // updating the window without calling onConfigurationChanged.
            android.app.MacApkFramework.calvebexSetCurrentConfig(a, real);
            android.app.MacApkFramework.calvebexDeliverConfigToWindow(a, real, false);
            return false;
        }

        // Per-API rules for whether onConfigurationChanged fires and the baseline advances.
        boolean callback, baseline;
        // Up to R the raw public diff decides; from S to S_V2 the threshold-filtered diff decides
        // and a bounds-only change advances the baseline silently. Example at S: a width change
        // from 400 to 380 dp crossing no bucket filters to 0, so there is no callback. TIRAMISU
        // falls back to the raw diff when filtering empties it, and later targets also fire on
        // bounds alone.
        if (targetSdk <= Build.VERSION_CODES.R) {
            baseline = (diff != 0);
            callback = baseline && (diff & ~declared) == 0;
        } else if (targetSdk <= Build.VERSION_CODES.S_V2) {
            int f = filterDiff(targetSdk, diff, seen, real, bkt, false);
            callback = f != 0 && (f & ~declared) == 0;
            baseline = (f != 0) || boundsChanged;
        } else if (targetSdk == Build.VERSION_CODES.TIRAMISU) {
            int f = filterDiff(targetSdk, diff, seen, real, bkt, false);
            int eff = diff != 0 ? (f != 0 ? f : diff) : 0;
            callback = diff != 0 && (eff & ~declared) == 0;
            baseline = (diff != 0) || boundsChanged;
        } else {
            int f = filterDiff(targetSdk, diff, seen, real, bkt, false);
            int eff = diff != 0 ? (f != 0 ? f : diff) : 0;
            callback = boundsChanged
                    || (diff != 0 && (eff & ~declared) == 0);
            baseline = callback;
        }
        if (baseline) android.app.MacApkFramework.calvebexSetCurrentConfig(a, real);
        NativeLog.i(TAG, a.getClass().getName() + ": config 0x" + Integer.toHexString(diff)
                + (boundsChanged ? "+bounds" : "") + " declared 0x" + Integer.toHexString(declared)
                + " api" + targetSdk + (callback ? " -> onConfigurationChanged"
                                                 : " -> resources only"));
        android.app.MacApkFramework.calvebexDeliverConfigToWindow(a, new Configuration(real), callback);
        return false;
    }

    /**
     * Copies the display-derived fields and the three window bounds from src into baseline and
     * reports whether any differed; other fields such as locale are left alone. The change test
     * compares bounds and max bounds but not app bounds.
     */
    static boolean adoptDisplayFields(Configuration src, Configuration baseline) {
        if (src == null || baseline == null) return false;
        boolean changed = baseline.screenWidthDp != src.screenWidthDp
                || baseline.screenHeightDp != src.screenHeightDp
                || baseline.smallestScreenWidthDp != src.smallestScreenWidthDp
                || baseline.screenLayout != src.screenLayout
                || baseline.orientation != src.orientation
                || baseline.densityDpi != src.densityDpi
                || boundsDiffer(src, baseline);
        if (!changed) return false;
        baseline.screenWidthDp = src.screenWidthDp;
        baseline.screenHeightDp = src.screenHeightDp;
        baseline.smallestScreenWidthDp = src.smallestScreenWidthDp;
        baseline.screenLayout = src.screenLayout;
        baseline.orientation = src.orientation;
        baseline.densityDpi = src.densityDpi;
        baseline.windowConfiguration.setBounds(src.windowConfiguration.getBounds());
        baseline.windowConfiguration.setAppBounds(src.windowConfiguration.getAppBounds());
        baseline.windowConfiguration.setMaxBounds(src.windowConfiguration.getMaxBounds());
        return true;
    }

    /**
     * Off unless the variable is exactly "1".
     */
    static final boolean RELAUNCH_ON = "1".equals(System.getenv("CALVEBEX_RESIZE_RELAUNCH"));

    /**
     * Re-runs delivery against the application's current configuration, for an activity that may
     * have missed a change; a copy is passed so the application's own object is not kept as the
     * activity's baseline.
     */
    public static boolean deliverPendingTo(Activity a) {
        try {
            Application app = android.app.MacApkFramework.calvebex_get();
            Resources res = (app != null) ? app.getResources() : null;
            Configuration cur = (res != null) ? res.getConfiguration() : null;
            if (cur == null) return false;
            return deliverToActivity(a, new Configuration(cur));
        } catch (Throwable t) {
            NativeLog.w(TAG, "reveal config re-check threw: " + t);
            return false;
        }
    }

    /**
     * Predicts whether the activity would get onConfigurationChanged for a window resize without
     * relaunching. It probes with half the width: 800 dp wide and 600 dp high becomes 400 wide
     * with a smallest width of min(400, 600) = 400. It returns false if the filtered change holds
     * any undeclared bit, and from UPSIDE_DOWN_CAKE it otherwise returns true.
     */
    public static boolean wouldReportWindowResize(Activity a) {
        if (a == null) return false;
        Configuration seen = android.app.MacApkFramework.calvebexCurrentConfig(a);
        if (seen == null) return false;
        // Probe with a half-width window.
        Configuration probe = new Configuration(seen);
        probe.screenWidthDp = Math.max(1, seen.screenWidthDp / 2);
        probe.smallestScreenWidthDp = Math.min(probe.screenWidthDp, seen.screenHeightDp);
        int target = PresentedSdk.get();
        int diff = seen.diff(probe);
        int declared = android.app.MacApkFramework.calvebexRealConfigChanged(a);
        final int[][] b = appBuckets();
        if ((filterDiff(target, diff, seen, probe, b, true) & ~declared) != 0) return false;
        if (target <= Build.VERSION_CODES.R) return diff != 0 && (diff & ~declared) == 0;
        int f = filterDiff(target, diff, seen, probe, b, false);
        if (target <= Build.VERSION_CODES.S_V2) return f != 0 && (f & ~declared) == 0;
        int eff = f != 0 ? f : diff;
        if (target >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        return diff != 0 && (eff & ~declared) == 0;
    }

    /**
     * Threshold lists from the installed resource index: indexes 0 to 2 for width, height and
     * smallest width in dp, 3 for layout sizes, and 4 whose first value marks layout-size buckets.
     * The fallback has empty lists and a zero marker, so enumBucketed stays false.
     */
    private static int[][] appBuckets() {
        Object installed = android.app.MacApkFramework.calvebexGetResourceIndex();
        if (installed instanceof ResourceIndex index) {
            try { return index.calvebexAppSizeBuckets(); }
            catch (Throwable ignored) {}
        }
        return new int[][]{ {}, {}, {}, {}, {0} };
    }

    // Drops size bits whose change crosses none of the app's resource thresholds.
    static int filterDiff(int target, int diff, Configuration seen, Configuration fwd,
                           int[][] b, boolean undeclaredProbe) {
        // Up to R only the undeclared-change check filters; the callback decision there uses the
        // raw diff.
        if (target <= Build.VERSION_CODES.R && !undeclaredProbe) return diff;
        if ((diff & ActivityInfo.CONFIG_SCREEN_SIZE) != 0) {
            int seenDp = seen.screenWidthDp;
            int fwdDp = fwd.screenWidthDp;
            boolean crossed = ResourceIndex.calvebexDpCrosses(b[0], seenDp, fwdDp)
                    || ResourceIndex.calvebexDpCrosses(b[1], seen.screenHeightDp, fwd.screenHeightDp);
            if (!crossed) diff &= ~ActivityInfo.CONFIG_SCREEN_SIZE;
        }
        if ((diff & ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE) != 0
                && !ResourceIndex.calvebexDpCrosses(b[2], seen.smallestScreenWidthDp,
                                                   fwd.smallestScreenWidthDp)) {
            diff &= ~ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE;
        }
        // Layout bits are filtered only from TIRAMISU and only when the masked non-size layout
        // bits are equal, so a change outside the size field keeps the bit.
        if (target >= Build.VERSION_CODES.TIRAMISU
                && (diff & ActivityInfo.CONFIG_SCREEN_LAYOUT) != 0
                && nonSizeLayoutFieldsUnchanged(seen.screenLayout, fwd.screenLayout)) {
            boolean enumBucketed = b[4].length > 0 && b[4][0] != 0;
            boolean layoutCrossed = crossesScreenLayoutSizeThreshold(b[3], seen, fwd)
                    || (enumBucketed && (seen.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                            != (fwd.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK));
            if (!layoutCrossed) diff &= ~ActivityInfo.CONFIG_SCREEN_LAYOUT;
        }
        return diff;
    }

    private static boolean nonSizeLayoutFieldsUnchanged(int a, int b) {
        final int mask = 0x100003c0;
        return (a & mask) == (b & mask);
    }

    /**
     * A shrink below the seen size always counts as a crossing; a growth counts only when it moves
     * past one of the listed sizes.
     */
    private static boolean crossesScreenLayoutSizeThreshold(int[] bkt, Configuration seen,
                                                            Configuration fwd) {
        int sizeSeen = seen.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int sizeReal = fwd.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (sizeSeen == sizeReal) return false;
        if (!fwd.isLayoutSizeAtLeast(sizeSeen)) return true;
        if (bkt != null) {
            for (int t : bkt) {
                if (seen.isLayoutSizeAtLeast(t) != fwd.isLayoutSizeAtLeast(t)) return true;
            }
        }
        return false;
    }

    /**
     * App bounds are not compared here, so a change only in the clamped app area does not count as
     * a bounds change.
     */
    private static boolean boundsDiffer(Configuration a, Configuration b) {
        return !java.util.Objects.equals(a.windowConfiguration.getBounds(), b.windowConfiguration.getBounds())
                || !java.util.Objects.equals(a.windowConfiguration.getMaxBounds(), b.windowConfiguration.getMaxBounds());
    }

    /**
     * Any value other than landscape, including undefined, is logged as portrait.
     */
    private static String orientName(int orientation) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port";
    }
}
