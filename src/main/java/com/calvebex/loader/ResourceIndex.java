package com.calvebex.loader;

import android.content.res.Configuration;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The resource table of the running app (its APK's resources.arsc) over the framework's (the
 * resources.arsc and compiled res/ files of the android jar on the class path), with each
 * resource resolved to its best row for one configuration.
 */
public final class ResourceIndex {
    private static final String TAG = "ResourceIndex";

    /** A style's items ("android:windowIsFloating" for framework attrs, a bare name for the app's) and parent. */
    public static final class StyleDef {
        public final Map<String, String> items = new LinkedHashMap<>();
        public String parent = "";
    }

    private final String apkPath;
    private final Configuration config;
    private final ArscReader app;
    private final Map<Integer, List<ArscReader.Row>> appRows = new HashMap<>();
    private final Map<String, Integer> appIds = new HashMap<>();
    private final Set<String> appConfigs = new LinkedHashSet<>();

    /**
     * The index of the APK at {@code apkPath} (null, or an APK without a table: framework only)
     * for {@code config} (null: no qualifiers beyond the SDK level).
     */
    public ResourceIndex(String apkPath, Configuration config) throws Exception {
        this.apkPath = apkPath;
        this.config = config;
        byte[] arsc = apkPath == null ? null : readEntry(apkPath, "resources.arsc");
        Fw fw = arsc == null ? null : Fw.index();
        this.app = arsc == null ? null : ArscReader.parse(arsc, fw.index.publicMap(), fw.index);
        if (app == null) return;
        for (ArscReader.Row r : app.rows()) {
            appRows.computeIfAbsent(r.resId, k -> new ArrayList<>()).add(r);
            appIds.putIfAbsent(r.type + "/" + r.name, r.resId);
            if (!r.config.isEmpty()) appConfigs.add(r.config);
        }
    }

    // ---- names ----

    /** The id of {@code type/name} in {@code pkg} (null: the app's, then the framework's); 0 if unknown. */
    public int idOfName(String name, String type, String pkg) {
        if (name == null || type == null) return 0;
        int colon = name.indexOf(':');
        if (colon >= 0) { pkg = name.substring(0, colon); name = name.substring(colon + 1); }
        String key = type + "/" + name;
        if (pkg == null || !"android".equals(pkg)) {
            Integer id = appIds.get(key);
            if (id != null) return id;
            if (pkg != null) return 0;
        }
        Integer id = Fw.index().ids.get(key);
        return id != null ? id : 0;
    }

    /** The style name of {@code "@0x7f0b0000"} (framework styles as {@code android:style/X}); null if unknown. */
    public String styleNameForIdRefPublic(String ref) {
        int id;
        try {
            id = (int) Long.parseLong(ref.substring(ref.startsWith("@0x") || ref.startsWith("@0X") ? 3 : 0), 16);
        } catch (RuntimeException e) {
            return null;
        }
        String tn = typeName(id);
        if (tn == null || !tn.startsWith("style/")) return null;
        return ((id >>> 24) == 1 ? "android:" + tn : tn.substring("style/".length()));
    }

    /** The app style {@code name} as selected for this configuration, or null. */
    public StyleDef getStyleByName(String name) {
        Integer id = appIds.get("style/" + name);
        ArscReader.Row r = id == null ? null : best(appRows.get(id), config);
        if (r == null || !r.complex) return null;
        StyleDef s = new StyleDef();
        s.parent = r.parent;
        for (ArscReader.MapItem it : r.items) {
            // "android:attr/windowIsFloating" -> "android:windowIsFloating"; "attr/foo" -> "foo".
            s.items.put(it.name.replace("attr/", ""), it.value);
        }
        return s;
    }

    /** Resource-id names and attribute symbols, for decoding compiled XML. */
    public BinaryXmlParser.Names calvebexNames() {
        return new BinaryXmlParser.Names() {
            @Override public String typeName(int resId) {
                return ResourceIndex.this.typeName(resId);
            }

            @Override public String enumText(int attrResId, int valueType, int valueData) {
                String s = app != null ? app.renderAttrInt(attrResId, valueType, valueData) : null;
                return s != null ? s : Fw.index().index.renderAttrInt(attrResId, valueType, valueData);
            }
        };
    }

    private String typeName(int resId) {
        String s = app != null && (resId >>> 24) != 1 ? app.publicMap().get(resId) : null;
        return s != null ? s : Fw.index().index.publicMap().get(resId);
    }

    // ---- values ----

    /** A framework resource's selected value: {dataType, data, string form}; null if unknown. */
    public Object[] calvebexFwValueOf(int resId) {
        if ((resId >>> 24) != 1) return null;
        ArscReader.Row r = best(Fw.table().get(resId), config);
        return r == null || r.complex ? null : new Object[] {r.dataType, r.data, r.value};
    }

    /** The bytes of a file resource (a compiled XML, an image), app or framework; null if none. */
    public InputStream openRaw(int resId) throws IOException {
        if ((resId >>> 24) == 1) {
            Object[] v = calvebexFwValueOf(resId);
            if (v == null || !(v[2] instanceof String p) || !p.startsWith("res/")) return null;
            return new URL(Fw.base() + p).openStream();
        }
        ArscReader.Row r = best(appRows.get(resId), config);
        if (r == null || r.dataType != ArscReader.TYPE_STRING || !r.value.startsWith("res/")) return null;
        byte[] b = readEntry(apkPath, r.value);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    // ---- configurations ----

    /** BCP-47 tags of the locales the app's table has resources for. */
    public Collection<String> calvebexResourceLocaleTags() {
        Set<String> tags = new TreeSet<>();
        for (String c : appConfigs) {
            Q q = Q.of(c);
            if (q.lang.isEmpty()) continue;
            tags.add(q.lang + (q.script.isEmpty() ? "" : "-" + q.script) + (q.region.isEmpty() ? "" : "-" + q.region));
        }
        return tags;
    }

    /** Whether some of the app's qualified resources match {@code after} but not this index's configuration, or back. */
    public boolean calvebexSelectionChangesFor(Configuration after) {
        for (String c : appConfigs) {
            Q q = Q.of(c);
            if (q.matches(config) != q.matches(after)) return true;
        }
        return false;
    }

    /**
     * The app's size thresholds: {width dps, height dps, smallest-width dps, screen-layout
     * sizes, {0}} (the last: the layout-size enum is not bucketed as a whole).
     */
    public int[][] calvebexAppSizeBuckets() {
        Set<Integer> w = new TreeSet<>(), h = new TreeSet<>(), sw = new TreeSet<>(), size = new TreeSet<>();
        for (String c : appConfigs) {
            Q q = Q.of(c);
            if (q.w != 0) w.add(q.w);
            if (q.h != 0) h.add(q.h);
            if (q.sw != 0) sw.add(q.sw);
            if (q.size != 0) size.add(q.size);
        }
        return new int[][] {ints(w), ints(h), ints(sw), ints(size), {0}};
    }

    /** Whether going from {@code a} to {@code b} dp crosses one of {@code thresholds}. */
    public static boolean calvebexDpCrosses(int[] thresholds, int a, int b) {
        if (thresholds == null) return false;
        for (int t : thresholds) if ((a < t) != (b < t)) return true;
        return false;
    }

    private static int[] ints(Set<Integer> s) {
        return s.stream().mapToInt(Integer::intValue).toArray();
    }

    /** The row of {@code rows} that best matches {@code c}, or null when none matches. */
    static ArscReader.Row best(List<ArscReader.Row> rows, Configuration c) {
        if (rows == null) return null;
        ArscReader.Row best = null;
        int[] bestScore = null;
        for (ArscReader.Row r : rows) {
            Q q = Q.of(r.config);
            if (!q.matches(c)) continue;
            int[] s = q.score();
            if (best == null || compare(s, bestScore) > 0) { best = r; bestScore = s; }
        }
        return best;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < a.length; i++) if (a[i] != b[i]) return Integer.compare(a[i], b[i]);
        return 0;
    }

    /** A qualifier string ("-fr-rCA-sw600dp-v21") taken apart. */
    static final class Q {
        private static final Map<String, Q> CACHE = new java.util.concurrent.ConcurrentHashMap<>();
        String lang = "", region = "", script = "";
        int mcc, mnc, ldir, sw, w, h, size, lng, orient, uiType, night, sdk;
        boolean unknown;

        static Q of(String config) {
            return CACHE.computeIfAbsent(config, Q::parse);
        }

        private static Q parse(String config) {
            Q q = new Q();
            boolean localeNext = true;
            for (String t : config.split("-")) {
                if (t.isEmpty()) continue;
                if (t.matches("mcc\\d+")) { q.mcc = Integer.parseInt(t.substring(3)); continue; }
                if (t.matches("mnc\\d+")) { q.mnc = Integer.parseInt(t.substring(3)); continue; }
                if (localeNext && t.matches("[a-z]{2,3}") && !t.equals("car")) { q.lang = t; continue; }
                if (localeNext && !q.lang.isEmpty() && t.matches("r[A-Z0-9]{2,3}")) { q.region = t.substring(1); continue; }
                if (localeNext && t.startsWith("b+")) {
                    String[] p = t.substring(2).split("\\+");
                    q.lang = p[0];
                    for (int i = 1; i < p.length; i++) {
                        if (p[i].length() == 4 && Character.isUpperCase(p[i].charAt(0))) q.script = p[i];
                        else if (p[i].length() <= 3 && q.region.isEmpty()) q.region = p[i];
                    }
                    continue;
                }
                localeNext = false;
                switch (t) {
                    case "ldltr": q.ldir = Configuration.SCREENLAYOUT_LAYOUTDIR_LTR; continue;
                    case "ldrtl": q.ldir = Configuration.SCREENLAYOUT_LAYOUTDIR_RTL; continue;
                    case "small": q.size = 1; continue;
                    case "normal": q.size = 2; continue;
                    case "large": q.size = 3; continue;
                    case "xlarge": q.size = 4; continue;
                    case "notlong": q.lng = 0x10; continue;
                    case "long": q.lng = 0x20; continue;
                    case "port": q.orient = 1; continue;
                    case "land": q.orient = 2; continue;
                    case "desk": q.uiType = 2; continue;
                    case "car": q.uiType = 3; continue;
                    case "television": q.uiType = 4; continue;
                    case "appliance": q.uiType = 5; continue;
                    case "watch": q.uiType = 6; continue;
                    case "vrheadset": q.uiType = 7; continue;
                    case "notnight": q.night = 0x10; continue;
                    case "night": q.night = 0x20; continue;
                    default:
                }
                if (t.matches("sw\\d+dp")) q.sw = Integer.parseInt(t.substring(2, t.length() - 2));
                else if (t.matches("w\\d+dp")) q.w = Integer.parseInt(t.substring(1, t.length() - 2));
                else if (t.matches("h\\d+dp")) q.h = Integer.parseInt(t.substring(1, t.length() - 2));
                else if (t.matches("v\\d+")) q.sdk = Integer.parseInt(t.substring(1));
                // Densities never rule a row out; the host scales whatever it picks.
                else if (!t.endsWith("dpi")) q.unknown = true;
            }
            return q;
        }

        boolean matches(Configuration c) {
            if (unknown || sdk > sdkLevel(c)) return false;
            if (c == null) return lang.isEmpty() && mcc == 0 && mnc == 0 && ldir == 0 && sw == 0 && w == 0
                    && h == 0 && size == 0 && lng == 0 && orient == 0 && uiType == 0 && night == 0;
            if ((mcc != 0 && mcc != c.mcc) || (mnc != 0 && mnc != c.mnc)) return false;
            if (!lang.isEmpty()) {
                Locale l = c.getLocales().isEmpty() ? null : c.getLocales().get(0);
                if (l == null || !sameLanguage(lang, l.getLanguage())) return false;
                if (!region.isEmpty() && !region.equals(l.getCountry())) return false;
                if (!script.isEmpty() && !l.getScript().isEmpty() && !script.equals(l.getScript())) return false;
            }
            int sl = c.screenLayout;
            if (ldir != 0 && ldir != (sl & Configuration.SCREENLAYOUT_LAYOUTDIR_MASK)) return false;
            if (sw != 0 && (c.smallestScreenWidthDp == 0 || sw > c.smallestScreenWidthDp)) return false;
            if (w != 0 && (c.screenWidthDp == 0 || w > c.screenWidthDp)) return false;
            if (h != 0 && (c.screenHeightDp == 0 || h > c.screenHeightDp)) return false;
            if (size != 0 && size > (sl & Configuration.SCREENLAYOUT_SIZE_MASK)) return false;
            if (lng != 0 && lng != (sl & Configuration.SCREENLAYOUT_LONG_MASK)) return false;
            if (orient != 0 && orient != c.orientation) return false;
            if (uiType != 0 && uiType != (c.uiMode & Configuration.UI_MODE_TYPE_MASK)) return false;
            return night == 0 || night == (c.uiMode & Configuration.UI_MODE_NIGHT_MASK);
        }

        // Qualifiers in the framework's order of precedence; a higher entry wins first.
        int[] score() {
            int loc = lang.isEmpty() ? 0 : 1 + (region.isEmpty() ? 0 : 2) + (script.isEmpty() ? 0 : 1);
            return new int[] {mcc != 0 ? 1 : 0, mnc != 0 ? 1 : 0, loc, ldir != 0 ? 1 : 0, sw, w, h, size,
                    lng != 0 ? 1 : 0, orient != 0 ? 1 : 0, uiType != 0 ? 1 : 0, night != 0 ? 1 : 0, sdk};
        }

        private static boolean sameLanguage(String table, String java) {
            return table.equals(java) || (table + java).matches("iwhe|heiw|inid|idin|jiyi|yiji");
        }

        // Without a configuration there is no Android runtime to ask (android.os.Build does not
        // initialise on a plain JVM, and a failed try poisons the class): the host's level, 35.
        private static int sdkLevel(Configuration c) {
            return c == null ? Build.VERSION_CODES.VANILLA_ICE_CREAM : Build.VERSION.SDK_INT;
        }
    }

    // ---- the framework's side ----

    /** The framework table's names and attr symbols (index-only parse), loaded once. */
    private static final class Fw {
        private static volatile Fw sIndex;
        private static volatile Map<Integer, List<ArscReader.Row>> sTable;
        final ArscReader index;
        final Map<String, Integer> ids = new HashMap<>();

        private Fw(ArscReader index) {
            this.index = index;
            for (Map.Entry<Integer, String> e : index.publicMap().entrySet()) ids.putIfAbsent(e.getValue(), e.getKey());
        }

        static Fw index() {
            if (sIndex == null) {
                synchronized (Fw.class) {
                    if (sIndex == null) {
                        try {
                            sIndex = new Fw(ArscReader.parseFrameworkIndex(arsc()));
                        } catch (Exception e) {
                            throw new IllegalStateException("framework resources.arsc unreadable", e);
                        }
                    }
                }
            }
            return sIndex;
        }

        /** Every framework row by id (the full parse, only for values). */
        static Map<Integer, List<ArscReader.Row>> table() {
            if (sTable == null) {
                synchronized (Fw.class) {
                    if (sTable == null) {
                        try {
                            Map<Integer, List<ArscReader.Row>> m = new HashMap<>();
                            for (ArscReader.Row r : ArscReader.parse(arsc()).rows()) {
                                if (!r.complex) m.computeIfAbsent(r.resId, k -> new ArrayList<>(1)).add(r);
                            }
                            sTable = m;
                        } catch (Exception e) {
                            throw new IllegalStateException("framework resources.arsc unreadable", e);
                        }
                    }
                }
            }
            return sTable;
        }

        /** {@code jar:file:/…/android-all….jar!/}: the jar that holds the framework's classes. */
        static String base() {
            URL r = ResourceIndex.class.getClassLoader().getResource("android/R.class");
            if (r == null) throw new IllegalStateException("no android framework jar on the class path");
            String s = r.toString();
            return s.substring(0, s.length() - "android/R.class".length());
        }

        private static byte[] arsc() throws IOException {
            NativeLog.i(TAG, "reading framework resources from " + base());
            try (InputStream in = new URL(base() + "resources.arsc").openStream()) {
                return in.readAllBytes();
            }
        }
    }

    private static byte[] readEntry(String zipPath, String entry) throws IOException {
        if (zipPath == null || !new java.io.File(zipPath).isFile()) return null;
        try (ZipFile z = new ZipFile(zipPath)) {
            ZipEntry e = z.getEntry(entry);
            if (e == null) return null;
            try (InputStream in = z.getInputStream(e)) {
                return in.readAllBytes();
            }
        } catch (java.util.zip.ZipException notZip) {
            return null;
        }
    }
}
