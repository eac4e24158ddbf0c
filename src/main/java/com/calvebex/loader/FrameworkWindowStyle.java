package com.calvebex.loader;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Table of framework theme/style ids and names with their window-presentation flags, plus a resolver
 * that derives the flags of an app theme by walking its parent chain through the app's own
 * {@link ResourceIndex}.
 *
 * <p>A framework parent reached during the walk is looked up in this table by id or name, since the
 * app's resources do not contain the framework styles.
 */
public final class FrameworkWindowStyle {

    /** The window is translucent. */
    public static final int TRANSLUCENT = 0x1;

    /** The window floats (dialog-like, no fullscreen window box). */
    public static final int FLOATING = 0x2;

    /** The wallpaper is shown behind the window. */
    public static final int SHOW_WALLPAPER = 0x4;

    /** No visible window. */
    public static final int NO_DISPLAY = 0x8;

    /**
     * Bitmask of all four attributes; walk stops once every one of them has been decided.
     */
    private static final int ALL_FLAGS = TRANSLUCENT | FLOATING | SHOW_WALLPAPER | NO_DISPLAY;

    // Bit values used by the id table and the attribute walk.
    private static final int TRANSLUCENT_VALUE = 0x1;
    /**
     * These must stay equal to the public constants of the same name, because walk builds results
     * from them and callers test those results against TRANSLUCENT, FLOATING, SHOW_WALLPAPER and
     * NO_DISPLAY.
     */
    private static final int FLOATING_VALUE = 0x2;
    private static final int SHOW_WALLPAPER_VALUE = 0x4;
    private static final int NO_DISPLAY_VALUE = 0x8;

    private FrameworkWindowStyle() {
    }

    /**
     * Static initializers run in textual order, so both maps must be declared before the static
     * block that fills them, or row would hit null maps.
     */
    private static final Map<Integer, Integer> BY_ID = new HashMap<Integer, Integer>();
    private static final Map<String, Integer> BY_NAME = new HashMap<String, Integer>();

    /**
     * Both maps get the same flags. A repeated id or name replaces the earlier entry.
     */
    private static void row(int id, String name, int flags) {
        BY_ID.put(Integer.valueOf(id), Integer.valueOf(flags));
        BY_NAME.put(name, Integer.valueOf(flags));
    }

    static {
        // Names are stored without any framework prefix, matching what stripFrameworkPrefix
        // returns. A framework style absent from this table yields 0, which occludesParent treats
        // as an opaque, occluding window.
        row(0x0103000b, "Theme.Dialog", FLOATING_VALUE);
        row(0x0103000f, "Theme.Translucent", TRANSLUCENT_VALUE);
        row(0x01030010, "Theme.Translucent.NoTitleBar", TRANSLUCENT_VALUE);
        row(0x01030011, "Theme.Translucent.NoTitleBar.Fullscreen", TRANSLUCENT_VALUE);
        row(0x01030054, "Theme.InputMethod", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x01030055, "Theme.NoDisplay", TRANSLUCENT_VALUE | NO_DISPLAY_VALUE);
        row(0x01030059, "Theme.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103005a, "Theme.Light.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103005e, "Theme.Wallpaper", SHOW_WALLPAPER_VALUE);
        row(0x0103005f, "Theme.Wallpaper.NoTitleBar", SHOW_WALLPAPER_VALUE);
        row(0x01030060, "Theme.Wallpaper.NoTitleBar.Fullscreen", SHOW_WALLPAPER_VALUE);
        row(0x01030061, "Theme.WallpaperSettings", TRANSLUCENT_VALUE);
        row(0x01030062, "Theme.Light.WallpaperSettings", TRANSLUCENT_VALUE);
        row(0x0103006f, "Theme.Holo.Dialog", FLOATING_VALUE);
        row(0x01030070, "Theme.Holo.Dialog.MinWidth", FLOATING_VALUE);
        row(0x01030071, "Theme.Holo.Dialog.NoActionBar", FLOATING_VALUE);
        row(0x01030072, "Theme.Holo.Dialog.NoActionBar.MinWidth", FLOATING_VALUE);
        row(0x01030073, "Theme.Holo.Light.Dialog", FLOATING_VALUE);
        row(0x01030074, "Theme.Holo.Light.Dialog.MinWidth", FLOATING_VALUE);
        row(0x01030075, "Theme.Holo.Light.Dialog.NoActionBar", FLOATING_VALUE);
        row(0x01030076, "Theme.Holo.Light.Dialog.NoActionBar.MinWidth", FLOATING_VALUE);
        row(0x01030077, "Theme.Holo.DialogWhenLarge", FLOATING_VALUE);
        row(0x01030078, "Theme.Holo.DialogWhenLarge.NoActionBar", FLOATING_VALUE);
        row(0x01030079, "Theme.Holo.Light.DialogWhenLarge", FLOATING_VALUE);
        row(0x0103007a, "Theme.Holo.Light.DialogWhenLarge.NoActionBar", FLOATING_VALUE);
        row(0x0103007b, "Theme.Holo.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103007c, "Theme.Holo.Light.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103007d, "Theme.Holo.Wallpaper", SHOW_WALLPAPER_VALUE);
        row(0x0103007e, "Theme.Holo.Wallpaper.NoTitleBar", SHOW_WALLPAPER_VALUE);
        row(0x0103007f, "Theme.Holo.InputMethod", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103012e, "Theme.DeviceDefault.Dialog", FLOATING_VALUE);
        row(0x0103012f, "Theme.DeviceDefault.Dialog.MinWidth", FLOATING_VALUE);
        row(0x01030130, "Theme.DeviceDefault.Dialog.NoActionBar", FLOATING_VALUE);
        row(0x01030131, "Theme.DeviceDefault.Dialog.NoActionBar.MinWidth", FLOATING_VALUE);
        row(0x01030132, "Theme.DeviceDefault.Light.Dialog", FLOATING_VALUE);
        row(0x01030133, "Theme.DeviceDefault.Light.Dialog.MinWidth", FLOATING_VALUE);
        row(0x01030134, "Theme.DeviceDefault.Light.Dialog.NoActionBar", FLOATING_VALUE);
        row(0x01030135, "Theme.DeviceDefault.Light.Dialog.NoActionBar.MinWidth", FLOATING_VALUE);
        row(0x01030136, "Theme.DeviceDefault.DialogWhenLarge", FLOATING_VALUE);
        row(0x01030137, "Theme.DeviceDefault.DialogWhenLarge.NoActionBar", FLOATING_VALUE);
        row(0x01030138, "Theme.DeviceDefault.Light.DialogWhenLarge", FLOATING_VALUE);
        row(0x01030139, "Theme.DeviceDefault.Light.DialogWhenLarge.NoActionBar", FLOATING_VALUE);
        row(0x0103013a, "Theme.DeviceDefault.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103013b, "Theme.DeviceDefault.Light.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x0103013c, "Theme.DeviceDefault.Wallpaper", SHOW_WALLPAPER_VALUE);
        row(0x0103013d, "Theme.DeviceDefault.Wallpaper.NoTitleBar", SHOW_WALLPAPER_VALUE);
        row(0x0103013e, "Theme.DeviceDefault.InputMethod", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x01030225, "Theme.Material.Dialog", FLOATING_VALUE);
        row(0x01030226, "Theme.Material.Dialog.Alert", FLOATING_VALUE);
        row(0x01030227, "Theme.Material.Dialog.MinWidth", FLOATING_VALUE);
        row(0x01030228, "Theme.Material.Dialog.NoActionBar", FLOATING_VALUE);
        row(0x01030229, "Theme.Material.Dialog.NoActionBar.MinWidth", FLOATING_VALUE);
        row(0x0103022b, "Theme.Material.DialogWhenLarge", FLOATING_VALUE);
        row(0x0103022c, "Theme.Material.DialogWhenLarge.NoActionBar", FLOATING_VALUE);
        row(0x0103022d, "Theme.Material.InputMethod", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x01030232, "Theme.Material.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x01030234, "Theme.Material.Voice", FLOATING_VALUE);
        row(0x01030235, "Theme.Material.Wallpaper", SHOW_WALLPAPER_VALUE);
        row(0x01030236, "Theme.Material.Wallpaper.NoTitleBar", SHOW_WALLPAPER_VALUE);
        row(0x01030239, "Theme.Material.Light.Dialog", FLOATING_VALUE);
        row(0x0103023a, "Theme.Material.Light.Dialog.Alert", FLOATING_VALUE);
        row(0x0103023b, "Theme.Material.Light.Dialog.MinWidth", FLOATING_VALUE);
        row(0x0103023c, "Theme.Material.Light.Dialog.NoActionBar", FLOATING_VALUE);
        row(0x0103023d, "Theme.Material.Light.Dialog.NoActionBar.MinWidth", FLOATING_VALUE);
        row(0x0103023f, "Theme.Material.Light.DialogWhenLarge", FLOATING_VALUE);
        row(0x01030240, "Theme.Material.Light.DialogWhenLarge.NoActionBar", FLOATING_VALUE);
        row(0x01030245, "Theme.Material.Light.Panel", TRANSLUCENT_VALUE | FLOATING_VALUE);
        row(0x01030246, "Theme.Material.Light.Voice", FLOATING_VALUE);
        row(0x010302d1, "Theme.DeviceDefault.Dialog.Alert", FLOATING_VALUE);
        row(0x010302d2, "Theme.DeviceDefault.Light.Dialog.Alert", FLOATING_VALUE);
        row(0x010302d6, "ThemeOverlay.Material.Dialog", FLOATING_VALUE);
        row(0x010302d7, "ThemeOverlay.Material.Dialog.Alert", FLOATING_VALUE);
    }

    /** @return the flags for a FRAMEWORK style id, or 0 if untracked */
    public static int frameworkFlags(int styleId) {
        // An unknown id yields 0, the same as a style with no window flags.
        Integer f = BY_ID.get(Integer.valueOf(styleId));
        return f != null ? f.intValue() : 0;
    }

    /**
     * @param name the framework style name (e.g. {@code "Theme.Dialog"}, {@code "@android:style/Theme.Dialog"})
     * @return the flags for it, or 0 if untracked
     */
    public static int frameworkFlagsByName(String name) {
        if (name == null) {
            return 0;
        }
        // For example, "@android:style/Theme.Dialog" becomes "Theme.Dialog", which gives FLOATING
        // (2).
        String n = stripFrameworkPrefix(name);
        Integer f = BY_NAME.get(n);
        return f != null ? f.intValue() : 0;
    }

    /**
     * Whether a window with these flags occludes its parent: true when it is neither translucent nor
     * floating, or when it shows the wallpaper.
     */
    public static boolean occludesParent(int flags) {
        // Examples: 0 gives true. Theme.Dialog (2) gives false. Theme.Wallpaper (4) gives true.
        // Theme.InputMethod (3) gives false.
        return (flags & (TRANSLUCENT | FLOATING)) == 0 || (flags & SHOW_WALLPAPER) != 0;
    }

    /**
     * Whether a window with these flags owns its window box: it occludes its parent and is not a
     * {@link #NO_DISPLAY} window.
     */
    public static boolean ownsWindowBox(int flags) {
        // Theme.NoDisplay (1|8 = 9) is translucent, so it fails both tests. A lone NO_DISPLAY (8)
        // occludes its parent but still owns no window box.
        return occludesParent(flags) && (flags & NO_DISPLAY) == 0;
    }

    /**
     * Derives the flags for a theme resource id. Framework ids (package {@code 0x01}) are looked up in
     * the table; other ids are resolved to a style name through the app's {@link ResourceIndex} and
     * walked along their parent chain.
     *
     * @param styleRes a style resource id, or 0
     * @return the derived flag bitmask, or 0 if unresolvable/unknown
     */
    public static int flagsForTheme(int styleRes) {
        if (styleRes == 0) {
            return 0;
        }
        // The top byte is the package id; for example, 0x0103000b >>> 24 = 0x01. The unsigned
        // shift keeps ids with the high bit set from sign-extending.
        if ((styleRes >>> 24) == 0x01) {
            return frameworkFlags(styleRes);
        }
        ResourceIndex idx;
        try {
            // Anything other than a ResourceIndex, including null, ends the lookup with 0.
            Object idxObj = android.app.MacApkFramework.calvebexGetResourceIndex();
            if (!(idxObj instanceof ResourceIndex)) {
                return 0;
            }
            idx = (ResourceIndex) idxObj;
            // The id is rendered as lowercase, zero-padded hex; for example, 0x7f0e0001 becomes
            // "@0x7f0e0001". If it resolves to no name, walk returns 0 at once.
            return walk(idx, idx.styleNameForIdRefPublic(String.format("@0x%08x", Integer.valueOf(styleRes))));
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Walks the app's style chain from {@code styleName}. For each window attribute the first explicit
     * {@code true}/{@code false} found (closest to the start) decides its bit. A framework parent ends the
     * walk and contributes its table flags for the attributes not yet decided; a hex id parent is resolved
     * to its name first.
     */
    static int walk(ResourceIndex idx, String styleName) {
        // satisfied marks the bits already decided (true or false); flags keeps only those decided
        // true.
        int flags = 0;
        int satisfied = 0;
        Set<String> seen = new HashSet<String>();
        String cur = styleName;
        // The walk ends at a null or empty parent, once all bits are decided, or when a reference
        // string repeats, which stops a cycle.
        while (cur != null && !cur.isEmpty() && satisfied != ALL_FLAGS && seen.add(cur)) {
            Integer fw = frameworkRef(cur);
            if (fw != null) {
                // Table flags fill only the undecided bits. For example, an app style with
                // windowIsFloating=false over Theme.Dialog (2) has satisfied = 2, so 2 & ~2 adds
                // nothing.
                flags |= fw.intValue() & ~satisfied;
                return flags; // framework parent resolved; chain is complete
            }
            String name = cur;
            // A hex parent is turned into a style name first. If it cannot be resolved, the bits
            // decided so far are returned.
            if (name.startsWith("@0x") || name.startsWith("@0X")) {
                name = idx.styleNameForIdRefPublic(name);
                if (name == null) {
                    return flags;
                }
            } else if (name.startsWith("@style/")) {
                name = name.substring("@style/".length());
            }
            ResourceIndex.StyleDef s = idx.getStyleByName(name);
            // A missing style, or one without items, ends the walk with the bits decided so far.
            if (s == null || s.items == null) {
                break;
            }
            for (int i = 0; i < ATTRS.length; i++) {
                int bit = BITS[i];
                if ((satisfied & bit) != 0) {
                    continue;
                }
                // The "android:"-prefixed key wins; the bare attribute name is only a fallback.
                String v = s.items.get("android:" + ATTRS[i]);
                if (v == null) {
                    v = s.items.get(ATTRS[i]);
                }
                if (v == null) {
                    continue;
                }
                String t = v.trim();
                // Only true or false, in any case, decides a bit. Any other value leaves the bit
                // open for an ancestor to decide.
                if ("true".equalsIgnoreCase(t)) {
                    satisfied |= bit;
                    flags |= bit;
                } else if ("false".equalsIgnoreCase(t)) {
                    satisfied |= bit;
                }
            }
            cur = s.parent;
        }
        return flags;
    }

    /**
     * Resolves a framework style reference (the {@code @android:style/}, {@code android:style/} or
     * {@code @android:} name forms, or a {@code @0x01...} hex id) to its table flags, or {@code null} if
     * {@code ref} is not a framework reference. A malformed hex id yields 0.
     */
    private static Integer frameworkRef(String ref) {
        String r = ref.trim();
        // frameworkFlagsByName strips the prefix, so an unlisted framework name returns 0, not
        // null. The walk therefore still ends at any framework parent.
        if (r.startsWith("@android:style/") || r.startsWith("android:style/") || r.startsWith("@android:")) {
            return Integer.valueOf(frameworkFlagsByName(r));
        }
        // Only hex ids in package 0x01 count here. substring(3) drops "@0x", and parsing as a long
        // then casting accepts all eight hex digits.
        if (r.startsWith("@0x01") || r.startsWith("@0X01")) {
            try {
                return Integer.valueOf(frameworkFlags((int) Long.parseLong(r.substring(3), 16)));
            } catch (NumberFormatException nfe) {
                // A malformed framework id still ends the walk, adding no flags.
                return Integer.valueOf(0);
            }
        }
        return null;
    }

    /** Strips the framework package + {@code style/} prefix from a framework style reference. */
    private static String stripFrameworkPrefix(String name) {
        // The full "@android:style/" prefix must be tested before "@android:"; otherwise
        // "style/Theme.Dialog" would be left and miss the table.
        String n = name.trim();
        if (n.startsWith("@android:style/")) {
            return n.substring("@android:style/".length());
        }
        if (n.startsWith("android:style/")) {
            return n.substring("android:style/".length());
        }
        if (n.startsWith("@android:")) {
            return n.substring("@android:".length());
        }
        return n;
    }

    /**
     * ATTRS and BITS are parallel arrays: index i pairs an attribute with its bit. Their length
     * and order must match.
     */
    private static final String[] ATTRS = new String[] {
            "windowIsTranslucent", "windowIsFloating", "windowShowWallpaper", "windowNoDisplay" };
    private static final int[] BITS = new int[] {
            TRANSLUCENT_VALUE, FLOATING_VALUE, SHOW_WALLPAPER_VALUE, NO_DISPLAY_VALUE };
}
