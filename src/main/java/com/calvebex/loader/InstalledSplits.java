package com.calvebex.loader;

import android.os.Build;

import dalvik.system.VMRuntime;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Discovery of split-APK environments installed for a package.
 *
 * <p>A split-APK app is a {@code base.apk} entry point with its sibling
 * feature splits next to it:
 * <pre>
 *   app/~~&lt;hash&gt;/&lt;pkgname&gt;-&lt;hash&gt;/base.apk
 *   app/~~&lt;hash&gt;/&lt;pkgname&gt;-&lt;hash&gt;/split_&lt;name&gt;.apk   (0..N)
 * </pre>
 * Files containing {@code .installing.} are excluded from the splits.
 */
public final class InstalledSplits {

    /** The entry-point file name of a split environment. */
    public static final String BASE_NAME = "base.apk";

    private static final String SPLIT_PREFIX = "split_";
    private static final String APK_SUFFIX = ".apk";

    private InstalledSplits() {}

    /** {@code apkPath} followed by its sibling splits; just {@code [apkPath]}
     *  for single-apk apps. */
    public static List<File> of(String apkPath) {
        // A null or empty path yields no entries at all, not a list holding an empty file.
        if (apkPath == null || apkPath.isEmpty()) return Collections.emptyList();
        File base = new File(apkPath);
        List<File> out = new ArrayList<>();
        // The base always comes first, even when it does not exist or is not named base.apk.
        out.add(base);
        out.addAll(splitsOf(base));
        return out;
    }

    /**
     * The sibling non-empty {@code split_*.apk} files next to {@code base}, in
     * name order. Empty when {@code base} isn't named {@code base.apk}, has no
     * siblings, or the directory can't be read.
     */
    public static List<File> splitsOf(File base) {
        // Only a file named exactly base.apk can have sibling splits.
        if (base == null || !BASE_NAME.equals(base.getName())) return Collections.emptyList();
        // Made absolute first, so a bare "base.apk" still has a parent directory to list.
        File dir = base.getAbsoluteFile().getParentFile();
        if (dir == null) return Collections.emptyList();
        File[] kids;
        // A listing failure, such as a SecurityException, counts as "no splits" instead of
        // propagating.
        try { kids = dir.listFiles(); } catch (Throwable t) { return Collections.emptyList(); }
        if (kids == null || kids.length == 0) return Collections.emptyList();
        List<File> splits = new ArrayList<>();
        for (File k : kids) {
            String n = k.getName();
            // Zero-length split files are skipped, and so are directories and in-progress
            // ".installing." files.
            if (isSplitFileName(n) && k.isFile() && k.length() != 0) splits.add(k);
        }
        // Plain String order, so the result does not depend on the order the directory listing
        // returns.
        splits.sort((a, b) -> a.getName().compareTo(b.getName()));
        return splits;
    }

    /**
     * True iff {@code apkPath} is an existing file named {@code base.apk} in
     * the installed layout: its grandparent directory starts with {@code ~~}
     * and sits inside a directory named {@code app}.
     */
    public static boolean isInstalledBase(String apkPath) {
        if (apkPath == null) return false;
        File base = new File(apkPath);
        if (!BASE_NAME.equals(base.getName())) return false;
        // Not made absolute, so a relative path without enough parent components fails the layout
        // check.
        File dir = base.getParentFile();            // <pkg>-<hash>
        File tilde = dir != null ? dir.getParentFile() : null;  // ~~<hash>
        File appRoot = tilde != null ? tilde.getParentFile() : null;
        // Matches e.g. .../app/~~abc/com.example-def/base.apk; the file must also exist.
        return dir != null
                && tilde != null && tilde.getName().startsWith("~~")
                && appRoot != null && "app".equals(appRoot.getName())
                && base.isFile();
    }

    /**
     * The install directory holding an {@link #isInstalledBase}-shaped base
     * split, or {@code null} for anything else.
     */
    public static File installDirOf(String apkPath) {
        return isInstalledBase(apkPath) ? new File(apkPath).getAbsoluteFile().getParentFile() : null;
    }

    /** {@code cpuAbi} → the instruction-set dir name; null for a null or
     *  unknown ABI. */
    public static String isaOf(String cpuAbi) {
        if (cpuAbi == null) return null;
        try { return VMRuntime.getInstructionSet(cpuAbi); }
        catch (Throwable t) { return null; }
    }

    /**
     * The native-lib directory under the install dir's {@code lib/} for
     * {@code apkPath}. {@code CALVEBEX_FORCE_ABI}, when it maps to a known ISA,
     * wins whether or not its dir exists. Otherwise the candidates
     * {@code Build.CPU_ABI}'s ISA, {@code arm64}, {@code arm} are tried in
     * order: the first non-empty directory wins, then the first existing one,
     * else the preferred ISA's dir. Null when {@code apkPath} isn't an
     * installed base.
     */
    public static File nativeLibDir(String apkPath) {
        File installDir = installDirOf(apkPath);
        if (installDir == null) return null;
        File lib = new File(installDir, "lib");
        String forced = System.getenv("CALVEBEX_FORCE_ABI");
        // A forced ABI that maps to no known ISA is ignored and normal selection runs.
        if (forced != null && !forced.isEmpty()) {
            String isa = isaOf(forced);
            if (isa != null) return new File(lib, isa);
        }
        String preferred = isaOf(Build.CPU_ABI);
        // An ABI unknown to the runtime has no ISA: the next candidate, arm64, is preferred.
        if (preferred == null) preferred = "arm64";
        File firstExisting = null;
        // The preferred ISA may equal arm64 or arm; checking it twice does not change the result.
        for (String abi : new String[] { preferred, "arm64", "arm" }) {
            File cand = new File(lib, abi);
            if (!cand.isDirectory()) continue;
            if (firstExisting == null) firstExisting = cand;
            String[] kids = cand.list();
            // Example: lib/arm64 exists but is empty and lib/arm holds libraries, so lib/arm is
            // returned.
            if (kids != null && kids.length > 0) return cand;   // first populated wins
        }
        // No candidate has files, so the first existing one is used even though it is empty.
        if (firstExisting != null) return firstExisting;        // lib-less (empty) env
        return new File(lib, preferred);
    }

    /** A candidate split apk: {@code split_<name>.apk} with a non-empty name,
     *  not containing {@code .installing.}. */
    public static boolean isSplitFileName(String name) {
        // The length check rejects "split_.apk": 10 characters is not more than the 6-character
        // prefix plus the 4-character suffix.
        return name != null
                && name.startsWith(SPLIT_PREFIX)
                && name.endsWith(APK_SUFFIX)
                && name.length() > SPLIT_PREFIX.length() + APK_SUFFIX.length()
                && !name.contains(".installing.");
    }

    /** True iff {@code apkPath} is a base split with at least one sibling split. */
    public static boolean isSplitSet(String apkPath) {
        if (apkPath == null || apkPath.isEmpty()) return false;
        return !splitsOf(new File(apkPath)).isEmpty();
    }

    /** The split name behind a {@code split_<name>.apk} file ({@code split_ru.apk}
     *  → {@code "ru"}), or null when not a well-formed split apk. */
    public static String splitName(File splitApk) {
        if (splitApk == null) return null;
        String n = splitApk.getName();
        if (!isSplitFileName(n)) return null;
        return n.substring(SPLIT_PREFIX.length(), n.length() - APK_SUFFIX.length());
    }

    /** Names of every entry in {@code splits} that {@link #splitName} accepts;
     *  null when the list is null or no entry qualifies. */
    public static String[] splitNames(List<File> splits) {
        if (splits == null) return null;
        List<String> names = new ArrayList<>();
        for (File f : splits) {
            String n = splitName(f);
            if (n != null) names.add(n);
        }
        // Null rather than an empty array when nothing qualifies; describe relies on that for its
        // "(no splits)" case.
        return names.isEmpty() ? null : names.toArray(new String[0]);
    }

    /** One-line human summary of a base apk's split environment for diagnostics
     *  (base file name + the sibling split names). */
    public static String describe(List<File> apks) {
        if (apks == null || apks.isEmpty()) return "(no apk)";
        // The first entry is taken as the base; splitNames skips it because its name does not
        // start with split_.
        StringBuilder sb = new StringBuilder(apks.get(0).getName());
        String[] names = splitNames(apks);
        if (names == null) return sb.append(" (no splits)").toString();
        sb.append(" + ").append(names.length).append(" split(s): ");
        for (int i = 0; i < names.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(names[i]);
        }
        return sb.toString();
    }
}
