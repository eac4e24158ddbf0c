package com.calvebex.loader;

import android.app.ActivityThread;
import android.app.Application;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The package manager's view of a package: for a peer package hosted by the broker, what its
 * manifest declares; statically, the installed-app registry and resource references.
 */
public final class CalveBexPackageManager {
    /** Packages the platform ships as its own system services: the broker boots these. */
    private static final Set<String> PLATFORM_SYSTEM_PACKAGES =
            Set.of("com.google.android.gms", "com.google.android.gsf");

    final String packageName, apkPath;
    final android.content.pm.ApplicationInfo applicationInfo;
    final android.content.res.Resources resources;
    final Map<String, String> metaData;
    final Map<String, Manifest.ServiceEntry> services;
    final Map<String, Manifest.ProviderEntry> providers;
    Map<String, String> metaDataTypes = Collections.emptyMap();
    int minSdk, targetSdk, versionCode;
    String versionName;

    public CalveBexPackageManager(String packageName, String apkPath,
            android.content.pm.ApplicationInfo applicationInfo, android.content.res.Resources resources,
            Map<String, String> metaData, Map<String, Manifest.ServiceEntry> services,
            Map<String, Manifest.ProviderEntry> providers) {
        this.packageName = packageName;
        this.apkPath = apkPath;
        this.applicationInfo = applicationInfo;
        this.resources = resources;
        this.metaData = metaData;
        this.services = services;
        this.providers = providers;
    }

    public void calvebexSetApplicationMetaTypes(Map<String, String> types) {
        metaDataTypes = types != null ? types : Collections.emptyMap();
    }

    public void calvebexSetVersionInfo(int minSdk, int targetSdk, String versionName, int versionCode) {
        this.minSdk = minSdk;
        this.targetSdk = targetSdk;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    /** Whether the package is one of the platform's own system services with an APK on disk. */
    public static boolean platformSystemApk(String pkg, String apkPath) {
        return pkg != null && PLATFORM_SYSTEM_PACKAGES.contains(pkg)
                && apkPath != null && new File(apkPath).isFile();
    }

    /**
     * The id a resource reference names: {@code @0x7f..} directly, {@code @type/name} and
     * {@code @pkg:type/name} through the app's resources ({@code defType} when the type is
     * left out); 0 when it names nothing.
     */
    public static int resolveResRef(String raw, String defType) {
        if (raw == null || !raw.startsWith("@") || raw.length() < 2) return 0;
        String ref = raw.substring(1);
        if (ref.startsWith("0x")) {
            try {
                return (int) Long.parseLong(ref.substring(2), 16);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        Application app = ActivityThread.currentApplication();
        if (app == null) return 0;
        String pkg = app.getPackageName();
        int colon = ref.indexOf(':');
        if (colon >= 0) {
            pkg = ref.substring(0, colon);
            ref = ref.substring(colon + 1);
        }
        return app.getResources().getIdentifier(ref, defType, pkg);
    }

    /**
     * The installed-app registry: one row per installed version, in a tab-separated file
     * ({@code CALVEBEX_INSTALLED_REGISTRY}, else {@code installed-packages.tsv} in the host's
     * data folder). Columns: package, version code, APK path, bundle path, install time (ms).
     */
    public static final class InstalledRegistry {
        private InstalledRegistry() {}

        /** One installed version of a package. */
        public static final class Row {
            public final String pkg, apkPath, bundlePath;
            public final long versionCode, installedAtMs;

            public Row(String pkg, long versionCode, String apkPath, String bundlePath, long installedAtMs) {
                this.pkg = pkg;
                this.versionCode = versionCode;
                this.apkPath = apkPath;
                this.bundlePath = bundlePath;
                this.installedAtMs = installedAtMs;
            }
        }

        static File file() {
            String f = System.getenv("CALVEBEX_INSTALLED_REGISTRY");
            return f != null && !f.isEmpty() ? new File(f) : HostAppSupport.file("installed-packages.tsv");
        }

        /** Whether this host keeps a registry at all. */
        public static boolean enabled() { return file().isFile(); }

        /** Every row, in the order they were recorded; none when there is no registry. */
        public static synchronized List<Row> rows() {
            List<Row> out = new ArrayList<>();
            File f = file();
            if (!f.isFile()) return out;
            try {
                for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                    String[] c = line.split("\t", -1);
                    if (c.length < 5 || c[0].isEmpty()) continue;
                    try {
                        out.add(new Row(c[0], Long.parseLong(c[1]), c[2].isEmpty() ? null : c[2],
                                c[3].isEmpty() ? null : c[3], Long.parseLong(c[4])));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } catch (IOException e) {
                NativeLog.w("CalveBexPM", "installed registry unreadable: " + e);
            }
            return out;
        }

        /** The newest installed version of a package, or null. */
        public static Row lookup(String pkg) {
            Row best = null;
            for (Row r : rows())
                if (r.pkg.equals(pkg) && (best == null || r.versionCode >= best.versionCode)) best = r;
            return best;
        }

        /** Drops the rows whose APK is gone and writes the rest back; returns them. */
        public static synchronized List<Row> snapshot() {
            List<Row> kept = new ArrayList<>();
            for (Row r : rows()) if (r.apkPath != null && new File(r.apkPath).isFile()) kept.add(r);
            StringBuilder sb = new StringBuilder();
            for (Row r : kept)
                sb.append(r.pkg).append('\t').append(r.versionCode).append('\t').append(r.apkPath)
                        .append('\t').append(r.bundlePath != null ? r.bundlePath : "")
                        .append('\t').append(r.installedAtMs).append('\n');
            File f = file();
            if (f.isFile()) {
                try {
                    File tmp = new File(f.getPath() + ".tmp");
                    Files.writeString(tmp.toPath(), sb, StandardCharsets.UTF_8);
                    Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException e) {
                    NativeLog.w("CalveBexPM", "installed registry not written: " + e);
                }
            }
            return kept;
        }
    }

    /**
     * The plain values of raw {@code <data>} attributes: {@code @0x7f..} and {@code @string/..}
     * references resolve through the app's resources; plain values, and references that do not
     * resolve, stay as they are.
     */
    public static List<String> calvebexResolvedDataValues(List<String> raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        for (String v : raw) {
            if (v != null && v.startsWith("@")) {
                try {
                    Application app = ActivityThread.currentApplication();
                    int id = resolveResRef(v, "string");
                    if (app != null && id != 0) v = app.getResources().getString(id);
                } catch (RuntimeException unresolved) {
                    // kept raw
                }
            }
            out.add(v);
        }
        return out;
    }

    /** The schemes of the manifest's BROWSABLE activity intent-filters, resolved, in manifest order. */
    public static List<String> calvebexBrowsableSchemes(Manifest m) {
        List<String> out = new ArrayList<>();
        for (Manifest.ActivityEntry a : m.activities.values()) {
            for (Manifest.IntentFilterEntry f : a.filters) {
                if (f.categories.contains("android.intent.category.BROWSABLE")) {
                    out.addAll(calvebexResolvedDataValues(f.schemes));
                }
            }
        }
        return out;
    }
}
