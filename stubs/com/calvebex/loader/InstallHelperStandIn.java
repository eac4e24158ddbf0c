/*
 * main dispatches on the first argument, reads the verb's option and exits with the verb's return
 * code; any exception prints a failed result and exits 1. Install reads the package name and
 * versionCode from the binary manifest, then copies the APK into a fresh directory named from a
 * random 16-hex-digit string; a bundle instead has its chosen base and its other members written
 * there as split_ files. On an update it deletes the old copy's directory, then makes the bundle
 * folder and rewrites the tab-separated registry with this package's row replacing any old one,
 * writing a .tmp file and moving it over the registry atomically. For special access, a matching
 * op=answer entry ends the search, while a bare answer is overridden by any later bare one.
 */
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
 * APK to {@code app/~~<h>/<pkg>-<h>/base.apk} beside the installed-package registry, makes the
 * app's bundle {@code <pkg>.app/Contents/android} there (an update keeps it, with the app's data)
 * and records both; uninstall removes them. It has no owner to ask, so it never declines (exits 3/4).
 * A special-access op stands for the host's settings pane: the user's answer comes from the
 * setting CALVEBEX_SPECIAL_ACCESS ("allow", "deny", or per op, such as
 * "SYSTEM_ALERT_WINDOW=allow"), unset: not granted; it answers {@code "granted"} in its JSON.
 */
public final class InstallHelperStandIn {
    private InstallHelperStandIn() {}

    public static void main(String[] args) {
        String verb = args.length > 0 ? args[0] : "";
        try {
            switch (verb) {
                case "install": System.exit(install(arg(args, "--apk")));
                case "uninstall": System.exit(uninstall(arg(args, "--package")));
                case "special-access": System.exit(specialAccess(arg(args, "--op")));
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
        // An .apkm bundle (a zip of APKs) installs its base.apk (else its largest member) with
        // the other members as splits beside it.
        List<String> members = new ArrayList<>();
        byte[] manifest;
        try (ZipFile z = new ZipFile(apk)) {
            ZipEntry m = z.getEntry("AndroidManifest.xml");
            String base = null;
            if (m == null) {
                long best = -1;
                for (ZipEntry e : java.util.Collections.list(z.entries())) {
                    if (e.isDirectory() || !e.getName().endsWith(".apk")) continue;
                    members.add(e.getName());
                    if (e.getSize() > best) { base = e.getName(); best = e.getSize(); }
                }
                if (members.contains("base.apk")) base = "base.apk";
                if (base == null) {
                    System.out.println(json(null, "verify", "no AndroidManifest.xml in " + apk, ""));
                    return 6;
                }
                members.remove(base);
                members.add(0, base);
            }
            manifest = m != null ? read(z, m) : manifestOf(read(z, z.getEntry(base)));
        } catch (java.util.zip.ZipException bad) {
            System.out.println(json(null, "verify", "not an APK: " + bad.getMessage(), ""));
            return 6;
        }
        if (manifest == null) {
            System.out.println(json(null, "verify", "the bundle's base has no AndroidManifest.xml", ""));
            return 6;
        }
        Element root = BinaryXmlParser.parse(manifest).getDocumentElement();
        String pkg = root.getAttribute("package");
        String vc = root.getAttributeNS("http://schemas.android.com/apk/res/android", "versionCode");
        long version = vc.isEmpty() ? 0 : Long.decode(vc);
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
        if (members.isEmpty()) {
            Files.copy(new File(apk).toPath(), base.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            try (ZipFile z = new ZipFile(apk)) {
                for (int i = 0; i < members.size(); i++) {
                    String n = new File(members.get(i)).getName();
                    File to = i == 0 ? base : new File(dir, n.startsWith("split_") ? n : "split_" + n);
                    Files.write(to.toPath(), read(z, z.getEntry(members.get(i))));
                }
            }
        }
        if (old != null && old.apkPath != null) deleteTree(new File(old.apkPath).getParentFile().getParentFile());
        File bundle = new File(root(), pkg + ".app");
        Files.createDirectories(new File(bundle, "Contents/android").toPath());
        List<String> rows = otherRows(pkg);
        rows.add(pkg + "\t" + version + "\t" + base.getAbsolutePath() + "\t" + bundle.getAbsolutePath()
                + "\t" + System.currentTimeMillis());
        writeRegistry(rows);
        System.out.println("[helper] progress 1.00 done");
        System.out.println(json(pkg, "done", "installed", ",\"wasUpdate\":\"" + (old != null) + "\""));
        return 0;
    }

    private static int specialAccess(String op) {
        String setting = System.getenv("CALVEBEX_SPECIAL_ACCESS"), answer = null;
        if (setting != null) {
            for (String part : setting.split(",")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 1) answer = kv[0];
                else if (kv[0].equals(op)) { answer = kv[1]; break; }
            }
        }
        boolean granted = "allow".equalsIgnoreCase(answer);
        System.out.println(json(null, "done", op + (granted ? " granted" : " not granted"),
                ",\"granted\":\"" + granted + "\""));
        return 0;
    }

    private static byte[] read(ZipFile z, ZipEntry e) throws IOException {
        try (InputStream in = z.getInputStream(e)) { return in.readAllBytes(); }
    }

    private static byte[] manifestOf(byte[] apk) throws IOException {
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(apk))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("AndroidManifest.xml")) return in.readAllBytes();
            }
        }
        return null;
    }

    private static int uninstall(String pkg) throws IOException {
        CalveBexPackageManager.InstalledRegistry.Row old = CalveBexPackageManager.InstalledRegistry.lookup(pkg);
        if (old == null) {
            System.out.println(json(pkg, "failed", pkg + " is not installed", ""));
            return 1;
        }
        if (old.apkPath != null) deleteTree(new File(old.apkPath).getParentFile().getParentFile());
        if (old.bundlePath != null) deleteTree(new File(old.bundlePath));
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
