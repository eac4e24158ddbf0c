package com.calvebex.loader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Announces classes that only load because -Xverify:none is set.
 *
 * The list comes from a sidecar file next to classes.jar. When the sidecar is absent or unreadable
 * nothing is reported; this never stops a class from loading.
 */
final class UnverifiedClasses {
    private static final String TAG = "AppClassLoader";
    private static final String SIDECAR = "classes.unverified.txt";

    /** Class names in slash form; set once by [init]. */
    private static volatile Set<String> names;

    // Each class is named once per run.
    private static final Set<String> shouted = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private UnverifiedClasses() {}

    /** Read the sidecar beside the first classes.jar in [urls] that has a readable one. */
    static void init(URL[] urls) {
        // Only the first call with non-null urls reads anything. Later calls return at once.
        if (names != null || urls == null) return;
        Set<String> found = null;
        for (URL u : urls) {
            // Only file URLs whose path ends in classes.jar are considered.
            if (u == null || !"file".equals(u.getProtocol())) continue;
            String path = u.getPath();
            if (path == null || !path.endsWith("classes.jar")) continue;
            try {
                Path p = Paths.get(u.toURI()).resolveSibling(SIDECAR);
                if (Files.isReadable(p)) {
                    found = read(p);
                    break;
                }
            } catch (Exception e) {
                // Any failure stops the search, and the set ends up empty.
                break;
            }
        }
        // An empty set rather than null keeps init from reading again and lets check return early.
        names = found != null ? found : Collections.emptySet();
        if (!names.isEmpty()) {
            NativeLog.w(TAG, "*** " + names.size() + " class(es) in this app CANNOT pass bytecode verification;"
                    + " they load only because -Xverify:none is set. Each will be named on first load. Source: " + SIDECAR);
        }
    }

    // One class name per line; blank lines and lines starting with '#' are skipped.
    private static Set<String> read(Path p) throws Exception {
        Set<String> out = new HashSet<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(Files.newInputStream(p), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                // Dotted names are stored in slash form, as check looks them up.
                out.add(line.replace('.', '/'));
            }
        }
        return out;
    }

    /** Logs an error the first time a listed class is loaded. */
    static void check(String className) {
        // The volatile field is read once so the null and empty tests and the lookup all use the
        // same set.
        Set<String> n = names;
        // Before init runs, nothing is logged.
        if (n == null || n.isEmpty() || className == null) return;
        String key = className.replace('.', '/');
        if (!n.contains(key)) return;
        // add returns false for a name already reported, so each class is logged once even across
        // threads.
        if (!shouted.add(key)) return;
        NativeLog.e(TAG, "*** UNVERIFIABLE CLASS LOADED: " + className
                + " -- this class FAILS HotSpot's bytecode verifier and is running only because"
                + " -Xverify:none is set. If this app misbehaves, suspect this class first."
                + " Re-run debug/dexconv_one.sh on the apk for the reason.");
    }
}
