package com.calvebex.loader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Render-based system bars: paints a status bar row (time centered, battery at the right edge)
 * and a three-button navigation bar row (back/home/recents), and reports the matching insets.
 *
 * <p>Sizes are 24dp (status bar) and 48dp (navigation bar), converted by density at runtime.
 * Battery is read (cached) via {@code pmset}.
 */
public final class StatusBarDriver {

    private static final String ENV_CALVEBEX_STATUSBAR_BLEND = System.getenv("CALVEBEX_STATUSBAR_BLEND");
    private static final String ENV_CALVEBEX_TRACE_BARCOLOR = System.getenv("CALVEBEX_TRACE_BARCOLOR");
    private static final String TAG = "Mac.apk.StatusBar";

    private StatusBarDriver() {}

    /** Device density read once at class load; used for the phone-class display check. */
    private static final float CALVEBEX_DISPLAY_DENSITY = (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
    /** System bars are opt-in via {@code CALVEBEX_SYSTEM_BARS=1}; cached on first read. */
    private static volatile Boolean sSystemBarsEnabled;
    /** Side nav bar toggle; {@code CALVEBEX_NAV_BAR_SIDE=0} pins the bar to the bottom. Cached on first read. */
    private static volatile Boolean sNavSideEnabled;
    /** App-window box toggle; {@code CALVEBEX_WINDOW_BOX=0} disables it. Cached on first read. */
    private static volatile Boolean sWindowBoxEnabled;
    /** App-window mode; on unless {@code CALVEBEX_PHONE_APP_WINDOW=0}. */
    private static final boolean sPhoneAppWindow =
            !"0".equals(System.getenv("CALVEBEX_PHONE_APP_WINDOW"));
    /** Navigation bar positions. */
    public static final int NAV_BAR_INVALID = -1;
    public static final int NAV_BAR_LEFT = 1;
    public static final int NAV_BAR_RIGHT = 2;
    public static final int NAV_BAR_BOTTOM = 4;
    /** Absolute system-bar sizes in dips (converted by density at runtime). */
    private static final int STATUS_BAR_HEIGHT_DP = 24;
    private static final int NAVIGATION_BAR_HEIGHT_DP = 48;

    /** True when system bars are enabled ({@code CALVEBEX_SYSTEM_BARS=1}). */
    public static boolean systemBarsEnabled() {
        Boolean b = sSystemBarsEnabled;
        if (b == null) {
            // Only the exact string "1" turns bars on. The cache may be filled twice under a race,
            // but both threads store the same value.
            b = "1".equals(System.getenv("CALVEBEX_SYSTEM_BARS"));
            sSystemBarsEnabled = b;
        }

        return b;
    }
    /** Status bar height; 0 when bars are off, the window is fullscreen or the status bar is hidden. */
    public static int heightPx(View view) {
        if (!systemBarsEnabled()) return 0;
        if (android.app.MacApkFramework.calvebexFullscreen()) return 0;
        return android.app.MacApkFramework.calvebexBarHidden(WindowInsets.Type.statusBars()) ? 0 : heightPxRaw(view);
    }
    /** Status bar height ignoring fullscreen and hidden-bar state. */
    public static int heightPxRaw(View view) {
        // Unlike heightPx, this still returns a height with bars off when
        // CALVEBEX_PHONE_APP_WINDOW=0.
        if (!systemBarsEnabled() && sPhoneAppWindow) return 0;
        float density = (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
        try {
            if (view != null && view.getResources() != null
                    && view.getResources().getDisplayMetrics() != null
                    && view.getResources().getDisplayMetrics().density > 0f)
                density = view.getResources().getDisplayMetrics().density;
        } catch (Throwable ignored) {}
        // For example, 24dp at density 2.625 gives 63 px.
        return Math.round(STATUS_BAR_HEIGHT_DP * density);
    }

    /** Navigation bar thickness; 0 when bars are off or the navigation bar is hidden. */
    public static int navBarInsetPx(View view) {
        if (!systemBarsEnabled()) return 0;
        float density = (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
        try {
            if (view != null && view.getResources() != null
                    && view.getResources().getDisplayMetrics() != null
                    && view.getResources().getDisplayMetrics().density > 0f)
                density = view.getResources().getDisplayMetrics().density;
        } catch (Throwable ignored) {}
        if (android.app.MacApkFramework.calvebexBarHidden(WindowInsets.Type.navigationBars())) return 0;
        return Math.round(NAVIGATION_BAR_HEIGHT_DP * density);
    }

    /** The view's density, or the device density when the view has none. */
    private static float calvebexDensity(View view) {
        try {
            if (view != null && view.getResources() != null
                    && view.getResources().getDisplayMetrics() != null
                    && view.getResources().getDisplayMetrics().density > 0f) {
                return view.getResources().getDisplayMetrics().density;
            }
        } catch (Throwable ignored) {}
        return (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
    }

    /**
     * These flag and appearance bits have the same values as the platform's window-layout flags
     * and bar-appearance constants.
     */
    private static final int FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS = 0x80000000;
    private static final int FLAG_TRANSLUCENT_STATUS           = 0x04000000;
    private static final int FLAG_TRANSLUCENT_NAVIGATION       = 0x08000000;
    private static final int CALVEBEX_SCRIM_LIGHT                = 0xE6FFFFFF;
    private static final int CALVEBEX_SEMI_TRANSPARENT_BAR       = 0x66000000;
    private static final int CALVEBEX_APPEARANCE_LIGHT_STATUS_BARS     = 1 << 3;
    private static final int CALVEBEX_APPEARANCE_LIGHT_NAVIGATION_BARS = 1 << 4;
    /** Marker for "no color declared". */
    private static final int CALVEBEX_UNSET_COLOR = 0x00000001;

    /** True on non-square phone-class displays (shortest side under 600dp). */
    public static boolean navBarCanMove() {
        try {
            int realWidth = DisplayConfig.realWidthPx();
            int realHeight = DisplayConfig.realHeightPx();
            if (realWidth > 0 && realHeight > 0
                    && realWidth != realHeight) {
                // This uses the density read at class load, not a view's density. For example,
                // 1080x2400 px at 2.625 gives 1080 / 2.625 ≈ 411dp, which is under 600, so the bar
                // can move. Square displays and unknown sizes count as not phone-class.
                int real = Math.round(Math.min(realWidth, realHeight) / CALVEBEX_DISPLAY_DENSITY);
                return real < 600;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Whether the nav bar may move to the side; {@code CALVEBEX_NAV_BAR_SIDE=0} pins it to the bottom. */
    public static boolean calvebexNavSideEnabled() {
        Boolean b = sNavSideEnabled;
        if (b == null) {
            b = true;
            try {
                String s = System.getenv("CALVEBEX_NAV_BAR_SIDE");
                // Only "0" or "false" (any case) turns side placement off. Unset or any other
                // value keeps it on.
                if (s != null && (s.equals("0") || s.equalsIgnoreCase("false"))) {
                    b = false;
                    NativeLog.i("Mac.apk.StatusBar", "CALVEBEX_NAV_BAR_SIDE=0 -- navigation bar pinned to the BOTTOM in every orientation (pre-v1.0.997 geometry; AOSP moves it to the right edge in landscape on a phone-class display)");
                }
            } catch (Throwable ignored) {}
            sNavSideEnabled = b;
        }
        return b;
    }

    /** Nav bar edge: right in landscape on a phone-class display when side placement is enabled, else bottom. */
    public static int navBarPosition(View view) {
        if (!calvebexNavSideEnabled()) return NAV_BAR_BOTTOM;
        try {
            if (!navBarCanMove()) return NAV_BAR_BOTTOM;
            int realWidth = DisplayConfig.realWidthPx();
            int realHeight = DisplayConfig.realHeightPx();
            // Width greater than height means landscape, which puts the bar on the right edge.
            // Portrait and any failure keep it at the bottom.
            if (realWidth <= realHeight) return NAV_BAR_BOTTOM;
            return NAV_BAR_RIGHT;
        } catch (Throwable t) {
            return NAV_BAR_BOTTOM;
        }
    }

    public static int navBarInsetBottomPx(View view) {
        return navBarPosition(view) == NAV_BAR_BOTTOM ? navBarInsetPx(view) : 0;
    }

    public static int navBarInsetRightPx(View view) {
        return navBarPosition(view) == NAV_BAR_RIGHT ? navBarInsetPx(view) : 0;
    }

    public static int navBarInsetLeftPx(View view) {
        return navBarPosition(view) == NAV_BAR_LEFT ? navBarInsetPx(view) : 0;
    }

    /** Content insets; nav-bar insets apply only when the decor fits system windows. */
    public static int contentInsetTopPx(View view) {
        return heightPx(view);
    }

    public static int contentInsetBottomPx(View view) {
        return android.app.MacApkFramework.calvebexDecorFitsSystemWindows() ? navBarInsetBottomPx(view) : 0;
    }

    public static int contentInsetRightPx(View view) {
        return android.app.MacApkFramework.calvebexDecorFitsSystemWindows() ? navBarInsetRightPx(view) : 0;
    }

    public static int contentInsetLeftPx(View view) {
        return android.app.MacApkFramework.calvebexDecorFitsSystemWindows() ? navBarInsetLeftPx(view) : 0;
    }

    /** App-window box around app content; {@code CALVEBEX_WINDOW_BOX=0} disables it. */
    public static boolean calvebexWindowBoxEnabled() {
        Boolean b = sWindowBoxEnabled;
        if (b == null) {
            b = true;
            try {
                String s = System.getenv("CALVEBEX_WINDOW_BOX");
                // Only "0" or "false" (any case) turns the box off. Unset or any other value keeps
                // it on.
                if (s != null && (s.equals("0") || s.equalsIgnoreCase("false"))) {
                    b = false;
                    NativeLog.i("Mac.apk.StatusBar", "CALVEBEX_WINDOW_BOX=0 -- app-window box DISABLED; GL surfaces get the full display drawable and the nav strip composites over them (pre-v1.0.996)");
                }
            } catch (Throwable ignored) {}
            sWindowBoxEnabled = b;
        }
        return b;
    }

    public static int windowBoxInsetTopPx(View view) {
        return calvebexWindowBoxEnabled() ? contentInsetTopPx(view) : 0;
    }

    public static int windowBoxInsetBottomPx(View view) {
        return calvebexWindowBoxEnabled() ? contentInsetBottomPx(view) : 0;
    }

    public static int windowBoxInsetLeftPx(View view) {
        return calvebexWindowBoxEnabled() ? contentInsetLeftPx(view) : 0;
    }

    public static int windowBoxInsetRightPx(View view) {
        return calvebexWindowBoxEnabled() ? contentInsetRightPx(view) : 0;
    }

    /** Window-box insets packed as top|bottom|left|right, 16 bits each; out-of-range values become 0. */
    public static long calvebexContentInsetsPacked4() {
        int top = 0;
        int bottom = 0;
        int left = 0;
        int right = 0;
        // A null view means the device density is used. Each field is computed on its own, so one
        // failure zeroes only that field.
        try { top = windowBoxInsetTopPx(null); } catch (Throwable ignored) {}
        try { bottom = windowBoxInsetBottomPx(null); } catch (Throwable ignored) {}
        try { left = windowBoxInsetLeftPx(null); } catch (Throwable ignored) {}
        try { right = windowBoxInsetRightPx(null); } catch (Throwable ignored) {}
        // Values outside 0..0xFFFF are dropped so a field cannot spill into its neighbour's 16
        // bits.
        if (top < 0 || top > 0xFFFF) top = 0;
        if (bottom < 0 || bottom > 0xFFFF) bottom = 0;
        if (left < 0 || left > 0xFFFF) left = 0;
        if (right < 0 || right > 0xFFFF) right = 0;
        // For example, top = 63 and bottom = 126 with no sides packs to (63 << 48) | (126 << 32).
        return ((long) top << 48) | ((long) bottom << 32) | ((long) left << 16) | right;
    }

    /** Height left for content inside the window box; the full height if nothing would remain. */
    public static int contentBoxHeightPx(View view, int fullHeight) {
        // A non-positive size is returned unchanged.
        if (fullHeight <= 0) return fullHeight;
        int top = windowBoxInsetTopPx(view);
        int bottom = windowBoxInsetBottomPx(view);
        if (top < 0) top = 0;
        if (bottom < 0) bottom = 0;
        int inner = fullHeight - top - bottom;
        // For example, 2400 - 63 - 126 = 2211. If the insets would use up the whole height, the
        // full height is kept instead of returning zero or a negative value.
        return inner > 0 ? inner : fullHeight;
    }

    /** Width left for content inside the window box; the full width if nothing would remain. */
    public static int contentBoxWidthPx(View view, int fullWidth) {
        if (fullWidth <= 0) return fullWidth;
        int left = windowBoxInsetLeftPx(view);
        int right = windowBoxInsetRightPx(view);
        if (left < 0) left = 0;
        if (right < 0) right = 0;
        int inner = fullWidth - left - right;
        // The same rule applies to width: if nothing would remain, the full width is returned.
        return inner > 0 ? inner : fullWidth;
    }

    /** Edge back-gesture band width (20dp) in pixels. */
    public static int edgeBackInsetPx(View view) {
        float d = (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
        try {
            if (view != null && view.getResources() != null
                    && view.getResources().getDisplayMetrics() != null
                    && view.getResources().getDisplayMetrics().density > 0f)
                d = view.getResources().getDisplayMetrics().density;
        } catch (Throwable ignored) {}
        // For example, 20 * 2.625 = 52.5, which rounds to 53 px.
        return Math.round(20 * d);
    }

    /** Resolve declared nav bar colors through the activity's navigation bar table unless {@code CALVEBEX_WINDOW_BAR_COLORS=0}. */
    private static final boolean CALVEBEX_WINDOW_BAR_COLORS =
            !"0".equals(System.getenv("CALVEBEX_WINDOW_BAR_COLORS"));

    /** Bar color from window flags, the declared color and contrast enforcement. */
    static int calvebexCalculateBarColor(int flags, int translucentFlag,
                                      int defaultScrim, int color, int appearance,
                                      int lightAppearanceFlag, boolean isTransparency) {
        // The checks run in priority order. A translucent flag wins over everything. Without the
        // draws-backgrounds flag the bar is opaque black. A fully transparent declared color under
        // contrast enforcement becomes a scrim, light when the light-appearance bit is set.
        // Otherwise the declared color is used as is.
        if ((flags & translucentFlag) != 0) {
            return defaultScrim;
        } else if ((flags & FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) == 0) {
            return 0xFF000000;
        } else if (isTransparency && color >>> 24 == 0) {
            return ((appearance & lightAppearanceFlag) != 0 ? 1 : 0) != 0
                    ? CALVEBEX_SCRIM_LIGHT
                    : defaultScrim;
        } else {
            return color;
        }
    }

    private static int calvebexThemeAttrColor(View view, String attrName, int fallback) {
        try {
            Context ctx = view != null ? view.getContext() : null;
            Resources.Theme theme = ctx != null ? ctx.getTheme() : null;
            if (theme != null) {
                int v = android.app.MacApkFramework.resolveAttrColor(theme, attrName, fallback);
                // A theme result equal to the fallback counts as unresolved and goes on to the
                // global theme lookup.
                if (v != fallback) return v;
            }
        } catch (Throwable t) {
            // fall through to the global theme lookup
        }
        try {
            return android.app.MacApkFramework.calvebexThemeColor(attrName, fallback);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** Boolean theme attribute ("true", case-insensitive), or the fallback when unresolved. */
    private static boolean calvebexThemeAttrBool(View view, String attrName, boolean fallback) {
        try {
            Context ctx = view != null ? view.getContext() : null;
            Resources.Theme theme = ctx != null ? ctx.getTheme() : null;
            if (theme == null) return fallback;
            String raw = android.app.MacApkFramework.resolveAttrRaw(theme, attrName);
            if (raw == null || raw.isEmpty()) return fallback;
            return "true".equalsIgnoreCase(raw.trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** First opaque window/color background from the theme, else white. */
    private static int calvebexDecorBg(View view) {
        for (String attr : new String[]{"windowBackground", "colorBackground"}) {
            int bg = calvebexThemeAttrColor(view, attr, CALVEBEX_UNSET_COLOR);
            // Only fully opaque colors qualify, because this color is the destination in
            // calvebexOver, which assumes an opaque dst.
            if (bg != CALVEBEX_UNSET_COLOR && (bg >>> 24) == 0xFF) return bg;
        }
        return 0xFFFFFFFF;
    }

    /** Composites src over an opaque dst; the result is opaque. */
    private static int calvebexOver(int src, int dst) {
        // Straight alpha blend per channel. For example, 0x66000000 over white gives a = 102, f =
        // 0.4, channel = round(255 * 0.6) = 153, so the result is 0xFF999999.
        int a = src >>> 24;
        if (a == 0xFF) return src;
        if (a == 0) return 0xFF000000 | (dst & 0xFFFFFF);
        float f = a / 255f, g = 1f - f;
        int r = Math.round(((src >> 16) & 0xFF) * f + ((dst >> 16) & 0xFF) * g);
        int gr = Math.round(((src >> 8) & 0xFF) * f + ((dst >> 8) & 0xFF) * g);
        int b = Math.round((src & 0xFF) * f + (dst & 0xFF) * g);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /** Opaque color of the status (true) or navigation (false) bar, including any active dim layer. */
    static int calvebexSystemBarColor(View view, boolean isStatusBar) {
        int flags = 0;
        if (calvebexThemeAttrBool(view, "windowDrawsSystemBarBackgrounds", false))
            flags |= FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        int translucentFlag = isStatusBar ? FLAG_TRANSLUCENT_STATUS : FLAG_TRANSLUCENT_NAVIGATION;
        String key = isStatusBar ? "windowTranslucentStatus" : "windowTranslucentNavigation";
        if (calvebexThemeAttrBool(view, key, false)) flags |= translucentFlag;
        int appearanceFlag = isStatusBar ? CALVEBEX_APPEARANCE_LIGHT_STATUS_BARS
                : CALVEBEX_APPEARANCE_LIGHT_NAVIGATION_BARS;
        int forced = android.app.MacApkFramework.calvebexBarAppearance(appearanceFlag);
        // A set appearance wins; otherwise the theme decides, dark by default.
        final boolean isLight = forced >= 0 ? forced == 1
                : calvebexThemeAttrBool(view, isStatusBar ? "windowLightStatusBar" : "windowLightNavigationBar", false);
        int lightness = isLight ? appearanceFlag : 0;
        int color = isStatusBar ? android.app.MacApkFramework.calvebexForcedStatusBarColor()
                : android.app.MacApkFramework.calvebexForcedNavigationBarColor();
        // No forced color: use the theme attribute; a declared nav color goes through the activity's table.
        if (color == CALVEBEX_UNSET_COLOR) {
            color = calvebexThemeAttrColor(view, isStatusBar ? "statusBarColor" : "navigationBarColor", CALVEBEX_UNSET_COLOR);
            // Only the navigation bar color, and only one the theme declares, is resolved through
            // the activity table. A forced color skips it.
            if (!isStatusBar && color != CALVEBEX_UNSET_COLOR && CALVEBEX_WINDOW_BAR_COLORS && view != null) {
                int[] nb = android.app.MacApkFramework.calvebexNavigationBarTable(view.getContext());
                color = android.app.MacApkFramework.calvebexResolveNavigationBarColor(color, nb[0] != 0, nb[1], nb[2],
                        nb[3] != 0, false);
            }
        }
        // With no color from any source the bar falls back to opaque black.
        if (color == CALVEBEX_UNSET_COLOR) color = 0xFF000000;
        boolean isTransparency = calvebexThemeAttrBool(view,
                isStatusBar ? "enforceStatusBarContrast" : "enforceNavigationBarContrast", false);
        int bar = calvebexCalculateBarColor(flags, translucentFlag, CALVEBEX_SEMI_TRANSPARENT_BAR,
                color, lightness, appearanceFlag, isTransparency);
        // Opt-in trace of the color decision.
        if (ENV_CALVEBEX_TRACE_BARCOLOR != null)
            Log.i("Mac.apk.BarColor", (isStatusBar ? "status" : "nav")
                    + " flags=0x" + Integer.toHexString(flags)
                    + " declared=0x" + Integer.toHexString(color)
                    + " scrimT=" + isTransparency
                    + " -> 0x" + Integer.toHexString(bar)
                    + " decorBg=0x" + Integer.toHexString(calvebexDecorBg(view))
                    + " dim=0x" + Integer.toHexString(calvebexActiveDim()));
        // The order matters. A translucent bar is first flattened onto the decor background, then
        // any dim layer goes over that opaque result, so the returned color is always opaque.
        if ((bar >>> 24) != 0xFF) bar = calvebexOver(bar, calvebexDecorBg(view));
        int dim = calvebexActiveDim();
        if (dim != 0) bar = calvebexOver(dim, bar);
        return bar;
    }

    private static int calvebexActiveDim() {
        try {
            List<WindowOverlayStack.Layer> l = WindowOverlayStack.snapshot();
            int ti = WindowOverlayStack.topmostDimIndex(l);
            return ti >= 0 ? WindowOverlayStack.dimColorFor(l.get(ti)) : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** Paints the three-button navigation bar strip at the bottom or right edge. */
    public static void paintSystemNavStrip(Canvas canvas, View view, int w, int h) {
        if (canvas == null || w <= 0) return;
        // Edge-to-edge windows get no strip.
        if (!android.app.MacApkFramework.calvebexDecorFitsSystemWindows()) return;
        final int inset = navBarInsetPx(view);
        if (inset <= 0) return;
        int position = navBarPosition(view);
        // The strip is painted only if it leaves some surface beside it along its own axis.
        if ((position == NAV_BAR_BOTTOM && h <= inset)
                || (position != NAV_BAR_BOTTOM && w <= inset)) return;
        final float density = calvebexDensity(view);
        try {
            int barColor = calvebexSystemBarColor(view, false);

            Paint bar = new Paint();
            bar.setAntiAlias(false);
            bar.setColor(barColor);
            if (position == NAV_BAR_BOTTOM) {
                canvas.drawRect(0, h - inset, w, h, bar);
            } else {
                canvas.drawRect(w - inset, 0, w, h, bar);
            }

            // White icons over dark bars, near-black over light ones; perceived luminance decides.
            double lum = (0.2126 * ((barColor >> 16) & 0xFF) + 0.7152 * ((barColor >> 8) & 0xFF) + 0.0722 * (barColor & 0xFF)) / 255.0;
            int iconColor = lum < 0.5 ? 0xFFFFFFFF : 0xFF1F1F1F;

            Paint icon = new Paint();
            icon.setAntiAlias(true);
            icon.setStyle(Paint.Style.FILL);
            icon.setColor(iconColor);

            float tri = 14f * density, triH = 16f * density, dot = 15f * density, sq = 15f * density, r = 2f * density;

            if (position == NAV_BAR_BOTTOM) {
                float iconY1 = h - inset + inset / 2f;
                // Back triangle (points left)
                float triCx = w * 0.25f;
                android.graphics.Path backPath = new android.graphics.Path();
                backPath.moveTo(triCx - tri / 2f, iconY1);
                backPath.lineTo(triCx + tri / 2f, iconY1 - triH / 2f);
                backPath.lineTo(triCx + tri / 2f, iconY1 + triH / 2f);
                backPath.close();
                canvas.drawPath(backPath, icon);

                // Home dot
                float dotCx = w * 0.5f;
                canvas.drawCircle(dotCx, iconY1, dot / 2f, icon);

                // Recents square
                float sqCx = w * 0.75f;
                canvas.drawRoundRect(sqCx - sq / 2f, iconY1 - sq / 2f, sqCx + sq / 2f, iconY1 + sq / 2f, r, r, icon);
            } else {
                // On the side bar, recents is at the top and back at the bottom. This matches the
                // slot order in navButtonHitRect.
                float iconX = w - inset / 2f;
                // Recents square (top)
                float backCy = h * 0.25f;
                canvas.drawRoundRect(iconX - sq / 2f, backCy - sq / 2f, iconX + sq / 2f, backCy + sq / 2f, r, r, icon);

                // Home dot
                float dotCy = h * 0.5f;
                canvas.drawCircle(iconX, dotCy, dot / 2f, icon);

                // Back triangle (bottom, points left)
                float triCy = h * 0.75f;
                android.graphics.Path recentsPath = new android.graphics.Path();
                recentsPath.moveTo(iconX - tri / 2f, triCy);
                recentsPath.lineTo(iconX + tri / 2f, triCy - triH / 2f);
                recentsPath.lineTo(iconX + tri / 2f, triCy + triH / 2f);
                recentsPath.close();
                canvas.drawPath(recentsPath, icon);
            }
        } catch (Throwable ignored) {
            // Skip the chrome paint, don't kill the frame.
        }
    }

    /** Hit rect {left, top, right, bottom} of nav button 0 (back), 1 (home) or 2 (recents), or null. */

    public static int[] navButtonHitRect(View view, int surfaceW, int surfaceH, int index) {
        if (surfaceW <= 0 || index < 0 || index > 2) return null;
        if (!android.app.MacApkFramework.calvebexDecorFitsSystemWindows()) return null;
        int inset = navBarInsetPx(view);
        if (inset <= 0) return null;
        if (navBarPosition(view) == NAV_BAR_BOTTOM) {
            if (surfaceH <= inset) return null;
            int slot = surfaceW / 3;
            // The last slot runs to the edge and takes any remainder. For example, with width 1081
            // the slot is 360 and recents covers 720..1081.
            return new int[]{index * slot, surfaceH - inset, (index == 2) ? surfaceW : (index + 1) * slot, surfaceH};
        } else {
            // Side bar: back is the bottom slot.
            if (surfaceW <= inset || surfaceH <= 0) return null;
            int slot = surfaceH / 3;
            // Indices are reversed so that back (0) gets the bottom slot and recents (2) the top.
            // The bottom slot takes the remainder of the height.
            int row = (2 - index) * slot;
            int end = (2 - index == 2) ? surfaceH : row + slot;
            return new int[]{surfaceW - inset, row, surfaceW, end};
        }
    }

    // Hit rect of the back button.
    public static int[] backButtonHitRect(View view, int surfaceW, int surfaceH) {
        return navButtonHitRect(view, surfaceW, surfaceH, 0);
    }

    /** Status bar clock format. */
    private static final SimpleDateFormat sTimeFormat = new SimpleDateFormat("h:mm");
    /** How often we re-query battery (pmset). */
    private static final long BATTERY_CACHE_MS = 30_000L;
    private static volatile int sCachedBatteryPct = Integer.MIN_VALUE; // not read yet
    private static volatile long sCachedBatteryAtMs = 0L;
    private static volatile boolean sBatteryWarned = false;
    public static void paint(Canvas canvas, View view, int w, int h) {
        // An argb of 0 has zero alpha, so the theme's status bar color is always used.
        paint(canvas, view, w, h, 0);
    }

    /** Paints the status bar; {@code argb} is used as the bar color when {@code CALVEBEX_STATUSBAR_BLEND=1} and it is not fully transparent. */
    public static void paint(Canvas canvas, View view, int w, int h, int argb) {
        if (canvas == null || w <= 0 || h <= 0) return;
        // With the variable unset, blend is true but the next line still needs exactly "1" to use
        // argb. In practice only "1" enables it. The alpha of argb is then forced opaque.
        boolean blend = argb >>> 24 != 0 && !"0".equals(ENV_CALVEBEX_STATUSBAR_BLEND);
        int color = blend && "1".equals(ENV_CALVEBEX_STATUSBAR_BLEND)
                ? 0xFF000000 | (argb & 0xFFFFFF) : calvebexSystemBarColor(view, true);
        Paint bg = new Paint();
        bg.setStyle(Paint.Style.FILL);
        bg.setColor(color);
        canvas.drawRect(0, 0, w, h, bg);
        // Glyph color: dark on light bars, white on dark ones.
        double luma = (0.299 * ((color >> 16) & 0xFF) + 0.587 * ((color >> 8) & 0xFF) + 0.114 * (color & 0xFF)) / 255.0;
        int textColor = luma >= 0.5 ? 0xDD000000 : 0xFFFFFFFF;

        float density = (DisplayMetrics.DENSITY_DEVICE_STABLE / 160f);
        try {
            if (view != null && view.getResources() != null
                    && view.getResources().getDisplayMetrics() != null
                    && view.getResources().getDisplayMetrics().density > 0f)
                density = view.getResources().getDisplayMetrics().density;
        } catch (Throwable ignored) {}
        float textPx = 14f * density;
        final int padPx = Math.round(16f * density);

        final Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(textColor);
        p.setTextSize(textPx);
        try {
            p.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        } catch (Throwable ignored) {
            // default typeface, fine
        }
        final android.graphics.Paint.FontMetrics fm = p.getFontMetrics();
        // The baseline centers the text's ascent-plus-descent box vertically. For example, with h
        // = 63, ascent = -35 and descent = 9, the baseline is (63 - 44) / 2 + 35 = 44.5.
        final float baseline = (h - (-fm.ascent + fm.descent)) / 2f - fm.ascent;

        // Time, centered.

        String time;

        try {
            // "h:mm" is a 12-hour clock with no leading hour zero, for example "9:05".
            time = sTimeFormat.format(new java.util.Date());
        } catch (Throwable t) {
            time = "";
        }
        if (!time.isEmpty()) {
            try {
                float tw = p.measureText(time);
                canvas.drawText(time, (w - tw) / 2f, baseline, p);
            } catch (Throwable ignored) {}
        }

        int pct = getBatteryPct();
        String pctText = pct < 0 ? "--" : (pct + "%");
        float pctWidth;

        try {
            pctWidth = p.measureText(pctText);
        } catch (Throwable t) {
            // If measuring fails, this estimates the width as 0.55 of the text size per character.
            pctWidth = pctText.length() * textPx * 0.55f;
        }
        // BATTERY ICON: stroked rounded outline + solid fill nub + inner level fill. Body 22x11dp, small
        // terminal nub on the right, level fill proportional to pct.
        int bodyW = Math.round(22 * density);
        int bodyH = Math.round(11 * density);
        int nubW   = Math.round(2 * density);
        int nubH   = Math.round(5 * density);
        int rightX = w - padPx;
        int leftX  = rightX - bodyW;
        int topY   = (h - bodyH) / 2;
        int bottomY = topY + bodyH;
        Paint stroke = new Paint();
        stroke.setAntiAlias(true);
        stroke.setStyle(Paint.Style.STROKE);
        // The outline stays at least 1 px wide on low-density displays.
        stroke.setStrokeWidth(Math.max(1f, density));
        stroke.setColor(textColor);
        try {
            android.graphics.RectF body = new android.graphics.RectF(leftX, topY, rightX, bottomY);
            canvas.drawRoundRect(body, 2 * density, 2 * density, stroke);
            // Solid nub at the right.
            stroke.setStyle(Paint.Style.FILL);
            // The nub sits to the right of the body, inside the 16dp right padding.
            int nubLeft = rightX, nubRight = rightX + nubW;
            int nubTop  = (h - nubH) / 2, nubBot = nubTop + nubH;
            canvas.drawRect(nubLeft, nubTop, nubRight, nubBot, stroke);
            // Inner level fill inside the body outline.
            if (pct >= 0) {
                int pad = Math.max(1, Math.round(1.5f * density));
                int fillLeft   = leftX + pad;
                int fillTop    = topY + pad;
                int fillBottom = bottomY - pad;
                // For example, at density 2 the body is 44 px and pad = 3, so fillMax = 38. At 50%
                // the fill is 19 px wide.
                int fillMax    = rightX - pad - fillLeft;
                if (fillMax > 0) {
                    int fillWidth  = Math.round(fillMax * (pct / 100f));
                    Paint fillPaint = new Paint();
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setAntiAlias(true);
                    fillPaint.setColor(textColor);
                    canvas.drawRect(fillLeft, fillTop, fillLeft + fillWidth, fillBottom, fillPaint);
                }
            }
        } catch (Throwable ignored) {}
        // The percent text is right-aligned 6dp to the left of the battery body.
        float pctRight = leftX - Math.round(6 * density);
        float pctX;

        pctX = pctRight - pctWidth;
        try {
            canvas.drawText(pctText, pctX, baseline, p);
        } catch (Throwable ignored) {}
    }

    /** Cached battery percent via {@code pmset -g batt}, or -1 when it cannot be determined. */
    private static int getBatteryPct() {
        final long now = System.currentTimeMillis();
        // A failed or empty query is cached too, because the timestamp is stored before pmset
        // runs. A missing tool therefore costs one process launch per 30 seconds, not one per
        // frame. Integer.MIN_VALUE means "never read", which keeps it apart from the -1 failure
        // result.
        if (sCachedBatteryPct != Integer.MIN_VALUE && (now - sCachedBatteryAtMs) < BATTERY_CACHE_MS) {
            return sCachedBatteryPct;
        }
        sCachedBatteryAtMs = now;
        int pct = -1;
        Process p = null;
        try {
            p = new ProcessBuilder("pmset", "-g", "batt").start();
            // First "NN%" in the output is the charge level.
            final java.util.regex.Pattern battery = java.util.regex.Pattern.compile("\\b(\\d{1,3})\\s*%");
            try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    final java.util.regex.Matcher m = battery.matcher(line);
                    if (m.find()) {
                        try {
                            int v = Integer.parseInt(m.group(1));
                            if (v >= 0 && v <= 100) { pct = v; break; }
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
            try { p.waitFor(); } catch (InterruptedException ignored) {}
        } catch (Throwable t) {
            // Only the first failure is logged; later failures still show "--".
            if (!sBatteryWarned) {
                sBatteryWarned = true;
                NativeLog.w(TAG, "pmset failed (battery shown as --): " + t);
            }
        } finally {
            // The reader may stop at the first match with output still pending, so the process is
            // destroyed whatever happened.
            if (p != null) try { p.destroy(); } catch (Throwable ignored) {}
        }
        sCachedBatteryPct = pct;
        return pct;
    }
}
