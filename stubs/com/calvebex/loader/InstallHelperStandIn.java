package com.calvebex.loader;

import org.w3c.dom.Element;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for calvebex-installhelper (the macOS install helper, run through
 * stubs/calvebex-installhelper). Speaks its protocol: {@code [helper] progress <f> <label>}
 * lines, one JSON result line, exit 0 (done), 6 (package rejected) or 1 (failed). It copies an
 * APK to {@code app/~~<h>/<pkg>-<h>/base.apk} beside the installed-package registry and records
 * it there; uninstall removes both. It has no owner to ask, so it never declines (exits 3/4),
 * and special-access ops, which need the host's settings panes, fail.
 */
public final class InstallHelperStandIn {
    private InstallHelperStandIn() {}

    public static void main(String[] args) {
        String verb = args.length > 0 ? args[0] : "";
        try {
            switch (verb) {
                case "install": System.exit(install(arg(args, "--apk")));
                case "uninstall": System.exit(uninstall(arg(args, "--package")));
                default:
                    System.out.println(json(null, "failed", verb + ": not available in this stand-in", ""));
                    System.exit(1);
            }
        } catch (Exception e) {
            System.out.println(json(null, "failed", String.valueOf(e), ""));
            System.exit(1);
        }
    }

    private static int install(String apk) throws Exception {
        System.out.println("[helper] progress 0.10 verify");
        String pkg;
        long version;
        try (ZipFile z = new ZipFile(apk)) {
            ZipEntry e = z.getEntry("AndroidManifest.xml");
            if (e == null) {
                System.out.println(json(null, "verify", "no AndroidManifest.xml in " + apk, ""));
                return 6;
            }
            byte[] b;
            try (InputStream in = z.getInputStream(e)) { b = in.readAllBytes(); }
            Element root = BinaryXmlParser.parse(b).getDocumentElement();
            pkg = root.getAttribute("package");
            String vc = root.getAttributeNS("http://schemas.android.com/apk/res/android", "versionCode");
            version = vc.isEmpty() ? 0 : Long.decode(vc);
        } catch (java.util.zip.ZipException bad) {
            System.out.println(json(null, "verify", "not an APK: " + bad.getMessage(), ""));
            return 6;
        }
        if (pkg.isEmpty()) {
            System.out.println(json(null, "verify", "manifest names no package", ""));
            return 6;
        }
        System.out.println("[helper] progress 0.50 copy");
        CalveBexPackageManager.InstalledRegistry.Row old = CalveBexPackageManager.InstalledRegistry.lookup(pkg);
        String h = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        File dir = new File(root(), "app/~~" + h + "/" + pkg + "-" + h.substring(8));
        Files.createDirectories(dir.toPath());
        File base = new File(dir, "base.apk");
        Files.copy(new File(apk).toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (old != null && old.apkPath != null) deleteTree(new File(old.apkPath).getParentFile().getParentFile());
        List<String> rows = otherRows(pkg);
        rows.add(pkg + "\t" + version + "\t" + base.getAbsolutePath() + "\t\t" + System.currentTimeMillis());
        writeRegistry(rows);
        System.out.println("[helper] progress 1.00 done");
        System.out.println(json(pkg, "done", "installed", ",\"wasUpdate\":\"" + (old != null) + "\""));
        return 0;
    }

    private static int uninstall(String pkg) throws IOException {
        CalveBexPackageManager.InstalledRegistry.Row old = CalveBexPackageManager.InstalledRegistry.lookup(pkg);
        if (old == null) {
            System.out.println(json(pkg, "failed", pkg + " is not installed", ""));
            return 1;
        }
        if (old.apkPath != null) deleteTree(new File(old.apkPath).getParentFile().getParentFile());
        writeRegistry(otherRows(pkg));
        System.out.println(json(pkg, "done", "uninstalled", ",\"dataRemoved\":\"true\""));
        return 0;
    }

    private static File root() {
        return CalveBexPackageManager.InstalledRegistry.file().getAbsoluteFile().getParentFile();
    }

    private static List<String> otherRows(String pkg) throws IOException {
        List<String> out = new ArrayList<>();
        File f = CalveBexPackageManager.InstalledRegistry.file();
        if (!f.isFile()) return out;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith(pkg + "\t")) out.add(line);
        }
        return out;
    }

    private static void writeRegistry(List<String> rows) throws IOException {
        File f = CalveBexPackageManager.InstalledRegistry.file();
        Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
        File tmp = new File(f.getPath() + ".tmp");
        Files.write(tmp.toPath(), rows, StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    private static String arg(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        throw new IllegalArgumentException("missing " + name);
    }

    private static String json(String pkg, String stage, String message, String extra) {
        return "{\"package\":\"" + esc(pkg == null ? "" : pkg) + "\",\"stage\":\"" + stage
                + "\",\"message\":\"" + esc(message) + "\"" + extra + "}";
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
