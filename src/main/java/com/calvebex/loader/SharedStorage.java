/*
 * Lays out the emulated shared storage volume on the host file system and wires it to each app's
 * private volume and to the user's home folders. The per-app volume lives at <androidRoot>/sdcard.
 * When it sits in a <x>/CalveBex/<slot>/sdcard layout, linkSharedVolume gathers folders into the
 * common <x>/CalveBex/sdcard and points relative links back at them, and adoptCanonicalVolume
 * publishes that common volume at one fixed home path, which externalStorageRoot then returns.
 * mapUserFolders swaps Pictures, Movies, Music, Download and Documents for links to home folders,
 * moving existing files with moveNoClobber and journaling each move. Both linking passes take the
 * same .sdcard.lock file lock. Switches come from environment variables where unset, empty or any
 * value not starting with '0' means on.
 */
package com.calvebex.loader;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class SharedStorage {
    private SharedStorage() {}

    public static String hostHome() {
        return HOST_HOME;
    }

    /**
     * Off only when CALVEBEX_SDCARD_UNIFY starts with '0'. Only the first character is checked, so
     * "off" or "false" still read as on. This switch gates ensureDefaultFolders.
     */
    public static boolean unifyEnabled() {
        String v = System.getenv("CALVEBEX_SDCARD_UNIFY");
        return v == null || v.isEmpty() || v.charAt(0) != '0';
    }

    /**
     * Resolved on every call: the system property first, then the environment variable, then a
     * fixed folder under the home directory. A leading "~" or "~/" is replaced by user.home, so
     * "~/emu" with home H becomes H + "/emu", while "~other" is left as written.
     */
    public static String androidRoot() {
        String root = System.getProperty("calvebex.android.root");
        if (root == null || root.isEmpty()) root = System.getenv("CALVEBEX_ANDROID_ROOT");
        if (root == null || root.isEmpty())
            root = System.getProperty("user.home") + "/Library/Caches/Mac.apk/scratch/android";
        if (root.equals("~") || root.startsWith("~/")) {
            String h = System.getProperty("user.home");
            if (h != null && !h.isEmpty()) root = h + root.substring(1);
        }
        return root;
    }

    /**
     * Set only after adoptCanonicalVolume finishes its links, and volatile so externalStorageRoot
     * on any thread sees it without locking. Stays null while adoption is off or has failed.
     */
    private static volatile File sCanonicalVolume;

    /**
     * Before a successful adoption this is the per-app volume. Afterwards it is the fixed
     * canonical path, which resolves through its link to the shared volume.
     */
    public static File externalStorageRoot() {
        File canon = sCanonicalVolume;
        return canon != null ? canon : appVolume();
    }

    public static File appVolume() {
        return new File(androidRoot(), SHARED_VOLUME_DIR);
    }

    /**
     * Uses the same first-character rule as the other switches. Together with sharedVolumeEnabled
     * it gates adoptCanonicalVolume.
     */
    public static boolean onePathEnabled() {
        String v = System.getenv("CALVEBEX_STORAGE_ONE_PATH");
        return v == null || v.isEmpty() || v.charAt(0) != '0';
    }

    /**
     * This is where the shared volume is published as a symbolic link. The fixed part has no space
     * or ".apk", so adoptCanonicalVolume can only reject it because of what the home folder brings
     * in.
     */
    public static File canonicalVolumePath() {
        return new File(HOST_HOME,
                        "Library/Caches/MacApk/storage/emulated/0");
    }

    /**
     * Process-level entry: the second element of selfIdentity is used as the package name,
     * adoption runs for this process's volume, and the result is then handed to the native side. A
     * native failure is only logged and the canonical File is still returned. Any other failure
     * yields null.
     */
    public static synchronized File adoptCanonicalVolume() {
        if (!onePathEnabled() || !sharedVolumeEnabled()) return null;
        try {
            String[] id = SpecialAccessStore.selfIdentity();
            if (id == null) return null;
            File canonical = adoptCanonicalVolume(appVolume(), id[1]);
            if (canonical != null) {
                try {
                    NativeCocoa.setSharedStorageRoot(canonical.getPath());
                } catch (Throwable t) {
                    logQuiet("native shared root not set: " + t);
                }
            }
            return canonical;
        } catch (Throwable t) {
            NativeLog.w(TAG, "adoptCanonicalVolume failed: " + t);
            return null;
        }
    }

    /**
     * Returns null, leaving per-app paths in use, unless all of these hold: the volume is in the
     * CalveBex slot layout, the canonical path has no space or ".apk", and the canonical spot is
     * free or already a link. Every filesystem step runs under the file lock. Any exception there
     * returns null and leaves sCanonicalVolume unchanged.
     */
    static File adoptCanonicalVolume(File slotVolume, String pkg) {
        if (!onePathEnabled() || !sharedVolumeEnabled()) return null;
        Path shared = sharedVolumeFor(slotVolume);
        if (shared == null) return null;
        final java.nio.file.LinkOption NF = java.nio.file.LinkOption.NOFOLLOW_LINKS;
        Path canon = canonicalVolumePath().toPath();
        String canonStr = canon.toString();
        // The check covers the whole string, so a space in the home folder is enough to refuse
        // adoption.
        if (canonStr.indexOf(' ') >= 0 || canonStr.contains(".apk")) {
            logQuiet("one volume path: " + canon + " has a space or \".apk\"; keeping per-app paths");
            return null;
        }
        // File lock next to the shared volume serializes this with other processes touching it.
        Path lock = shared.getParent().resolve(".sdcard.lock");
        try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(lock,
                     java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
             java.nio.channels.FileLock held = ch.lock()) {
            Path slotReal;
            try { slotReal = slotVolume.toPath().toRealPath(); }
            catch (Throwable t) { return null; }
            Files.createDirectories(canon.getParent());
            // An existing link aimed elsewhere is repointed at the shared volume. A real file or
            // folder at the canonical spot is not replaced, and adoption gives up instead.
            if (Files.isSymbolicLink(canon)) {
                if (!Files.readSymbolicLink(canon).equals(shared)) {
                    Files.delete(canon);
                    Files.createSymbolicLink(canon, shared);
                }
            } else if (Files.exists(canon, NF)) {
                logQuiet("one volume path: " + canon + " is not a link; keeping per-app paths");
                return null;
            } else {
                Files.createSymbolicLink(canon, shared);
            }
            // Each app's private Android/<sub>/<pkg> folders stay in its own volume, linked from the shared one.
            for (String sub : new String[]{"data", "obb", "media"}) {
                Path chosen = slotReal.resolve("Android").resolve(sub).resolve(pkg);
                Files.createDirectories(chosen);
                Path home = shared.resolve("Android").resolve(sub);
                Files.createDirectories(home);
                Path link = home.resolve(pkg);
                // A link already aimed at this app's folder is kept and one aimed elsewhere is
                // replaced. A real folder under that name is left, and the loop still goes on to
                // succeed.
                if (Files.isSymbolicLink(link)) {
                    if (Files.readSymbolicLink(link).equals(chosen)) continue;
                    Files.delete(link);
                } else if (Files.exists(link, NF)) {
                    logQuiet("one volume path: " + link + " is a real folder; left alone");
                    continue;
                }
                Files.createSymbolicLink(link, chosen);
            }
        } catch (Throwable t) {
            logQuiet("one volume path: " + t);
            return null;
        }
        // Reached only when the locked block completed. The lock is released before the field is
        // published.
        sCanonicalVolume = canon.toFile();
        logQuiet("one volume path: " + canon + " -> " + shared
                 + " (Android/*/" + pkg + " -> own)");
        return sCanonicalVolume;
    }

    static final String SHARED_VOLUME_DIR = "sdcard";

    public static boolean sharedVolumeEnabled() {
        String v = System.getenv("CALVEBEX_SHARED_SDCARD");
        return v == null || v.isEmpty() || v.charAt(0) != '0';
    }

    static boolean sharedVolumeMigrate() {
        String v = System.getenv("CALVEBEX_SHARED_SDCARD_MIGRATE");
        return v == null || v.isEmpty() || v.charAt(0) != '0';
    }

    // The shared volume sits two levels above the per-app volume, only when that is under a "CalveBex" folder.
    static Path sharedVolumeFor(File slotVolume) {
        try {
            // The real path is taken first, so a volume reached through links is judged by where
            // it actually lives. A missing volume throws here and gives null.
            Path real = slotVolume.toPath().toRealPath();
            Path slot = real.getParent();
            Path slots = slot != null ? slot.getParent() : null;
            if (slots == null || slots.getFileName() == null
                || !"CalveBex".equals(slots.getFileName().toString())) return null;
            if (!real.getFileName().toString().equals(SHARED_VOLUME_DIR)) return null;
            // /x/CalveBex/s1/sdcard gives /x/CalveBex/sdcard. A leaf not named "sdcard" gives null.
            return slots.resolve(SHARED_VOLUME_DIR);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Public entry that, like adoptCanonicalVolume, needs selfIdentity. Returns the number of new
     * links made in the per-app volume, or -1 when the feature is disabled, the app is
     * unidentified or the work failed.
     */
    public static synchronized int linkSharedVolume() {
        if (!sharedVolumeEnabled()) return -1;
        try {
            String[] id = SpecialAccessStore.selfIdentity();
            if (id == null) return -1;
            return linkSharedVolume(appVolume(), id[1]);
        } catch (Throwable t) {
            NativeLog.w(TAG, "linkSharedVolume failed: " + t);
            return -1;
        }
    }

    /**
     * Under the shared lock it creates the shared volume, maps home folders into it, seeds the
     * default folders once, optionally migrates the per-app folders, and then links each shared
     * top-level entry back into the per-app volume. An exception outside the per-link try, such as
     * a failed move during migration, ends the call with -1 before any link is made in this pass.
     */
    static int linkSharedVolume(File slotVolume, String pkg) {
        if (!sharedVolumeEnabled()) return -1;
        Path shared = sharedVolumeFor(slotVolume);
        if (shared == null) return -1;
        final java.nio.file.LinkOption NF = java.nio.file.LinkOption.NOFOLLOW_LINKS;
        final Path slot;
        try { slot = slotVolume.toPath().toRealPath(); }
        catch (Throwable t) { return -1; }
        // Same lock file as adoptCanonicalVolume, so the two passes exclude each other across
        // processes.
        Path lock = shared.getParent().resolve(".sdcard.lock");
        int made = 0;
        try (java.nio.channels.FileChannel ch = java.nio.channels.FileChannel.open(lock,
                     java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
             java.nio.channels.FileLock held = ch.lock()) {
            Files.createDirectories(shared);
            // Runs on the shared volume, so the mapped names there become links to the home
            // folders before the per-app side is linked to them.
            mapUserFolders(shared.toFile(), pkg);
            // This marker sits beside the shared volume, so seeding happens once per CalveBex
            // folder, independently of defaultFoldersMarker. Folders deleted later are not
            // recreated while the marker exists.
            Path seeded = shared.getParent().resolve(".sdcard-default-folders");
            if (!Files.exists(seeded)) {
                for (String d : defaultFolderNames()) {
                    if (d == null || d.isEmpty()) continue;
                    Path sub = shared.resolve(d);
                    if (!Files.exists(sub, NF)) Files.createDirectories(sub);
                }
                // Written only after every folder was made. An exception before this point leaves
                // seeding to the next call.
                Files.write(seeded, new byte[]{'1'});
            }
            if (sharedVolumeMigrate()) {
                // The listing is copied first so that moving entries does not disturb the open
                // directory stream.
                java.util.List<Path> fromSlot = new java.util.ArrayList<>();
                try (java.nio.file.DirectoryStream<Path> in = Files.newDirectoryStream(slot)) {
                    for (Path e : in) fromSlot.add(e);
                }
                for (Path from : fromSlot) {
                    String name = from.getFileName().toString();
                    // Android stays per-app and links are left alone. Loose files remain in the
                    // per-app volume, so only real folders migrate.
                    if (name.equals("Android") || Files.isSymbolicLink(from)
                        || !Files.isDirectory(from, NF)) continue;
                    Path to = shared.resolve(name);
                    // A name missing from the shared volume moves there whole. One already present
                    // is merged file by file, and the emptied per-app folder is removed only if
                    // every file made it across. If the shared entry is not a folder, nothing
                    // moves.
                    if (!Files.exists(to, NF)) {
                        Files.move(from, to);
                        journal(from, to);
                    } else if (Files.isDirectory(to) && mergeInto(from, to, pkg)) {
                        removeEmptyTree(from);
                    }
                }
            }
            java.util.List<Path> leaves = new java.util.ArrayList<>();
            try (java.nio.file.DirectoryStream<Path> in = Files.newDirectoryStream(shared)) {
                for (Path e : in) leaves.add(e);
            }
            // Every top-level shared folder gets a relative link from the per-app volume.
            for (Path leaf : leaves) {
                String name = leaf.getFileName().toString();
                if (name.equals("Android")) continue;
                Path link = slot.resolve(name);
                // Resolved from the link's folder. For a link at /x/CalveBex/s1/sdcard/DCIM, ".." is
                // /x/CalveBex/s1 and "../.." is /x/CalveBex, so it lands on /x/CalveBex/sdcard/DCIM.
                Path rel = Paths.get("..", "..", SHARED_VOLUME_DIR, name);
                try {
                    // An existing link is replaced only when this class recognizes it and the
                    // shared entry is itself a link. For example, per-app Pictures pointing at the
                    // home Pictures, while shared Pictures does too, gets relinked. A real folder
                    // is replaced only if it holds nothing but empty folders, and a plain file
                    // blocks the link.
                    if (Files.isSymbolicLink(link)) {
                        if (Files.readSymbolicLink(link).equals(rel)) continue;
                        if (!(isRecognizedFolderLink(link.toFile()) && Files.isSymbolicLink(leaf)))
                            continue;
                        Files.delete(link);
                    } else if (Files.exists(link, NF)) {
                        if (!Files.isDirectory(link, NF) || !removeEmptyTree(link)) continue;
                    }
                    Files.createSymbolicLink(link, rel);
                    // Only newly created links count, so a volume that is already fully linked
                    // returns 0.
                    made++;
                } catch (Throwable t) {
                    logQuiet("shared volume: linking " + name + " failed: " + t);
                }
            }
            logQuiet("shared volume " + shared + ": " + made + " link(s) made in " + slot);
        } catch (Throwable t) {
            NativeLog.w(TAG, "linkSharedVolume: " + t);
            return -1;
        }
        return made;
    }

    /**
     * True when f links to its shared-volume folder by the relative path. For a USER_FOLDER_MAP
     * name it is also true when f links to the matching home folder, or when f is a host junction
     * to its configured target. readSymbolicLink throws on a non-link; that is swallowed so the
     * map check still runs.
     */
    public static boolean isRecognizedFolderLink(File f) {
        String name = f.getName();
        try {
            if (Files.readSymbolicLink(f.toPath()).equals(Paths.get("..", "..", SHARED_VOLUME_DIR, name)))
                return true;
        } catch (Throwable ignored) {}
        for (String[] e : USER_FOLDER_MAP) {
            if (!e[0].equals(name)) continue;
            if (!Files.isSymbolicLink(f.toPath())) return isHostFolderMapping(f);
            try {
                return Files.readSymbolicLink(f.toPath()).equals(new File(HOST_HOME, e[1]).toPath());
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    private static final String HOST_HOME = System.getProperty("user.home");
    /**
     * Parsed once per process by hostFolderTargets. An empty result is cached too, so the variable
     * is not reread.
     */
    private static volatile Map<String, String> sHostTargets;

    // Parses "name=target|name=target" from the environment once; null when nothing is mapped.
    static Map<String, String> hostFolderTargets() {
        Map<String, String> t = sHostTargets;
        if (t == null) {
            t = new HashMap<String, String>();
            String spec = System.getenv("WINAPK_USER_FOLDER_TARGETS");
            if (spec != null) {
                for (String pair : spec.split("\\|")) {
                    int eq = pair.indexOf('=');
                    // Needs a non-empty name and target. "Pictures=D:\P" maps Pictures, "=x" and
                    // "Music=" are dropped, and "a=b=c" maps a to "b=c" because only the first '='
                    // splits.
                    if (eq > 0 && eq < pair.length() - 1)
                        t.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            sHostTargets = t;
        }
        return t.isEmpty() ? null : t;
    }

    /**
     * True with a backslash separator or when targets are configured. In that case the public
     * mapUserFolders returns -1 without touching anything.
     */
    static boolean hostMapsUserFolders() {
        return File.separatorChar == '\\'
            || System.getenv("WINAPK_USER_FOLDER_TARGETS") != null;
    }

    /**
     * Needs a configured target for f's name and f to be a junction. Both sides are compared after
     * resolving, so differently spelled paths to the same folder match. Any resolution error gives
     * false.
     */
    public static boolean isHostFolderMapping(File f) {
        Map<String, String> targets = hostFolderTargets();
        if (targets == null) return false;
        String target = targets.get(f.getName());
        if (target == null || !isJunction(f.toPath())) return false;
        try {
            return f.toPath().toRealPath().equals(Paths.get(target).toRealPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tests the entry itself, not its target: it must be a directory whose attributes are also
     * marked as other. Unreadable attributes give false.
     */
    public static boolean isJunction(Path p) {
        try {
            BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class,
                java.nio.file.LinkOption.NOFOLLOW_LINKS);
            return a.isDirectory() && a.isOther();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Accepts attributes the caller already read, saving a lookup. A symbolic link counts as a
     * link. A directory-and-other entry counts only when resolving it lands somewhere other than
     * its own name under the resolved parent, compared ignoring case. Errors return true, so
     * walkHostFolder will not descend into an entry it cannot inspect.
     */
    public static boolean isLink(Path p, BasicFileAttributes a) {
        try {
            if (a == null)
                a = Files.readAttributes(p, BasicFileAttributes.class,
                    java.nio.file.LinkOption.NOFOLLOW_LINKS);
            if (a.isSymbolicLink()) return true;
            if (!a.isDirectory() || !a.isOther()) return false;
            Path parent = p.toAbsolutePath().getParent();
            if (parent == null) return false;
            return !p.toRealPath().toString().equalsIgnoreCase(
                parent.toRealPath().resolve(p.getFileName().toString()).toString());
        } catch (Throwable t) {
            return true;
        }
    }

    // Breadth-first walk over visible regular files, not following links; stops after budget files.
    public static long walkHostFolder(Path folder, long budget,
                                      java.util.function.Predicate<Path> shouldDescend,
                                      java.util.function.BiConsumer<Path, BasicFileAttributes> onFile) {
        // Each directory is listed with Files.find at depth 1. The predicate does all the work and
        // always rejects, so the stream only drives iteration. Symbolic links match neither branch
        // and are skipped. Example: budget 3 with five files in the top folder calls onFile three
        // times, returns 3, and leaves queued subfolders unvisited.
        ArrayDeque<Path> queue = new ArrayDeque<>();
        queue.add(folder);
        // A one-element array so the lambda can update the count.
        long[] visited = {0L};
        while (!queue.isEmpty() && visited[0] < budget) {
            Path dir = queue.poll();
            try (Stream<Path> direct = Files.find(dir, 1, (p, a) -> {
                // Depth 0 reports dir itself, which is skipped. Once the budget is reached, the
                // rest of the listing is rejected and nothing more is queued.
                if (p.equals(dir) || visited[0] >= budget) return false;
                if (p.getFileName().toString().startsWith(".")) return false;
                // The DOS hidden and system flags are checked only when the attributes object
                // carries them.
                if (a instanceof DosFileAttributes && ((DosFileAttributes) a).isHidden()) return false;
                if (a instanceof DosFileAttributes && ((DosFileAttributes) a).isSystem()) return false;
                if (a.isDirectory()) {
                    if (!isLink(p, a) && shouldDescend.test(p)) queue.add(p);
                } else if (a.isRegularFile()) {
                    visited[0]++;
                    onFile.accept(p, a);
                }
                return false;
            })) {
                // An exception from listing, shouldDescend or onFile abandons only the rest of
                // this directory. The walk continues with the next queued one.
                direct.forEach(p -> {});
            } catch (Throwable ignored) {}
        }
        return visited[0];
    }

    private static final String TAG = "SharedStorage";

    /**
     * Pairs each volume folder name with the home folder it maps to. Download maps to Downloads,
     * and the rest keep their names.
     */
    static final String[][] USER_FOLDER_MAP = {
        {"Pictures", "Pictures"},
        {"Movies", "Movies"},
        {"Music", "Music"},
        {"Download", "Downloads"},
        {"Documents", "Documents"},
    };

    /**
     * A non-empty CALVEBEX_USER_FOLDERS decides by its first character and overrides the settings
     * file. Otherwise the feature is on unless the settings file says off.
     */
    public static boolean userFoldersEnabled() {
        String v = System.getenv("CALVEBEX_USER_FOLDERS");
        if (v != null && !v.isEmpty()) return v.charAt(0) != '0';
        return !userFoldersSettingOff();
    }

    public static File userFoldersOffFile() {
        return new File(HOST_HOME, "Library/Application Support/Mac.apk/user-folders-off");
    }

    /**
     * Consulted only when CALVEBEX_USER_FOLDERS is unset or empty. Then the presence of the off
     * file, not its contents, means off.
     */
    static boolean userFoldersSettingOff() {
        String env = System.getenv("CALVEBEX_USER_FOLDERS");
        if (env != null && !env.isEmpty()) return false;
        // CALVEBEX_USER_FOLDERS_SETTING=0 makes the settings file be ignored.
        if ("0".equals(System.getenv("CALVEBEX_USER_FOLDERS_SETTING"))) return false;
        return userFoldersOffFile().exists();
    }

    /**
     * Reverses mapUserFolders. A link aimed exactly at the home folder is swapped for an empty
     * real folder, and its files stay in the home folder. Other links and real folders are left.
     * Returns how many were swapped.
     */
    static int unmapUserFolders(File volume) {
        Path vol = volume.toPath();
        int done = 0;
        for (String[] entry : USER_FOLDER_MAP) {
            Path link = vol.resolve(entry[0]);
            Path host = new File(HOST_HOME, entry[1]).toPath();
            try {
                if (!Files.isSymbolicLink(link)) continue;
                java.nio.file.Path current = Files.readSymbolicLink(link);
                if (!current.equals(host)) continue;
                Files.delete(link);
                Files.createDirectory(link);
                done++;
                logQuiet("unmapped " + link + " (Settings: Mac folders off); its files stay in " + host);
            } catch (Throwable t) {
                logQuiet("unmapping " + entry[0] + " failed: " + t);
            }
        }
        return done;
    }

    public static File userFolderJournal() {
        return new File(androidRoot(), "data/system/storage/usermap-journal.tsv");
    }

    /**
     * With CALVEBEX_USER_FOLDERS unset, userFoldersEnabled equals !userFoldersSettingOff, so the
     * second test never returns. Only an explicit value starting with '0' stops here. When the
     * settings file says off, the call goes on so the inner method can unmap.
     */
    public static synchronized int mapUserFolders() {
        if (hostMapsUserFolders()) return -1;
        if (!userFoldersEnabled() && !userFoldersSettingOff()) return -1;
        try {
            String[] id = SpecialAccessStore.selfIdentity();
            if (id == null) return -1;
            return mapUserFolders(appVolume(), id[1]);
        } catch (Throwable t) {
            NativeLog.w(TAG, "mapUserFolders failed: " + t);
            return -1;
        }
    }

    /**
     * Works on the given volume: the per-app one here, or the shared one from linkSharedVolume.
     * Returns how many links were newly made. Each folder is handled on its own, so one failure is
     * logged and the others continue.
     */
    static int mapUserFolders(File volume, String pkg) {
        if (userFoldersSettingOff()) { unmapUserFolders(volume); return -1; }
        if (!userFoldersEnabled()) return -1;
        Path vol = volume.toPath();
        // The mkdirs result is ignored; the isDirectory check below decides.
        volume.mkdirs();
        if (!volume.isDirectory()) return -1;
        int linked = 0;
        for (String[] entry : USER_FOLDER_MAP) {
            Path link = vol.resolve(entry[0]);
            Path host = new File(HOST_HOME, entry[1]).toPath();
            try {
                if (!Files.isDirectory(host)) {
                    logQuiet("user folder " + host + " missing; "
                        + entry[0] + " stays in the volume");
                    continue;
                }
                // Checked before the symlink test so a host junction is neither merged nor
                // replaced.
                if (isJunction(link)) {
                    logQuiet("left alone: " + link + " is a junction (the Windows host's)");
                    continue;
                }
                if (Files.isSymbolicLink(link)) {
                    java.nio.file.Path current = Files.readSymbolicLink(link);
                    // A link that already points to the right place is done and is not counted.
                    if (current.equals(host)) continue;
                    logQuiet("left alone: " + link + " -> " + current + " (not ours to change)");
                    continue;
                }
                // A real folder is first emptied into the host folder, then replaced by the link.
                if (Files.exists(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isDirectory(link, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                        logQuiet("left alone: " + link + " is not a directory");
                        continue;
                    }
                    // A partial merge leaves the real folder in place. Files already moved stay in
                    // the home folder, and a later call retries the rest.
                    if (!mergeInto(link, host, pkg)) {
                        logQuiet(entry[0] + ": not every file could move into " + host
                            + "; it stays a real folder until a later launch finishes");
                        continue;
                    }
                    // Removes the nested empty folders the merge left behind. Any leftover file
                    // keeps the real folder.
                    if (!removeEmptyTree(link)) {
                        logQuiet(entry[0] + ": not empty after the move; left as a real folder");
                        continue;
                    }
                }
                Files.createSymbolicLink(link, host);
                linked++;
                logQuiet("mapped " + link + " -> " + host);
            } catch (Throwable t) {
                logQuiet("mapping " + entry[0] + " failed: " + t);
            }
        }
        return linked;
    }

    /**
     * Where both sides have a folder of the same name, the merge descends. Otherwise the entry
     * moves as a whole under a free name. Returns true only when every entry moved; an unlistable
     * src gives false.
     */
    private static boolean mergeInto(Path src, Path dest, String pkg) {
        boolean complete = true;
        java.util.List<Path> kids = new java.util.ArrayList<>();
        try (java.nio.file.DirectoryStream<Path> in = Files.newDirectoryStream(src)) {
            for (Path p : in) kids.add(p);
        } catch (Throwable t) {
            return false;
        }
        for (Path kid : kids) {
            Path target = dest.resolve(kid.getFileName().toString());
            if (Files.isDirectory(kid, java.nio.file.LinkOption.NOFOLLOW_LINKS)
                && Files.isDirectory(target, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                if (!mergeInto(kid, target, pkg)) complete = false;
                continue;
            }
            if (!moveNoClobber(kid, dest, pkg)) complete = false;
        }
        return complete;
    }

    // Moves src into destDir under a free name; regular files go by hard link then unlink so nothing is overwritten.
    private static boolean moveNoClobber(Path src, Path destDir, String pkg) {
        String name = src.getFileName().toString();
        // Regular files take the link-then-delete route. Folders and links use an atomic move
        // instead.
        boolean hardlinkable = Files.isRegularFile(src, java.nio.file.LinkOption.NOFOLLOW_LINKS);
        // Tries the plain name, then collisionName with 1 to 999, so at most 1000 names. If all
        // are taken it returns false.
        for (int i = 0; i < 1000; i++) {
            String candidate = i == 0 ? name : collisionName(name, pkg, i);
            Path to = destDir.resolve(candidate);
            // A taken name is skipped. If one appears between this check and the link or move,
            // FileAlreadyExistsException also moves on to the next name.
            if (Files.exists(to, java.nio.file.LinkOption.NOFOLLOW_LINKS)) continue;
            try {
                if (hardlinkable) {
                    // createLink fails when to already exists, so an existing file is never
                    // replaced.
                    Files.createLink(to, src);
                    try {
                        Files.delete(src);
                    } catch (Throwable t) {
                        try {
                            // When src cannot be removed, the new hard link is dropped again so
                            // the file does not end up in both places.
                            if (Files.isSameFile(to, src)) Files.delete(to);
                        } catch (Throwable ignored) {}
                        logQuiet("could not unlink " + src + " after linking into " + to + ": " + t);
                        return false;
                    }
                } else {
                    Files.move(src, to, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                }
                journal(src, to);
                return true;
            } catch (java.nio.file.FileAlreadyExistsException again) {
            } catch (Throwable t) {
                logQuiet("could not move " + src + " -> " + to + ": " + t);
                return false;
            }
        }
        return false;
    }

    /**
     * With pkg p, "a.jpg" gives "a (from p).jpg" for n=1 and "a (from p) 2.jpg" for n=2.
     * ".nomedia" has its dot at index 0, so it is not split and becomes ".nomedia (from p)".
     */
    static String collisionName(String name, String pkg, int n) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        return stem + " (from " + pkg + ")" + (n > 1 ? " " + n : "") + ext;
    }

    // Deletes dir only if it holds nothing but (recursively) empty folders.
    private static boolean removeEmptyTree(Path dir) {
        java.util.List<Path> kids = new java.util.ArrayList<>();
        try (java.nio.file.DirectoryStream<Path> in = Files.newDirectoryStream(dir)) {
            for (Path p : in) kids.add(p);
        } catch (Throwable t) {
            return false;
        }
        // Children are removed as they are checked, so empty subfolders listed before a file may
        // already be gone when false is returned.
        for (Path kid : kids) {
            if (!Files.isDirectory(kid, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return false;
            if (!removeEmptyTree(kid)) return false;
        }
        try {
            Files.delete(dir);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Appends one tab-separated line per move: seconds since the epoch, source, destination.
     * Errors are swallowed so a move never fails because of its journal.
     */
    private static void journal(Path from, Path to) {
        try {
            File f = userFolderJournal();
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write((System.currentTimeMillis() / 1000 + "\t" + from + "\t" + to + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {}
    }

    private static void logQuiet(String message) {
        try {
            NativeLog.i(TAG, message);
        } catch (Throwable linkageError) {
            // Reached when NativeLog cannot be used. Messages then go to stderr only when
            // CALVEBEX_USERFOLDERS_TRACE is set.
            if (System.getenv("CALVEBEX_USERFOLDERS_TRACE") != null)
                System.err.println(message);
        }
    }

    /**
     * Standard Android public folder names. Callers skip any null or empty entry.
     */
    static String[] defaultFolderNames() {
        return new String[]{
            Environment.DIRECTORY_MUSIC,
            Environment.DIRECTORY_PODCASTS,
            Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_ALARMS,
            Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_PICTURES,
            Environment.DIRECTORY_MOVIES,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_DCIM,
            Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_AUDIOBOOKS,
            Environment.DIRECTORY_RECORDINGS,
        };
    }

    /**
     * Marker under the Android root. Once it exists, ensureDefaultFolders does nothing.
     */
    public static File defaultFoldersMarker() {
        return new File(androidRoot(), "data/system/storage/created_default_folders_emulated_0");
    }

    /**
     * Creates the missing default folders in the per-app volume once, then writes the marker even
     * if nothing was created. Returns the number created, or -1 in four cases: unify is off, the
     * marker exists, the volume is unusable, or an error occurs. Unlike the seeding in
     * linkSharedVolume, it takes no file lock.
     */
    public static synchronized int ensureDefaultFolders() {
        if (!unifyEnabled()) return -1;
        try {
            File marker = defaultFoldersMarker();
            if (marker.exists()) return -1;
            File root = appVolume();
            root.mkdirs();
            if (!root.isDirectory()) {
                NativeLog.w(TAG, "shared storage root unusable, default folders skipped: " + root);
                return -1;
            }
            int created = 0;
            for (String name : defaultFolderNames()) {
                if (name == null || name.isEmpty()) continue;
                File d = new File(root, name);
                // Counts only folders this call made. Existing folders and ones that fail to be
                // created are not counted.
                if (!d.exists() && d.mkdirs()) created++;
            }
            File parent = marker.getParentFile();
            if (parent != null) parent.mkdirs();
            try (FileOutputStream out = new FileOutputStream(marker)) {
                out.write('1');
            }
            NativeLog.i(TAG, "default folders ensured on " + root + " (created " + created + ")");
            return created;
        } catch (Throwable t) {
            NativeLog.w(TAG, "ensureDefaultFolders failed: " + t);
            return -1;
        }
    }
}
