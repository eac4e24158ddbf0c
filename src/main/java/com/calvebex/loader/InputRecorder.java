package com.calvebex.loader;

import android.content.res.Resources;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Opt-in input recorder: writes the app's pointer, trackpad-gesture and key
 * input as a timestamped "inputrec" file that {@link Replay} can check and
 * replay.
 *
 * Enabled when CALVEBEX_RECORD_INPUT is set (a directory or a *.inject path;
 * "0" turns it off), or, without it, when {@code recordings/ENABLED} exists
 * in the default folder and the runtime runs from an installed bundle;
 * CALVEBEX_INJECT_FILE, CALVEBEX_DEBUG_AUTOCLICK and CALVEBEX_DEBUG_AUTOKEY keep
 * that default off. The default destination is
 * {@code ~/Library/Application Support/Mac.apk/recordings/} (mode 0700).
 * Each session is one 0600 file, header first.
 *
 * Pointer and gesture coordinates are written as Android surface pixels.
 *
 * Privacy: text typed into a password field is never written. While
 * InputMethodManager.calvebexPasswordTargetActive() says a password field is
 * the IME's target, every keyev with a printable character is dropped and
 * counted; one "type-redacted N" line appears before the next retained
 * event or at the session's end. Only keyev is ever gated.
 */
public final class InputRecorder {

    /** Log tag. */
    private static final String TAG = "Mac.apk.InputRec";

    /** The inputrec format version this writer emits. */
    static final int FORMAT = 1;

    /** Per-package recording limit applied when a new session starts. */
    static final int KEEP_PER_APP = 20;

    /** Cap for the whole recordings directory, enforced before each
     *  session starts so one recording can always finish. */
    static final long DIR_CAP_BYTES = 64L << 20;

    /** Safety cap for one session. On reaching it the recorder writes a
     *  "# recording stopped" comment, closes, and never writes again. */
    static final long FILE_CAP_BYTES = 16L << 20;

    /** True when recording is enabled for this process. */
    static final boolean ON;

    /** The CALVEBEX_RECORD_INPUT destination (a directory or a *.inject
     *  path), or null for the default folder. */
    private static final String SPEC;

    /** Number of calls into the recording hooks. */
    static final AtomicInteger HOOK_CALLS = new AtomicInteger();

    /** --- session state, all synchronized on InputRecorder.class --- */
    private static String sPkg = "unknown";
    private static long sT0;                       // 0 until the first activity anchors it
    private static Writer sOut;
    private static Path sPath;
    private static boolean sDead;                  // cap reached or IO broke: never write again
    private static long sBytes;
    private static int sEvents;
    private static float sWinW = -1, sWinH = -1;   // last recorded window size
    private static int sRedacted;                  // keyevs dropped by the password gate
    private static long sRedactedAt;               // when the current redaction run began
    private static final HashSet<String> sNoted = new HashSet<>();
    private static final List<String> sPendingNotes = new ArrayList<>();  // before the header exists

    private InputRecorder() {}

    static {
        String spec;
        boolean on;
        String v = System.getenv("CALVEBEX_RECORD_INPUT");
        if (v != null && !v.isEmpty()) {
            // An empty value counts as unset. "0" disables recording outright, without falling
            // back to the ENABLED file.
            spec = "0".equals(v) ? null : v;
            on = spec != null;
        } else {
            spec = null;
            on = enabledByFolder();
        }
        ON = on;
        SPEC = spec;
    }

    /** Default switch: an ENABLED file in the recordings folder arms
     *  recording, but only for an installed bundle and only while none of
     *  the input-driver variables is set. */
    private static boolean enabledByFolder() {
        // Any of these drivers keeps the default recording off.
        for (String env : new String[]{"CALVEBEX_INJECT_FILE", "CALVEBEX_DEBUG_AUTOCLICK", "CALVEBEX_DEBUG_AUTOKEY"}) {
            String v = System.getenv(env);
            if (v != null && !v.isEmpty()) return false;
        }
        if (!isInstalledBundleRoot(System.getProperty("calvebex.android.root"))) return false;
        try {
            // A failure to resolve the home folder or to check the file leaves recording off.
            return Files.exists(recordingsDir().resolve("ENABLED"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True when the path, trailing slashes ignored, ends in
     *  ".app/Contents/android". */
    static boolean isInstalledBundleRoot(String root) {
        if (root == null) return false;
        String r = root;
        while (r.length() > 1 && r.endsWith("/")) r = r.substring(0, r.length() - 1);
        return r.endsWith(".app/Contents/android");
    }

    /** The default recordings folder. */
    static Path recordingsDir() {
        return Paths.get(System.getProperty("user.home"),
                "Library", "Application Support", "Mac.apk", "recordings");
    }

    /** Records the package name for path and header, starts a daemon
     *  thread that anchors the time base at the first activity, and
     *  registers the closing shutdown hook. Does nothing while ON is
     *  false. */
    public static void start(String packageName) {
        if (!ON) return;
        synchronized (InputRecorder.class) {
            if (packageName != null && !packageName.isEmpty()) sPkg = packageName;
        }
        // Poll until the first activity exists, then fix time zero.
        Thread anchor = new Thread(() -> {
            try {
                while (ActivityHost.peek() == null) Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (InputRecorder.class) {
                if (sT0 == 0) sT0 = System.nanoTime();
            }
        }, "calvebex-inputrec-anchor");
        // A daemon thread so the poll never keeps the process alive.
        anchor.setDaemon(true);
        anchor.start();
        try {
            // Registration fails once shutdown has begun; recording then still works but has no
            // closing trailer.
            Runtime.getRuntime().addShutdownHook(new Thread(InputRecorder::close,
                    "calvebex-inputrec-close"));
        } catch (Throwable ignored) {}
        // Say where the recording goes.
        NativeLog.i(TAG, "input recording ON -> "
                + (SPEC != null ? SPEC
                        : recordingsDir() + "/" + sanitize(sPkg) + "_<time>.inject")
                + " ("
                + (SPEC != null ? "CALVEBEX_RECORD_INPUT" : "recordings/ENABLED")
                + "); text typed into a password field is never written");
    }

    /** Pointer event. Coordinates arrive as view-local points and leave
     *  as flipped surface pixels. */
    static void pointer(int action, float xPt, float yPt, float winWPts, float winHPts) {
        HOOK_CALLS.incrementAndGet();
        float k = TouchDispatcher.calvebexBackingScale();
        float px = xPt * k;
        // Y is flipped from the window's bottom-left origin and scaled to pixels. For example,
        // winH 800, y 100 and scale 2 give py (800 - 100) * 2 = 1400.
        float py = (winHPts - yPt) * k;
        synchronized (InputRecorder.class) {
            // Pointer events pass their window size so the header can use it. Key and gesture
            // events pass -1, and ready() then asks NativeCocoa instead.
            if (!ready(winWPts, winHPts)) return;
            // A "window" line is written only when either side moves by more than half a point, so
            // jitter from float rounding does not repeat it.
            if (Math.abs(winWPts - sWinW) > 0.5f || Math.abs(winHPts - sWinH) > 0.5f) {
                sWinW = winWPts;
                sWinH = winHPts;
                emit("window " + num(winWPts) + " " + num(winHPts));
            }
            emit("ptr " + action + " " + num(px) + " " + num(py));
        }
    }

    /** Key event; printable keys are redacted while a password field is
     *  the target. */
    static void key(int action, int keyCode, int unicode, int metaState) {
        HOOK_CALLS.incrementAndGet();
        synchronized (InputRecorder.class) {
            if (!ready(-1, -1)) return;
            if (passwordTarget() && !passwordSafeKey(keyCode, unicode)) {
                // Only key-downs with a printable character are counted. Their key-ups, and
                // non-printable keys outside the allowed list, are dropped without being counted.
                if (action == 0 && unicode >= 0x20 && unicode != 0x7f) {
                    // Only the first dropped key-down of a run records its start time, so
                    // "type-redacted N" carries the time of the first hidden character, which
                    // still follows the previous retained line.
                    if (sRedacted++ == 0) sRedactedAt = elapsedMs();
                }
                return;
            }
            emit("keyev " + action + " " + keyCode + " " + unicode + " " + metaState);
        }
    }

    /** Trackpad gestures: one mptr row per Motion. */
    static void motions(List<TrackpadGestureMapper.Motion> list) {
        HOOK_CALLS.incrementAndGet();
        synchronized (InputRecorder.class) {
            if (!ready(-1, -1)) return;
            for (TrackpadGestureMapper.Motion m : list) {
                StringBuilder sb = new StringBuilder("mptr ")
                        .append(m.action).append(' ').append(m.index);
                for (int i = 0; i < m.ids.length; i++) {
                    sb.append(' ').append(m.ids[i]).append(':')
                            .append(num(m.xs[i])).append(':').append(num(m.ys[i]));
                }
                emit(sb.toString());
            }
        }
    }

    /** One "# not recorded: ..." line per distinct event kind; notes made
     *  before the file exists are held until the header is written. */
    static void unrecorded(String what) {
        HOOK_CALLS.incrementAndGet();
        synchronized (InputRecorder.class) {
            // Each distinct text is noted once per process, even across the pre-header wait. Once
            // the session is dead, nothing is noted.
            if (sDead || !sNoted.add(what)) return;
            String line = "# +" + (sT0 == 0 ? 0 : Math.max(0,
                    (System.nanoTime() - sT0) / 1_000_000L)) + " not recorded: "
                    + what.replace('\n', ' ') + "\n";
            if (sOut == null) {
                sPendingNotes.add(line);
                return;
            }
            try {
                sOut.write(line);
                sOut.flush();
            } catch (IOException e) {
                fail(e);
            }
        }
    }

    /** Flush the redaction trailer and close the session (shutdown hook).
     *  Every line is flushed as written, so an abrupt exit leaves a
     *  readable file. */
    static void close() {
        synchronized (InputRecorder.class) {
            if (sOut == null) return;
            try {
                flushRedacted();
                write(elapsedMs(), "inputrec-end events=" + sEvents);
                // write() may have hit the file cap and closed the stream already, so sOut is
                // checked again.
                if (sOut != null) sOut.close();
            } catch (IOException ignored) {
            } finally {
                sOut = null;
                // Marking the session dead stops a later hook call from opening a second file
                // after shutdown.
                sDead = true;
            }
        }
    }

    /** The live recording's path, or null. */
    static synchronized Path path() {
        return sPath;
    }

    // ---- the privacy gate ----

    /** True while a password field is the IME's target; false when the
     *  check itself throws. */
    static boolean passwordTarget() {
        try {
            return android.app.MacApkFramework.calvebexPasswordTargetActive();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Non-printable navigation and editing keys that may still be
     *  recorded while the password gate is up; every printable character
     *  is dropped. */
    static boolean passwordSafeKey(int keyCode, int unicode) {
        // Any printable character, 0x20 and up except DEL (0x7f), is refused before the key code
        // is looked at, so an allowed key that carries text is still dropped.
        if (unicode >= 0x20 && unicode != 0x7f) return false;
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_BACK:
            case android.view.KeyEvent.KEYCODE_DEL:
            case android.view.KeyEvent.KEYCODE_FORWARD_DEL:
            case android.view.KeyEvent.KEYCODE_ENTER:
            case android.view.KeyEvent.KEYCODE_ESCAPE:
            case android.view.KeyEvent.KEYCODE_TAB:
            case android.view.KeyEvent.KEYCODE_MOVE_HOME:
            case android.view.KeyEvent.KEYCODE_MOVE_END:
            case android.view.KeyEvent.KEYCODE_DPAD_UP:
            case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
            case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
            case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
            case android.view.KeyEvent.KEYCODE_PAGE_UP:
            case android.view.KeyEvent.KEYCODE_PAGE_DOWN:
            case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
            case android.view.KeyEvent.KEYCODE_NUMPAD_ENTER:
                return true;
            default:
                return false;
        }
    }

    // ---- writing ----

    /** Write one body line, preceded by any pending redaction marker. */
    private static void emit(String line) {
        flushRedacted();
        write(elapsedMs(), line);
    }

    /** The redaction run closes at the first retained line behind it, or
     *  at the session's end - a trailing run must never vanish. */
    private static void flushRedacted() {
        if (sRedacted <= 0) return;
        int n = sRedacted;
        sRedacted = 0;
        write(sRedactedAt, "type-redacted " + n);
    }

    /** Write and flush one timestamped line; stops the session at the
     *  file cap. */
    private static void write(long ms, String body) {
        if (sOut == null) return;
        try {
            String line = "+" + ms + " " + body + "\n";
            sOut.write(line);
            sOut.flush();
            // sEvents counts every timestamped line, including "type-redacted" and the end line.
            sBytes += line.length();
            sEvents++;
            // The cap is checked after the line is written, so a file can pass FILE_CAP_BYTES (16
            // MiB, 16,777,216) by one line plus the stop comment.
            if (sBytes > FILE_CAP_BYTES) {
                sOut.write("# recording stopped: " + FILE_CAP_BYTES + "-byte cap reached\n");
                sOut.close();
                sOut = null;
                sDead = true;
                NativeLog.w(TAG, "input recording stopped at the " + FILE_CAP_BYTES
                        + "-byte cap: " + sPath);
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    /** A recorder IO failure disables recording for the session instead
     *  of touching the input path. */
    private static void fail(IOException e) {
        NativeLog.w(TAG, "input recording disabled: " + e);
        try {
            if (sOut != null) sOut.close();
        } catch (IOException ignored) {}
        sOut = null;
        // sDead stops ready() from ever trying to open a new file for this process.
        sDead = true;
    }

    private static long elapsedMs() {
        long now = System.nanoTime();
        // When an event arrives before the anchor thread sees an activity, that event becomes time
        // zero and the poller then leaves sT0 alone.
        if (sT0 == 0) sT0 = now;   // the first event anchors time when the poller has not yet
        return Math.max(0, (now - sT0) / 1_000_000L);
    }

    /** %.2f with trailing zeros trimmed. */
    static String num(float v) {
        // Locale.ROOT keeps '.' as the decimal mark whatever the user's locale, so the file parses
        // the same everywhere.
        String s = String.format(Locale.ROOT, "%.2f", v);
        if (s.indexOf('.') >= 0) {
            int e = s.length();
            while (s.charAt(e - 1) == '0') e--;
            if (s.charAt(e - 1) == '.') e--;
            s = s.substring(0, e);
        }
        // Trailing zeros and then a bare dot are trimmed: 1.50 gives "1.5" and 2.00 gives "2". A
        // tiny negative such as -0.001 formats as "-0.00", which is trimmed to "-0" and written as
        // "0".
        return "-0".equals(s) ? "0" : s;
    }

    /** Keeps ASCII letters, digits, '.' and '-'; anything else becomes
     *  '_' so the value cannot change the file's grammar. */
    private static String sanitize(String pkg) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pkg.length(); i++) {
            char c = pkg.charAt(i);
            sb.append((Character.isLetterOrDigit(c) && c < 0x80) || c == '.' || c == '-'
                    ? c : '_');
        }
        // A name that is empty falls back to "unknown", so the file name never starts with '_'.
        return sb.length() == 0 ? "unknown" : sb.toString();
    }

    /** First-event setup and the dead-session guard: opens the file once
     *  (0600), writes the header, drains the pre-header notes. Runs under
     *  the lock. Returns false when nothing may be written. */
    private static boolean ready(float winWPts, float winHPts) {
        // Once a session is open, each event costs only this check.
        if (sOut != null) return true;
        if (sDead) return false;
        Writer w = null;
        try {
            Path p = target();
            w = new OutputStreamWriter(Channels.newOutputStream(
                    Files.newByteChannel(p,
                            EnumSet.of(StandardOpenOption.CREATE,
                                    StandardOpenOption.TRUNCATE_EXISTING,
                                    StandardOpenOption.WRITE),
                            PosixFilePermissions.asFileAttribute(FILE_0600))),
                    StandardCharsets.UTF_8);
            // newByteChannel applies the set only at creation; re-assert
            // for the truncate-existing case.
            Files.setPosixFilePermissions(p, FILE_0600);
            sOut = w;
            sPath = p;
            // A valid pointer window size wins. Otherwise the phone size from NativeCocoa is used,
            // and the header then shows "?" when neither is known.
            if (winWPts > 0 && winHPts > 0) {
                sWinW = winWPts;
                sWinH = winHPts;
            } else {
                try {
                    sWinW = NativeCocoa.phoneWidth();
                    sWinH = NativeCocoa.phoneHeight();
                } catch (Throwable t) {
                    sWinW = sWinH = -1;   // size unknown; a later pointer writes it
                }
            }
            sOut.write(header()
                    + "\n# Mac.apk input recording (docs/input-recorder_2026-10-01.md). "
                    + "+<ms> = ms after the app's first activity; ptr/mptr coordinates are "
                    + "Android surface pixels.\n"
                    + "# Replay: debug/drive_app.sh replay <this file>, or "
                    + "CALVEBEX_EXTERNAL_URLS=0 CALVEBEX_INJECT_FILE=<this file> "
                    + "(replayed once, read-only).\n"
                    + "# Text typed into a password field is never written: it is "
                    + "type-redacted <n>.\n");
            // Notes made before the file existed are written after the header and in arrival
            // order; each carries "+0" if the clock had not started.
            for (String note : sPendingNotes) sOut.write(note);
            sPendingNotes.clear();
            sOut.flush();
            NativeLog.i(TAG, "input recording -> " + p);
            return true;
        } catch (IOException | RuntimeException e) {
            NativeLog.w(TAG, "input recording could not start: " + e);
            if (w != null) {
                try {
                    w.close();
                } catch (IOException ignored) {}
            }
            sOut = null;
            // A failed open is final for the process; events are never retried against the file
            // system.
            sDead = true;
            return false;
        }
    }

    private static String header() {
        float k = TouchDispatcher.calvebexBackingScale();
        String density = "?";
        try {
            // Falls back to "?" where the system resources are unavailable.
            density = num(Resources.getSystem()
                    .getDisplayMetrics().density);
        } catch (Throwable ignored) {}
        boolean known = sWinW > 0 && sWinH > 0;
        String win = known ? num(sWinW) + "x" + num(sWinH) : "?";
        // The surface is the window in points times the scale, rounded. For example, 400x800 at
        // scale 2 gives 800x1600. A square window reports portrait.
        String surface = known ? (Math.round(sWinW * k) + "x" + Math.round(sWinH * k)) : "?";
        String orient = !known ? "?" : (sWinW > sWinH ? "landscape" : "portrait");
        return "inputrec " + FORMAT
                + " package=" + sanitize(sPkg)
                + " window=" + win
                + " scale=" + num(k)
                + " surface=" + surface
                + " density=" + density
                + " orientation=" + orient
                + " version=" + System.getProperty("calvebex.runtime.version", "?")
                + " created=" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
                        .format(new Date());
    }

    /** Resolve the session's target: the spec as a directory (or the
     *  default folder), where old recordings are pruned first, or the
     *  spec as an explicit file path. */
    private static Path target() throws IOException {
        if (SPEC != null) {
            Path p = Paths.get(SPEC);
            // A spec ending in "/" is treated as a directory even when it does not exist yet;
            // inFolder creates it.
            if (SPEC.endsWith("/") || Files.isDirectory(p)) return inFolder(p);
            Path dir = p.toAbsolutePath().getParent();
            // Only the parent is created for an explicit file, and a file already at that path is
            // truncated by ready().
            if (dir != null && !Files.isDirectory(dir)) mkdir700(dir);
            return p;   // explicit file: truncated like any capture
        }
        return inFolder(recordingsDir());
    }

    /** Creates the directory and restricts it to 0700; a failure to set
     *  the permissions is ignored. */
    private static void mkdir700(Path dir) throws IOException {
        Files.createDirectories(dir);
        try {
            Files.setPosixFilePermissions(dir, DIR_0700);
        } catch (IOException ignored) {
        }
    }

    private static final Set<PosixFilePermission> FILE_0600 =
            PosixFilePermissions.fromString("rw-------");
    private static final Set<PosixFilePermission> DIR_0700 =
            PosixFilePermissions.fromString("rwx------");

    private static Path inFolder(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) mkdir700(dir);
        String pkg = sanitize(sPkg);
        prune(dir, pkg);
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        Path p = dir.resolve(pkg + "_" + stamp + ".inject");
        // Sessions started in the same second get suffixes -2 through -99, which isRecordingName
        // and prune both accept.
        for (int n = 2; Files.exists(p) && n < 100; n++)   // two runs in one second
            p = dir.resolve(pkg + "_" + stamp + "-" + n + ".inject");
        return p;
    }

    /** The session-file name grammar: package_yyyyMMdd-HHmmss[-n].inject. */
    static boolean isRecordingName(String base) {
        // The character class matches what sanitize() can produce, including '_', so every file
        // this recorder names is later found by prune.
        return base.matches("[A-Za-z0-9._-]+_\\d{8}-\\d{6}(-\\d+)?\\.inject");
    }

    /** Both rules of the lifecycle in one pass, before a new session is
     *  created: keep fewer than KEEP_PER_APP of the package's own files,
     *  then delete the oldest files of any package until the directory
     *  leaves room for one more full session under DIR_CAP_BYTES. Only
     *  files named like recordings are touched. */
    static void prune(Path dir, String pkg) {
        List<Path> files = new ArrayList<>();
        // A failure to list skips the prune; the capture still proceeds.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                if (isRecordingName(p.getFileName().toString())) files.add(p);
            }
        } catch (IOException e) {
            return;
        }
        // Read each modification time once, before sorting.
        Map<Path, Long> mtime = new HashMap<>();
        for (Path p : files) {
            try {
                mtime.put(p, Files.getLastModifiedTime(p).toMillis());
            } catch (IOException e) {
                // A time of 0 sorts the file last in the newest-first order, which puts it first
                // in line for the size cap.
                mtime.put(p, 0L);   // unreadable: sorts as oldest
            }
        }
        // Newest first.
        files.sort((a, b) -> Long.compare(mtime.get(b), mtime.get(a)));
        int own = 0;
        // Exact session-file grammar for this package, so packages sharing
        // a name prefix do not evict each other.
        Pattern sessionFile = Pattern.compile(
                Pattern.quote(pkg) + "_\\d{8}-\\d{6}(-\\d+)?\\.inject");
        List<Path> survivors = new ArrayList<>();
        for (Path p : files) {
            if (sessionFile.matcher(p.getFileName().toString()).matches()
                    && ++own >= KEEP_PER_APP) {
                del(p);   // exact-match and at-or-over
            } else {
                survivors.add(p);
            }
        }
        long total = 0;
        for (Path p : survivors) {
            try {
                // A file whose size cannot be read adds nothing to the total.
                total += Files.size(p);
            } catch (IOException ignored) {}
        }
        // Oldest first, until a full session still fits under the cap.
        for (int i = survivors.size() - 1; i >= 0 && total > DIR_CAP_BYTES - FILE_CAP_BYTES; i--) {
            try {
                total -= Files.size(survivors.get(i));
            } catch (IOException ignored) {}
            del(survivors.get(i));
        }
    }

    private static void del(Path p) {
        try {
            Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    // ---- replay ----

    /** What replay needs from the running app. */
    interface Sink {
        float[] windowPts();
        String packageName();
        float scale();
        void pointer(int action, float px, float py);
        void key(int action, int keyCode, int unicode, int metaState);
        void motions(List<TrackpadGestureMapper.Motion> list);
    }

    /** One replay session: checks the header's gates, handles the
     *  recording's control lines and keeps the counts. Refuses instead of
     *  throwing. */
    static final class Replay {
        private final long base = System.nanoTime();
        final Sink sink;
        boolean refused;
        int events, skipped, redacted, late16;
        long lateMax;

        private Replay(Sink sink) {
            this.sink = sink;
        }

        /** Parse the header and run the gates (format, CALVEBEX_EXTERNAL_URLS,
         *  package, window, scale). Refusal logs and marks the returned
         *  Replay as refused. */
        static Replay begin(String text, Sink sink) {
            Replay r = new Replay(sink);
            // Token 0 is "inputrec", token 1 the format, and later tokens with '=' after the first
            // character become header fields. Anything else is ignored.
            String[] head = text.trim().split("\\s+");
            Map<String, String> h = new HashMap<>();
            for (int i = 2; i < head.length; i++) {
                int eq = head[i].indexOf('=');
                if (eq > 0) h.put(head[i].substring(0, eq), head[i].substring(eq + 1));
            }
            String v = head.length > 1 ? head[1] : "?";
            if (!String.valueOf(FORMAT).equals(v)) {
                r.refuse("format '" + v + "', this runtime replays format " + FORMAT);
                return r;
            }
            // Replayed input enters where a person's does, so external URLs
            // must be switched off.
            if (!"0".equals(System.getenv("CALVEBEX_EXTERNAL_URLS"))) {
                r.refuse("set CALVEBEX_EXTERNAL_URLS=0: replayed input enters where a person's "
                        + "does (noteRealInput), which would let the app open the host browser");
                return r;
            }
            String pkg = h.get("package");
            String cur = sink.packageName();
            // The header holds the sanitized name, so the live name is sanitized before comparing.
            // A missing package on either side passes.
            if (pkg != null && cur != null && !pkg.equals(sanitize(cur))) {
                r.refuse("recorded on " + pkg + ", this app is " + cur);
                return r;
            }
            if (!r.windowMatches(h.get("window"), "header")) return r;
            // Surface pixels depend on the backing scale, which the window
            // size alone does not show.
            if (!r.scaleMatches(h.get("scale"))) return r;
            String recVersion = h.get("version");
            String curVersion = System.getProperty("calvebex.runtime.version", "?");
            NativeLog.i(TAG, "inputrec: replaying package=" + pkg
                    + " window=" + h.get("window")
                    + " recorded-version=" + recVersion
                    + (recVersion != null && !recVersion.equals(curVersion)
                            ? " (this runtime is " + curVersion + ": a different build may diverge)" : ""));
            return r;
        }

        /** The shared window gate for header values and mid-session
         *  resizes, with a one-point tolerance. An absent or "?" size
         *  passes; an unreadable one or an unknown current size refuses. */
        boolean windowMatches(String rec, String where) {
            if (rec == null || "?".equals(rec)) return true;
            // Accepts both "400x800" from the header and the "400 800" pair that handle()
            // rebuilds. A missing height throws and is refused as unreadable.
            String[] wh = rec.split("[x ]");
            float[] cur = sink.windowPts();
            try {
                float rw = Float.parseFloat(wh[0]), rh = Float.parseFloat(wh[1]);
                // The recorded size is parsed first, so an unreadable value is refused as
                // unreadable even when the current size is unknown.
                if (cur == null) {
                    refuse("this runtime cannot tell its window size; the recording needs " + rec);
                    return false;
                }
                // One point of tolerance either way, for example 400.4 against 401 passes.
                if (Math.abs(cur[0] - rw) > 1f || Math.abs(cur[1] - rh) > 1f) {
                    refuse("recorded in a " + num(rw) + "x" + num(rh) + "-point window (" + where
                            + "), this window is " + num(cur[0]) + "x" + num(cur[1])
                            + ": the layout reflows at another size, so no coordinate scaling "
                            + "is right; relaunch at that size (debug/drive_app.sh replay "
                            + "reads it from the header)");
                    return false;
                }
                return true;
            } catch (RuntimeException e) {
                refuse("unreadable window '" + rec + "'");
                return false;
            }
        }

        /** The backing-scale gate: pointer coordinates are surface pixels,
         *  so a different scale would put them on other widgets. An absent
         *  or "?" scale passes; an unreadable one refuses. */
        boolean scaleMatches(String rec) {
            if (rec == null || "?".equals(rec)) return true;
            float cur = sink.scale();
            try {
                float rs = Float.parseFloat(rec);
                // A tolerance of 0.01 absorbs the two-decimal rounding of num().
                if (Math.abs(rs - cur) > 0.01f) {
                    refuse("recorded at a backing scale of " + num(rs) + "x, this window is "
                            + num(cur) + "x (a different display): surface pixels would land "
                            + "on other widgets; replay on a display of the same scale (the "
                            + "built-in vs an external monitor)");
                    return false;
                }
                return true;
            } catch (RuntimeException e) {
                refuse("unreadable scale '" + rec + "'");
                return false;
            }
        }

        void refuse(String why) {
            refused = true;
            NativeLog.w(TAG, "inputrec: REFUSED: " + why);
        }

        /** Sleep until base + ms and record how late the wake-up was. */
        void waitUntil(long msSinceStart) throws InterruptedException {
            // The timeline starts when this Replay is created, matching the recorder's time zero
            // at the first activity.
            long deadline = base + msSinceStart * 1_000_000L;
            long now;
            while ((now = System.nanoTime()) < deadline) {
                // Sleeps at least 1 ms per pass, so the loop never spins. Any wait under 1 ms is
                // rounded up.
                Thread.sleep(Math.max(1, (deadline - now) / 1_000_000L));
            }
            // Lateness is measured from the deadline, not from the previous event. A wake-up 20 ms
            // late raises lateMax to at least 20 and counts once in late16.
            long lateMs = (now - deadline) / 1_000_000L;
            lateMax = Math.max(lateMax, lateMs);
            if (lateMs > 16) late16++;
        }

        /** One body line. Returns 1 when the line was handled here, 2 for
         *  inputrec-end (stream done), 0 for anything else. */
        int handle(String line) {
            String[] t = line.split("\\s+");
            switch (t[0]) {
                case "window":
                    // A mid-session resize is checked like the header.
                    if (t.length >= 3) {
                        // A refusal here only marks the replay refused; the line still counts as
                        // handled.
                        windowMatches(t[1] + "x" + t[2], "mid-session resize");
                    }
                    break;
                case "type-redacted":
                    try {
                        // A missing or non-numeric count adds nothing; the warning then shows "?"
                        // or the raw token.
                        redacted += Integer.parseInt(t[1]);
                    } catch (RuntimeException ignored) {}
                    NativeLog.w(TAG, "inputrec: " + (t.length > 1 ? t[1] : "?")
                            + " password character(s) were never recorded; "
                            + "nothing is typed for them");
                    break;
                case "inputrec-end":
                    done("inputrec-end");
                    return 2;
                default:
                    return 0;
            }
            return 1;
        }

        /** Logs the final counts. */
        void done(String how) {
            NativeLog.i(TAG, "inputrec: replay done events=" + events
                    + " skipped=" + skipped + " redacted=" + redacted
                    + " late_max=" + lateMax + "ms late_over_16ms=" + late16
                    + " (" + how + ")" + (refused ? " REFUSED" : ""));
        }
    }

    /** True when the file's first line is an inputrec header. */
    static boolean isRecordingFile(Path p) {
        try (BufferedReader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            String first = r.readLine();
            // The trailing space keeps a line that merely begins with "inputrec" in a longer word
            // from counting.
            return first != null && first.startsWith("inputrec ");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
