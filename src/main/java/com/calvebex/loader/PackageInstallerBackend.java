package com.calvebex.loader;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Guest-side engine behind the PackageInstaller session and uninstall shims. It speaks the Android
 * install vocabulary, but the actual install or uninstall is done by the Mac-side
 * {@code calvebex-installhelper} process: this class writes the staged bytes into a session dir,
 * runs the helper on a background thread, and delivers the result to the caller's
 * {@link IntentSender} -- mapped from the helper's exit code / JSON to the framework status codes.
 */
public final class PackageInstallerBackend {

    private static final String TAG = "PackageInstaller";

    // Legacy PackageManager INSTALL_* return codes reported alongside the session status.
    private static final int INSTALL_SUCCEEDED = 1;
    private static final int INSTALL_FAILED_INVALID_APK = -2;
    private static final int INSTALL_FAILED_INSUFFICIENT_STORAGE = -4;
    private static final int INSTALL_FAILED_INTERNAL_ERROR = -110;
    private static final int INSTALL_FAILED_ABORTED = -115;
    private static final int INSTALL_FAILED_UPDATE_INCOMPATIBLE = -7;

    /** Android's update-signer rule: a newer APK must be signed by a key the installed package
     *  carries (its current signers or its signing history). Returns a refusal reason when the
     *  package is already installed and none of the candidate's signers match; null = nothing to
     *  enforce (first install, nothing we can introspect, or the check itself failed). */
    static String updateSignerConflict(java.io.File newApk, java.util.Collection<java.io.File> others) {
        try {
            Application app = android.app.ActivityThread.currentApplication();
            if (app == null || newApk == null) return null;
            android.content.pm.PackageManager pm = app.getPackageManager();
            int flags = android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES;
            // A split-APK session's largest blob may carry no usable signature; walk the set for
            // one archive we can introspect.
            android.content.pm.PackageInfo capable = pm.getPackageArchiveInfo(newApk.getPath(), flags);
            if ((capable == null || capable.signingInfo == null) && others != null) {
                for (java.io.File f : others) {
                    android.content.pm.PackageInfo p = pm.getPackageArchiveInfo(f.getPath(), flags);
                    if (p != null && p.packageName != null && p.signingInfo != null
                            && p.signingInfo.getApkContentsSigners().length > 0) { capable = p; break; }
                }
            }
            if (capable == null || capable.packageName == null || capable.signingInfo == null) return null;
            android.content.pm.PackageInfo installed;
            try {
                installed = pm.getPackageInfo(capable.packageName, flags);
            } catch (android.content.pm.PackageManager.NameNotFoundException e) {
                return null; // not installed yet -- first installs are always allowed
            }
            if (installed == null || installed.signingInfo == null) return null;
            android.content.pm.Signature[] installedSigs =
                    installed.signingInfo.getApkContentsSigners();
            android.content.pm.Signature[] installedHistory =
                    installed.signingInfo.getSigningCertificateHistory();
            android.content.pm.Signature[] candidate =
                    capable.signingInfo.getApkContentsSigners();
            if (installedSigs == null || installedSigs.length == 0
                    || candidate == null || candidate.length == 0) return null;
            for (android.content.pm.Signature c : candidate) {
                for (android.content.pm.Signature s : installedSigs) {
                    if (c.equals(s)) return null;
                }
                if (installedHistory != null) {
                    for (android.content.pm.Signature s : installedHistory) {
                        if (c.equals(s)) return null;
                    }
                }
            }
            return "INSTALL_FAILED_UPDATE_INCOMPATIBLE: Package " + capable.packageName
                    + " signatures do not match newer version; ignoring!";
        } catch (Throwable t) {
            NativeLog.w(TAG, "update signer check could not run (" + t + "); not refusing");
            return null;
        }
    }

    // PackageManager.DELETE_SUCCEEDED / DELETE_FAILED_INTERNAL_ERROR / DELETE_FAILED_ABORTED.
    private static final int DELETE_SUCCEEDED = 1;
    private static final int DELETE_FAILED_INTERNAL_ERROR = -1;
    private static final int DELETE_FAILED_ABORTED = -5;

    private PackageInstallerBackend() {}

    /** Mutable state of one install session, guarded by its own monitor. */
    public static final class SessionState {
        public final int id;
        public final String appPackageName;
        public final long sizeBytes;
        public final String appLabel;
        private final File dir;
        private final LinkedHashMap<String, File> blobs = new LinkedHashMap<>();
        private final List<OutputStream> openStreams = new ArrayList<>();
        private int nextBlob = 0;
        private boolean sealed, destroyed, active;
        // Progress weighting: staging writes supply 0..0.8 (bytes written vs the declared session
        // size); the install itself owns the last 0.2 (internalProgress, fed from the helper's
        // stages).
        private float clientProgress = 0f;
        private float internalProgress = 0f;
        private volatile float progress = 0f;
        private float reportedProgress = -1f;   // last value sent to the callbacks

        SessionState(int id, String appPackageName, long sizeBytes, String appLabel, File dir) {
            this.id = id;
            this.appPackageName = appPackageName;
            this.sizeBytes = sizeBytes;
            this.appLabel = appLabel;
            this.dir = dir;
        }

        private void requireOpen() {
            if (destroyed) throw new SecurityException("session " + id + " was abandoned");
            if (sealed) throw new SecurityException("session " + id + " is sealed");
        }

        /** Write into the named blob. position>0 means "continue the blob at position". */
        public synchronized OutputStream openWrite(String name, long position, long lengthBytes)
                throws IOException {
            requireOpen();
            // A fresh blob's declared length is checked against the volume's allocatable bytes
            // before anything lands.
            if (lengthBytes > 0 && position == 0) {
                long free = allocatableBytes(dir);
                if (free >= 0 && lengthBytes > free) {
                    throw new IOException("Failed to allocate " + lengthBytes
                            + " because only " + free + " allocatable");
                }
            }
            File blob = blobs.get(name == null ? "" : name);
            if (blob == null) {
                blob = new File(dir, "blob" + (nextBlob++) + ".bin");
                blobs.put(name == null ? "" : name, blob);
            }
            OutputStream out;
            if (position > 0) {
                RandomAccessFile raf = new RandomAccessFile(blob, "rw");
                raf.seek(position);
                out = new SessionStream(raf, this, sizeBytes);
            } else {
                out = new SessionStream(blob, this, sizeBytes);
            }
            openStreams.add(out);
            NativeLog.i(TAG, "session " + id + " openWrite name=" + name + " offset=" + position
                    + " length=" + lengthBytes + " -> " + blob.getName());
            return out;
        }

        /** Read back a staged blob. */
        public synchronized InputStream openRead(String name) throws IOException {
            if (destroyed) throw new SecurityException("session " + id + " was abandoned");
            File blob = blobs.get(name == null ? "" : name);
            if (blob == null) throw new IOException("no blob named " + name + " in session " + id);
            return new FileInputStream(blob);
        }

        /** Durability barrier for a stream returned by {@link #openWrite}. */
        public void fsync(OutputStream out) throws IOException {
            if (out instanceof FileOutputStream) ((FileOutputStream) out).getFD().sync();
        }

        /** Names of the blobs written so far. */
        public synchronized String[] getNames() {
            return blobs.keySet().toArray(new String[0]);
        }

        /** Drop one staged blob. */
        public synchronized void removeBlob(String name) {
            requireOpen();
            File blob = blobs.remove(name == null ? "" : name);
            if (blob != null && !blob.delete()) {
                NativeLog.w(TAG, "session " + id + ": could not delete blob for " + name);
            }
        }

        /** Sets the client's staging progress (0..1); ignored once sealed or destroyed. */
        public synchronized void setStagingProgress(float p) {
            if (destroyed || sealed) return;
            boolean first = (clientProgress == 0f);
            clientProgress = p;
            computeProgressLocked(first);
        }

        /** Incremental staging credit (one {@link SessionStream} write = a fraction of the declared
         *  size). */
        public synchronized void addClientProgress(float delta) {
            if (destroyed || sealed) return;
            boolean first = (clientProgress == 0f);
            clientProgress += delta;
            computeProgressLocked(first);
        }

        /** Install-phase progress (0.25..1.0 over the helper's stages); only ever rises. */
        void setInternalProgress(float p) {
            synchronized (this) {
                if (destroyed || p <= internalProgress) return;
                internalProgress = p;
                computeProgressLocked(true);
            }
        }

        /** overall = clamp(0.8 * client, 0..0.8) + clamp(0.2 * internal, 0..0.2). */
        private void computeProgressLocked(boolean force) {
            float p = constrain(clientProgress * 0.8f, 0f, 0.8f)
                    + constrain(internalProgress * 0.2f, 0f, 0.2f);
            progress = p;
            // Callback updates are debounced to steps of at least 1% unless forced.
            if (!force && p - reportedProgress < 0.01f) return;
            reportedProgress = p;
            postToMain(() -> {
                for (PackageInstaller.SessionCallback cb : CALLBACKS) {
                    try { cb.onProgressChanged(id, p); } catch (Throwable ignored) {}
                }
            });
        }

        /** Reports active-state edges to the registered callbacks. */
        void setActive(boolean active) {
            synchronized (this) {
                if (destroyed || this.active == active) return;
                this.active = active;
            }
            postToMain(() -> {
                for (PackageInstaller.SessionCallback cb : CALLBACKS) {
                    try { cb.onActiveChanged(id, active); } catch (Throwable ignored) {}
                }
            });
        }

        /** Overall progress 0..1, updated from the writer and install threads. */
        public float progress() { return progress; }

        public synchronized boolean isSealed() { return sealed; }
        public synchronized boolean isDestroyed() { return destroyed; }

        public synchronized void abandon() {
            if (destroyed) return;
            destroyed = true;
            closeStreamsLocked();
            SESSIONS.remove(id);
            deleteRecursively(dir);
            NativeLog.i(TAG, "session " + id + " abandoned");
            // Abandoning a session is reported as not-succeeded.
            postToMain(() -> {
                for (PackageInstaller.SessionCallback cb : CALLBACKS) {
                    try { cb.onFinished(id, false); } catch (Throwable ignored) {}
                }
            });
        }

        /** Seal the session and queue the install; the outcome is delivered to
         *  {@code statusReceiver} with the PackageInstaller.STATUS_* code mapped from the helper's
         *  exit code. */
        public void commit(IntentSender statusReceiver) {
            if (statusReceiver == null) {
                throw new NullPointerException("statusReceiver must not be null");
            }
            synchronized (this) {
                requireOpen();
                sealed = true;
                closeStreamsLocked();
                clientProgress = 1f;   // staging complete
                computeProgressLocked(true);
            }
            setActive(true);
            NativeLog.i(TAG, "session " + id + " committed (" + blobsSnapshot().size()
                    + " blob(s)); install queued");
            EXEC.execute(() -> performCommit(this, statusReceiver));
        }

        private void closeStreamsLocked() {
            for (OutputStream out : openStreams) {
                try { out.close(); } catch (Throwable ignored) {}
            }
            openStreams.clear();
        }

        synchronized LinkedHashMap<String, File> blobsSnapshot() {
            return new LinkedHashMap<>(blobs);
        }
        File dir() { return dir; }

        /** Tear down after commit finished. */
        void finish(boolean success) {
            // A successful install completes the install half of the bar.
            if (success) setInternalProgress(1f);
            setActive(false);
            synchronized (this) { destroyed = true; }
            SESSIONS.remove(id);
            deleteRecursively(dir);
            postToMain(() -> {
                for (PackageInstaller.SessionCallback cb : CALLBACKS) {
                    try { cb.onFinished(id, success); } catch (Throwable ignored) {}
                }
            });
        }
    }

    /**
     * Counts written bytes into the session's staging progress. Extends {@link FileOutputStream}
     * so callers can still reach {@code getFD().sync()}.
     */
    private static final class SessionStream extends FileOutputStream {
        private final RandomAccessFile raf;      // set when writing at an offset; else null
        private final SessionState owner;
        private final long total;

        SessionStream(File blob, SessionState owner, long total) throws IOException {
            super(blob);
            this.raf = null;
            this.owner = owner;
            this.total = total;
        }

        SessionStream(RandomAccessFile raf, SessionState owner, long total) throws IOException {
            super(raf.getFD());
            this.raf = raf;
            this.owner = owner;
            this.total = total;
        }

        private void bump(long n) {
            if (total > 0 && n > 0 && owner != null) {
                owner.addClientProgress((float) ((double) n / (double) total));
            }
        }

        @Override public void write(int b) throws IOException { super.write(b); bump(1); }
        @Override public void write(byte[] b) throws IOException { super.write(b); bump(b == null ? 0 : b.length); }
        @Override public void write(byte[] b, int off, int len) throws IOException {
            super.write(b, off, len);
            bump(len);
        }
        @Override public void close() throws IOException {
            super.close();
            if (raf != null) raf.close();
        }
    }

    private static float constrain(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // ---- session registry + lifecycle ---------------------------------------------------------

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, SessionState> SESSIONS = new ConcurrentHashMap<>();
    /** Registered session callbacks. */
    private static final List<PackageInstaller.SessionCallback> CALLBACKS = new CopyOnWriteArrayList<>();
    /** Single worker, so installs and uninstalls run one at a time. */
    private static final ExecutorService EXEC =
            Executors.newSingleThreadExecutor(task -> {
                Thread t = new Thread(task, "calvebex-session-install");
                t.setDaemon(true);
                return t;
            });

    public static SessionState create(String packageName, long totalSize, String appLabel)
            throws IOException {
        int id = NEXT_ID.getAndIncrement();
        File dir = new File(stagingRoot(), "session-" + id + "-"
                + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE)));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create session staging dir " + dir);
        SessionState session = new SessionState(id, packageName, totalSize, appLabel, dir);
        SESSIONS.put(id, session);
        NativeLog.i(TAG, "createSession id=" + id + " pkg=" + packageName + " size=" + totalSize
                + " dir=" + dir);
        postToMain(() -> {
            for (PackageInstaller.SessionCallback cb : CALLBACKS) {
                try { cb.onCreated(id); } catch (Throwable ignored) {}
            }
        });
        return session;
    }

    public static SessionState get(int sessionId) { return SESSIONS.get(sessionId); }

    public static List<SessionState> live() { return new ArrayList<>(SESSIONS.values()); }

    /** Ignores null and already-registered callbacks. */
    public static void registerCallback(PackageInstaller.SessionCallback callback) {
        if (callback != null && !CALLBACKS.contains(callback)) CALLBACKS.add(callback);
    }
    public static void unregisterCallback(PackageInstaller.SessionCallback callback) { CALLBACKS.remove(callback); }

    // ---- the commit pipeline -------------------------------------------------------------------

    private static void performCommit(SessionState session, IntentSender statusReceiver) {
        boolean finished = false;
        File artifact = null;
        try {
            LinkedHashMap<String, File> blobs = session.blobsSnapshot();
            if (blobs.isEmpty()) {
                deliverStatus(statusReceiver, session.id, session.appPackageName,
                        PackageInstaller.STATUS_FAILURE_INVALID, INSTALL_FAILED_INVALID_APK,
                        "session contains no APK data");
                return;
            }

            // Enforce the update-signer rule against the largest staged blob.
            String signerConflict = updateSignerConflict(largest(blobs.values()), blobs.values());
            if (signerConflict != null) {
                NativeLog.w(TAG, "session " + session.id + " refused: " + signerConflict);
                deliverStatus(statusReceiver, session.id, session.appPackageName,
                        PackageInstaller.STATUS_FAILURE_CONFLICT, INSTALL_FAILED_UPDATE_INCOMPATIBLE,
                        signerConflict);
                return;
            }

            // Free-space check: every blob is fully staged by now, so the real byte total replaces
            // the declared sizes checked per write.
            long requiredBytes = 0;
            for (File blob : blobs.values()) requiredBytes += blob.length();
            long allocatable = allocatableBytes(stagingRoot());
            if (allocatable >= 0 && requiredBytes > allocatable) {
                NativeLog.w(TAG, "session " + session.id + " refused: needs " + requiredBytes
                        + " bytes, only " + allocatable + " allocatable");
                deliverStatus(statusReceiver, session.id, session.appPackageName,
                        PackageInstaller.STATUS_FAILURE_STORAGE, -4 /* INSTALL_FAILED_INSUFFICIENT_STORAGE */,
                        "Insufficient storage: needs " + requiredBytes + " bytes, "
                        + allocatable + " available");
                return;
            }

            artifact = assembleArtifact(session, blobs);
            session.setInternalProgress(0.25f);   // artifact staged; the helper takes over

            File helper = locateHelper();
            if (helper == null) {
                NativeLog.e(TAG, "calvebex-installhelper not found (CALVEBEX_INSTALLHELPER unset, "
                        + "no Contents/bin sibling of the runtime binary, no canonical app)");
                deliverStatus(statusReceiver, session.id, session.appPackageName,
                        PackageInstaller.STATUS_FAILURE, INSTALL_FAILED_INTERNAL_ERROR,
                        "install helper missing");
                return;
            }
            String requestorLabel = requestorLabel();
            HelperResult result = runInstallHelper(helper, artifact, requestorLabel,
                    (stage, fraction) -> {
                        // The helper's fraction maps onto the 0.25..1.0 install range.
                        session.setInternalProgress(0.25f + 0.75f * fraction);
                        NativeLog.i(TAG, "session " + session.id + " install stage " + stage
                                + " -> progress " + session.progress());
                    });
            String resolvedPackage = result.jsonField("package");
            if (resolvedPackage == null || resolvedPackage.isEmpty()) resolvedPackage = session.appPackageName;
            String pkg = resolvedPackage;

            if (result.timedOut) {
                deliverStatus(statusReceiver, session.id, pkg, PackageInstaller.STATUS_FAILURE_TIMEOUT,
                        INSTALL_FAILED_INTERNAL_ERROR, "install helper timed out");
                return;
            }
            switch (result.exit) {
                case 0:
                    finished = true;
                    InstallerOfRecord.set(pkg, requestorLabel);
                    broadcastPackageInstalled(pkg, "true".equals(result.jsonField("wasUpdate")));
                    deliverStatus(statusReceiver, session.id, pkg,
                            PackageInstaller.STATUS_SUCCESS, INSTALL_SUCCEEDED, "INSTALL_SUCCEEDED");
                    break;
                case 6:   // the helper rejected the package
                    deliverStatus(statusReceiver, session.id, pkg,
                            PackageInstaller.STATUS_FAILURE_INVALID, INSTALL_FAILED_INVALID_APK,
                            "helper rejected the package (exit 6)" + helperReason(result));
                    break;
                case 3:   // declined by the device owner
                case 4:
                    deliverStatus(statusReceiver, session.id, pkg, PackageInstaller.STATUS_FAILURE_ABORTED,
                            INSTALL_FAILED_ABORTED,
                            "declined by device owner (helper exit " + result.exit + ")");
                    break;
                default:
                    deliverStatus(statusReceiver, session.id, pkg,
                            PackageInstaller.STATUS_FAILURE, INSTALL_FAILED_INTERNAL_ERROR,
                            "helper exit " + result.exit + helperReason(result));
                    break;
            }
        } catch (Throwable t) {
            NativeLog.e(TAG, "session " + session.id + " install failed: " + t);
            t.printStackTrace();
            deliverStatus(statusReceiver, session.id, session.appPackageName,
                    PackageInstaller.STATUS_FAILURE, INSTALL_FAILED_INTERNAL_ERROR, String.valueOf(t));
        } finally {
            if (artifact != null && artifact.exists() && !artifact.delete()) {
                NativeLog.w(TAG, "could not delete staged artifact " + artifact);
            }
            session.finish(finished);
        }
    }

    // ---- uninstall -----------------------------------------------------------------------------

    /** Outcome sink for a {@code deletePackage}-style caller. */
    public interface DeleteSink { void onDeleted(String pkg, int returnCode, String msg); }

    /**
     * Queue an uninstall whose outcome goes to {@code statusReceiver}. Apps targeting API 28+
     * must hold REQUEST_DELETE_PACKAGES.
     */
    public static void uninstall(String pkg, long versionCode, IntentSender statusReceiver) {
        if (statusReceiver == null) {
            throw new NullPointerException("statusReceiver must not be null");
        }
        Application app = null;
        try { app = android.app.ActivityThread.currentApplication(); } catch (Throwable ignored) {}
        if (app != null) {
            boolean denied;
            try {
                ApplicationInfo appInfo = app.getApplicationInfo();
                denied = appInfo != null && appInfo.targetSdkVersion >= 28
                        && app.getPackageManager().checkPermission(
                                "android.permission.REQUEST_DELETE_PACKAGES", app.getPackageName())
                                != PackageManager.PERMISSION_GRANTED;
            } catch (Throwable t) {
                denied = false;
            }
            if (denied) {
                throw new SecurityException(
                        "Neither user nor current process has android.permission.REQUEST_DELETE_PACKAGES.");
            }
        }
        final String capturedPkg = pkg;
        final long capturedVersion = versionCode;
        NativeLog.i(TAG, "uninstall requested for " + capturedPkg
                + (capturedVersion != PackageManager.VERSION_CODE_HIGHEST
                        ? " versionCode=" + capturedVersion : "") + "; queued");
        EXEC.execute(() -> performUninstall(capturedPkg, capturedVersion, statusReceiver));
    }

    /**
     * Queue an uninstall whose outcome goes to {@code sink} instead of an IntentSender.
     */
    public static void uninstallWithObserver(String pkg, long versionCode, final DeleteSink sink) {
        final String capturedPkg = pkg;
        final long capturedVersion = versionCode;
        NativeLog.i(TAG, "deletePackage requested for " + pkg
                + (versionCode != android.content.pm.PackageManager.VERSION_CODE_HIGHEST
                        ? " versionCode=" + versionCode : "") + "; queued");
        EXEC.execute(() -> {
            DELETE_SINK.set(sink);
            try {
                performUninstall(capturedPkg, capturedVersion, null);
            } finally {
                DELETE_SINK.remove();
            }
        });
    }

    /** Where THIS delete call's outcome goes -- per call on the worker thread, so two deletes
     *  of the same package can't clobber each other's sink. */
    private static final ThreadLocal<DeleteSink> DELETE_SINK = new ThreadLocal<>();

    /** Handles an ACTION_DELETE / ACTION_UNINSTALL_PACKAGE intent with a {@code package:} Uri;
     *  returns whether the intent was taken. */
    public static boolean maybeHandleUninstallIntent(android.content.Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        if (!android.content.Intent.ACTION_DELETE.equals(action)
                && !android.content.Intent.ACTION_UNINSTALL_PACKAGE.equals(action)) return false;
        android.net.Uri data = intent.getData();
        if (data == null || !"package".equals(data.getScheme())) return false;
        String pkg = data.getSchemeSpecificPart();
        if (pkg == null || pkg.isEmpty()) return false;
        NativeLog.i(TAG, "uninstall intent (" + action + ") for " + pkg);
        EXEC.execute(() -> performUninstall(pkg, android.content.pm.PackageManager.VERSION_CODE_HIGHEST, null));
        return true;
    }

    private static void performUninstall(String pkg, long versionCode, IntentSender statusReceiver) {
        if (pkg == null || pkg.isEmpty()) {
            deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                    DELETE_FAILED_INTERNAL_ERROR,
                    deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR, "no package name"));
            return;
        }
        Application app = null;
        try { app = android.app.ActivityThread.currentApplication(); } catch (Throwable ignored) {}
        String hostPkg = null;
        try { hostPkg = app != null ? app.getPackageName() : null; } catch (Throwable ignored) {}
        PackageInfo info = null;
        try {
            if (app != null) info = app.getPackageManager().getPackageInfo(pkg, 0);
        } catch (Throwable ignored) {}
        if (info == null) {
            deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                    DELETE_FAILED_INTERNAL_ERROR,
                    deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR,
                            "Not removing non-existent package " + pkg));
            return;
        }
        // A specific version code must match the installed one exactly.
        if (versionCode != android.content.pm.PackageManager.VERSION_CODE_HIGHEST) {
            long current;
            try { current = info.getLongVersionCode(); } catch (Throwable t) { current = info.versionCode; }
            if (current != versionCode) {
                deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                        DELETE_FAILED_INTERNAL_ERROR,
                        deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR,
                                "Not removing package " + pkg + " with versionCode " + current
                                        + " != " + versionCode));
                return;
            }
        }
        File helper = locateHelper();
        if (helper == null) {
            NativeLog.e(TAG, "calvebex-installhelper not found for uninstall");
            deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                    DELETE_FAILED_INTERNAL_ERROR, deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR,
                            "install helper missing"));
            return;
        }
        // Marked as in flight while the helper runs (see isUninstallInFlight).
        UNINSTALLS_IN_FLIGHT.add(pkg);
        try {
            HelperResult result = runUninstallHelper(helper, pkg, requestorLabel());
            if (result.timedOut) {
                deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                        DELETE_FAILED_INTERNAL_ERROR,
                        deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR, "uninstall helper timed out"));
                return;
            }
            switch (result.exit) {
                case 0: {
                    boolean dataRemoved = "true".equals(result.jsonField("dataRemoved"));
                    if (pkg.equals(hostPkg)) {
                        // This process IS the app being uninstalled; on a device the OS kills an
                        // uninstalled app's process, so exit rather than keep running.
                        NativeLog.i(TAG, "uninstalled the hosted app itself (" + pkg
                                + "); exiting, as a device kills the removed app's process");
                        System.exit(0);
                        return;   // unreachable
                    }
                    try { CalveBexPackageManager.InstalledRegistry.snapshot(); } catch (Throwable ignored) {}
                    InstallerOfRecord.set(pkg, null);
                    broadcastPackageRemoved(pkg, dataRemoved);
                    deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_SUCCESS,
                            DELETE_SUCCEEDED, deleteStatusToString(DELETE_SUCCEEDED, null));
                    break;
                }
                case 3:
                case 4:
                    deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE_ABORTED,
                            DELETE_FAILED_ABORTED,
                            deleteStatusToString(DELETE_FAILED_ABORTED,
                                    "declined by device owner (helper exit " + result.exit + ")"));
                    break;
                default:
                    deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                            DELETE_FAILED_INTERNAL_ERROR,
                            deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR,
                                    "helper exit " + result.exit + helperReason(result)));
                    break;
            }
        } catch (Throwable t) {
            NativeLog.e(TAG, "uninstall of " + pkg + " failed: " + t);
            deliverUninstallStatus(statusReceiver, pkg, PackageInstaller.STATUS_FAILURE,
                    DELETE_FAILED_INTERNAL_ERROR,
                    deleteStatusToString(DELETE_FAILED_INTERNAL_ERROR, String.valueOf(t)));
        } finally {
            UNINSTALLS_IN_FLIGHT.remove(pkg);
        }
    }

    /** Packages whose uninstall helper is currently running. */
    private static final Set<String> UNINSTALLS_IN_FLIGHT = ConcurrentHashMap.newKeySet();

    public static boolean isUninstallInFlight(String pkg) {
        return pkg != null && UNINSTALLS_IN_FLIGHT.contains(pkg);
    }

    /** Name of a delete return code, with the message appended when there is one. */
    private static String deleteStatusToString(int returnCode, String msg) {
        String name;
        switch (returnCode) {
            case DELETE_SUCCEEDED: name = "DELETE_SUCCEEDED"; break;
            case DELETE_FAILED_INTERNAL_ERROR: name = "DELETE_FAILED_INTERNAL_ERROR"; break;
            case DELETE_FAILED_ABORTED: name = "DELETE_FAILED_ABORTED"; break;
            default: name = Integer.toString(returnCode); break;
        }
        return msg != null ? name + ": " + msg : name;
    }

    /** Deliver one uninstall outcome: a bound delete sink gets it directly; otherwise the status
     *  intent goes to {@code statusReceiver}, if any. */
    private static void deliverUninstallStatus(IntentSender statusReceiver, String pkg,
            int status, int returnCode, String msg) {
        NativeLog.i(TAG, "uninstall status=" + status + " pkg=" + pkg + " (" + msg + ")");
        DeleteSink sink = DELETE_SINK.get();
        if (sink != null) {
            try {
                sink.onDeleted(pkg, returnCode, msg);
            } catch (Throwable t) {
                NativeLog.e(TAG, "delete observer failed for " + pkg + ": " + t);
            }
            return;
        }
        if (statusReceiver == null) return;
        android.content.Intent result = new android.content.Intent();
        result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg);
        result.putExtra(PackageInstaller.EXTRA_STATUS, status);
        result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, msg);
        result.putExtra("android.content.pm.extra.LEGACY_STATUS", returnCode);
        try {
            statusReceiver.sendIntent(android.app.ActivityThread.currentApplication(), 0, result, null, null);
        } catch (Throwable t) {
            NativeLog.e(TAG, "uninstall status delivery failed for " + pkg + ": " + t);
        }
    }

    // ---- artifact assembly ---------------------------------------------------------------------

    /**
     * Turn the staged blobs into the helper's single --apk: a lone blob is moved into the staging
     * root as {@code guest-session-<id>-...apk}; more than one blob is zipped (fastest deflate) into
     * a {@code .apkm} bundle, one sanitized {@code .apk} entry per blob.
     *
     * <p>Dex-metadata and signature sidecars are dropped before packaging.
     */
    private static File assembleArtifact(SessionState session, LinkedHashMap<String, File> blobs)
            throws IOException {
        String base = "guest-session-" + session.id + "-" + System.currentTimeMillis()
                + "-" + Integer.toHexString((int) (Math.random() * Integer.MAX_VALUE));
        // Filter out anything that is not an APK (dex-metadata and signature sidecars).
        for (Iterator<Map.Entry<String, File>> it = blobs.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, File> entry = it.next();
            String lower = (entry.getKey() == null ? "" : entry.getKey()).toLowerCase(Locale.ROOT);
            if (lower.endsWith(".dm") || lower.endsWith(".fsv_sig") || lower.endsWith(".digests")
                    || lower.endsWith(".signature") || lower.endsWith(".idsig")) {
                NativeLog.i(TAG, "session " + session.id + ": " + entry.getKey()
                        + " is not an APK (dex metadata or a signature file); not installed");
                entry.getValue().delete();
                it.remove();
            }
        }
        if (blobs.isEmpty()) {
            throw new IOException("the session holds no APK");
        }
        if (blobs.size() == 1) {
            File blob = blobs.values().iterator().next();
            File dest = new File(stagingRoot(), base + ".apk");
            if (!blob.renameTo(dest)) {      // rename where possible, else copy
                copyFile(blob, dest);
            }
            NativeLog.i(TAG, "session " + session.id + " staged single apk " + dest.getName()
                    + " (" + dest.length() + " bytes)");
            return dest;
        }

        File bundle = new File(stagingRoot(), base + ".apkm");
        LinkedHashSet<String> used = new LinkedHashSet<>();
        byte[] buf = new byte[1 << 20];
        try (ZipOutputStream zout = new ZipOutputStream(
                new BufferedOutputStream(new FileOutputStream(bundle), 1 << 20))) {
            zout.setLevel(Deflater.BEST_SPEED);
            for (Map.Entry<String, File> entry : blobs.entrySet()) {
                String entryName = containerEntryName(entry.getKey(), session.appPackageName, used);
                File blob = entry.getValue();
                zout.putNextEntry(new ZipEntry(entryName));
                try (InputStream in = new FileInputStream(blob)) {
                    int n;
                    while ((n = in.read(buf)) > 0) zout.write(buf, 0, n);
                }
                zout.closeEntry();
                // Each consumed blob is deleted as it is packed, so peak footprint stays near
                // one blob beyond the bundle.
                zout.flush();
                if (!blob.delete()) {
                    NativeLog.w(TAG, "session " + session.id + ": could not delete consumed blob "
                            + blob.getName());
                }
            }
        } catch (IOException e) {
            bundle.delete();
            throw e;
        }
        NativeLog.i(TAG, "session " + session.id + " staged " + blobs.size()
                + "-part bundle " + bundle.getName() + " (" + bundle.length() + " bytes, entries="
                + used + ")");
        return bundle;
    }

    /**
     * Map a blob name to its entry name in the bundle archive: strips a leading "{@code <pkg>_}",
     * sanitizes to a flat leaf ending in {@code .apk}, and returns a name that is unique within
     * {@code used}, recording it there (duplicates get a numeric suffix).
     */
    private static String containerEntryName(String blobName, String appPkg, LinkedHashSet<String> used) {
        String name = blobName == null ? "" : blobName;
        // Strip a leading "<pkg>_" tag when present.
        if (appPkg != null && !appPkg.isEmpty() && name.startsWith(appPkg + "_")
                && name.length() > appPkg.length() + 1) {
            name = name.substring(appPkg.length() + 1);
        }
        // Sanitize to a leaf: anything outside [A-Za-z0-9._-] (and any leading '.') becomes '_' so
        // the entry can never carry a path separator or look hidden.
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '.' || ch == '_' || ch == '-';
            sb.append(ok ? ch : '_');
        }
        name = sb.toString();
        while (name.startsWith(".")) name = "_" + name.substring(1);
        if (name.length() > 180) name = name.substring(name.length() - 180);
        if (name.isEmpty()) name = "blob";
        if (!name.endsWith(".apk")) name = name + ".apk";
        String entry = name;
        for (int n = 2; !used.add(entry); n++) {
            entry = name.substring(0, name.length() - 4) + "-" + n + ".apk";
        }
        return entry;
    }

    private static File largest(Collection<File> files) {
        File best = null;
        for (File f : files) if (best == null || f.length() > best.length()) best = f;
        return best;
    }

    /** Usable bytes on {@code dir}'s volume minus a reserve of min(5% of the total, 500 MiB);
     *  -1 when unknown. */
    static long allocatableBytes(File dir) {
        try {
            long usable = dir.getUsableSpace();
            long total = dir.getTotalSpace();
            if (usable <= 0 || total <= 0) return -1;
            long lowThreshold = Math.min(total / 20L, 500L * 1024 * 1024);
            return Math.max(0, usable - lowThreshold);
        } catch (SecurityException e) {
            return -1;
        }
    }

    private static void copyFile(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    // ---- status delivery -----------------------------------------------------------------------

    private static void deliverStatus(IntentSender statusReceiver, int sessionId, String pkg,
            int status, int legacyStatus, String message) {
        Intent result = new Intent();
        result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkg);
        result.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
        result.putExtra(PackageInstaller.EXTRA_STATUS, status);
        result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
        result.putExtra("android.content.pm.extra.LEGACY_STATUS", legacyStatus);
        result.putExtra(PackageInstaller.EXTRA_PRE_APPROVAL, false);
        NativeLog.i(TAG, "session " + sessionId + " status=" + status + " pkg=" + pkg + " (" + message
                + ")");

        try {
            statusReceiver.sendIntent(android.app.ActivityThread.currentApplication(), 0, result, null, null);
        } catch (Throwable t) {
            NativeLog.e(TAG, "session " + sessionId + " status delivery failed: " + t);
        }
    }

    // ---- package broadcasts --------------------------------------------------------------------

    /** Run {@code task} on the main looper; runs it inline when no looper is available. */
    private static void postToMain(Runnable task) {
        try {
            new Handler(Looper.getMainLooper()).post(task);
        } catch (Throwable t) {
            try { task.run(); } catch (Throwable ignored) {}
        }
    }

    public static void broadcastPackageInstalled(String pkg, boolean replaced) {
        if (pkg == null || pkg.isEmpty()) return;
        final Application app;
        try { app = android.app.ActivityThread.currentApplication(); } catch (Throwable t) { return; }
        if (app == null) return;
        final android.net.Uri pkgUri;
        final String kind;
        try {
            pkgUri = android.net.Uri.fromParts("package", pkg, null);
            kind = replaced ? "REPLACED" : "ADDED";
        } catch (Throwable t) { return; }
        NativeLog.i(TAG, "broadcasting package " + kind + " for " + pkg);
        postToMain(() -> {
            sendPackageBroadcast(app, "android.intent.action.PACKAGE_ADDED", pkgUri, replaced);
            if (replaced) {
                // A replacement sends PACKAGE_ADDED (with REPLACING) and PACKAGE_REPLACED, plus
                // MY_PACKAGE_REPLACED when the hosted app itself was replaced.
                sendPackageBroadcast(app, "android.intent.action.PACKAGE_REPLACED", pkgUri, true);
                String self = null;
                try { self = app.getPackageName(); } catch (Throwable ignored) {}
                if (pkg.equals(self)) {
                    android.content.Intent mine = new android.content.Intent(
                            "android.intent.action.MY_PACKAGE_REPLACED");
                    mine.setPackage(self);
                    try { app.sendBroadcast(mine); } catch (Throwable ignored) {}
                }
            }
        });
    }

    /** PACKAGE_REMOVED, plus PACKAGE_FULLY_REMOVED when {@code dataRemoved}. Skipped for the
     *  hosted app itself. */
    public static void broadcastPackageRemoved(String pkg, boolean dataRemoved) {
        if (pkg == null || pkg.isEmpty()) return;
        final Application app;
        try { app = android.app.ActivityThread.currentApplication(); } catch (Throwable t) { return; }
        if (app == null) return;
        String self = null;
        try { self = app.getPackageName(); } catch (Throwable ignored) {}
        if (pkg.equals(self)) return;
        final String target = pkg;
        final android.net.Uri pkgUri;
        try {
            pkgUri = android.net.Uri.fromParts("package", target, null);
        } catch (Throwable t) { return; }
        NativeLog.i(TAG, "broadcasting package REMOVED for " + target
                + (dataRemoved ? " (data removed)" : " (data may be kept)"));
        postToMain(() -> {
            android.content.Intent removed = new android.content.Intent(
                    "android.intent.action.PACKAGE_REMOVED", pkgUri);
            removed.putExtra("android.intent.extra.DATA_REMOVED", dataRemoved);
            removed.putExtra("android.intent.extra.user_handle", 0);
            try {
                app.sendBroadcast(removed);
            } catch (Throwable t) {
                NativeLog.w(TAG, "PACKAGE_REMOVED broadcast failed: " + t);
            }
            if (!dataRemoved) return;   // data kept: no FULLY_REMOVED
            android.content.Intent fullyRemoved = new android.content.Intent(
                    "android.intent.action.PACKAGE_FULLY_REMOVED", pkgUri);
            fullyRemoved.putExtra("android.intent.extra.DATA_REMOVED", true);
            fullyRemoved.putExtra("android.intent.extra.user_handle", 0);
            try {
                app.sendBroadcast(fullyRemoved);
            } catch (Throwable t) {
                NativeLog.w(TAG, "PACKAGE_FULLY_REMOVED broadcast failed: " + t);
            }
        });
    }

    private static void sendPackageBroadcast(Application app, String action,
            android.net.Uri pkgUri, boolean replacing) {
        Intent intent = new Intent(action, pkgUri);
        if (replacing) intent.putExtra(Intent.EXTRA_REPLACING, true);
        intent.putExtra("android.intent.extra.user_handle", 0);
        try {
            app.sendBroadcast(intent);
        } catch (Throwable t) {
            NativeLog.w(TAG, action + " broadcast failed: " + t);
        }
    }

    // ---- helper process management -------------------------------------------------------------

    private static final Pattern HELPER_PROGRESS =
            Pattern.compile("^\\[helper\\] progress ([0-9]*\\.?[0-9]+) (\\S+)");

    /** Install-helper progress: {@code label} and {@code fraction} come from the helper's
     *  "[helper] progress <fraction> <label>" output lines. */
    public interface HelperProgress { void onStage(String label, float fraction); }

    /** A transcript file under the staging root for the helper's output, so the helper does not
     *  depend on a pipe to this process. Null when the staging dir is unavailable. */
    private static File helperTranscript(List<String> argv) {
        String verb = argv.size() > 1 ? argv.get(1) : "helper";
        StringBuilder tag = new StringBuilder(verb.length());
        for (int i = 0; i < verb.length(); i++) {
            char ch = verb.charAt(i);
            boolean ok = (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == '-' || ch == '_';
            tag.append(ok ? ch : '_');
        }
        try {
            return new File(stagingRoot(),
                    "helper-" + tag + "-" + System.currentTimeMillis() + ".log");
        } catch (IOException e) {
            NativeLog.w(TAG, "no staging dir for the helper transcript (" + e
                    + ") -- falling back to a pipe, which the helper does NOT survive if this"
                    + " process dies mid-install");
            return null;
        }
    }

    /** How a helper's output gets read while the child runs. Memory is bounded: only the first
     *  and the last ~4000 chars are kept. */
    private abstract static class HelperOutput implements Closeable {
        private final StringBuilder headBuf = new StringBuilder();   // the first 4_000 chars
        private final ArrayDeque<String> tailBuf = new ArrayDeque<>();

        private int tailChars;

        /** Drain whatever output is already available, without blocking. */
        abstract void pump(HelperProgress progress);

        /** Record one complete line and report it if it is a progress line. */
        final void onLine(String line, HelperProgress progress) {
            if (headBuf.length() < 4_000) {
                headBuf.append(line).append('\n');
            } else {
                tailBuf.addLast(line);
                tailChars += line.length() + 1;
                while (tailChars > 4_000 && !tailBuf.isEmpty()) {
                    tailChars -= tailBuf.removeFirst().length() + 1;
                }
            }
            if (progress == null) return;
            Matcher m = HELPER_PROGRESS.matcher(line);
            if (!m.find()) return;
            try {
                float fraction = Float.parseFloat(m.group(1));
                progress.onStage(m.group(2), constrain(fraction, 0f, 1f));
            } catch (Throwable t) {
                // A malformed progress line is ignored.
            }
        }

        /** The kept output: head, and if anything was dropped, a marker and the tail. */
        String captured() {
            if (tailBuf.isEmpty()) return headBuf.toString();
            StringBuilder s = new StringBuilder(headBuf);
            s.append("...[helper output truncated]...\n");
            for (String line : tailBuf) s.append(line).append('\n');
            return s.toString();
        }
    }

    /** Output is a transcript FILE: each pump reads from the remembered offset. */
    private static final class TranscriptTail extends HelperOutput {
        private final RandomAccessFile raf;
        private StringBuilder partial = new StringBuilder();   // text read since the last newline

        TranscriptTail(File file) {
            RandomAccessFile r = null;
            try {
                r = new RandomAccessFile(file, "r");
            } catch (FileNotFoundException e) {
                NativeLog.w(TAG, "no helper transcript at " + file + " (" + e + ")");
            }
            this.raf = r;
        }

        @Override void pump(HelperProgress progress) {
            if (raf == null) return;
            try {
                long end = raf.length();
                long pos = raf.getFilePointer();
                if (end <= pos) return;
                byte[] buf = new byte[(int) Math.min(end - pos, 1 << 20)];
                int n = raf.read(buf);
                if (n <= 0) return;
                partial.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                int nl;
                while ((nl = partial.indexOf("\n")) >= 0) {
                    String line = partial.substring(0, nl);
                    partial.delete(0, nl + 1);
                    if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') {
                        line = line.substring(0, line.length() - 1);   // strip CR of a CRLF
                    }
                    onLine(line, progress);
                }
            } catch (IOException e) {
                NativeLog.w(TAG, "helper transcript read failed: " + e);
            }
        }

        @Override String captured() {
            if (partial.length() > 0) {   // a final line without a newline
                onLine(partial.toString(), null);
                partial = new StringBuilder();
            }
            return super.captured();
        }

        @Override public void close() {
            if (raf == null) return;
            try { raf.close(); } catch (IOException ignored) {}
        }
    }

    /** Output is a PIPE (no transcript file): reads whatever is available. */
    private static final class PipeDrain extends HelperOutput {
        private final InputStream in;
        private StringBuilder partial = new StringBuilder();

        PipeDrain(InputStream in) { this.in = in; }

        @Override void pump(HelperProgress progress) {
            try {
                int avail;
                while ((avail = in.available()) > 0) {
                    byte[] buf = new byte[Math.min(avail, (1 << 20))];
                    int n = in.read(buf);
                    if (n <= 0) break;
                    partial.append(new String(buf, 0, n, StandardCharsets.UTF_8));
                    int nl;
                    while ((nl = partial.indexOf("\n")) >= 0) {
                        String line = partial.substring(0, nl);
                        partial.delete(0, nl + 1);
                        if (!line.isEmpty() && line.charAt(line.length() - 1) == '\r') {
                            line = line.substring(0, line.length() - 1);
                        }
                        onLine(line, progress);
                    }
                }
            } catch (IOException e) {
                NativeLog.w(TAG, "helper pipe read failed: " + e);
            }
        }

        @Override String captured() {
            if (partial.length() > 0) {
                onLine(partial.toString(), null);
                partial = new StringBuilder();
            }
            return super.captured();
        }

        @Override public void close() {
            try { in.close(); } catch (IOException ignored) {}
        }
    }

    public static final class HelperResult {
        public final int exit;
        /** Captured stdout+stderr -- the full text when small, else the first 4_000 + last 4_000 chars
         *  seam-marked (see {@link HelperOutput}). */
        public final String output;
        public final boolean timedOut;

        HelperResult(int exit, String output, boolean timedOut) {
            this.exit = exit;
            this.output = output;
            this.timedOut = timedOut;
        }

        /** The value of the last {@code "key":"value"} string field in the output, or null. */
        public String jsonField(String key) {
            if (output == null) return null;
            // LAST occurrence wins.
            String value = null;
            Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"([^\"]*)\"")
                    .matcher(output);
            while (m.find()) value = m.group(1);
            return value;
        }
    }

    public static HelperResult runInstallHelper(File helper, File artifact, String requestorLabel)
            throws IOException, InterruptedException {
        return runInstallHelper(helper, artifact, requestorLabel, null);
    }

    /** Run {@code install --apk <artifact> --source android [--requestor-label ..] --json}; its
     *  "[helper] progress <fraction> <stage>" lines are reported to {@code progress}. */
    public static HelperResult runInstallHelper(File helper, File artifact, String requestorLabel,
            HelperProgress progress) throws IOException, InterruptedException {
        List<String> argv = new ArrayList<>();
        argv.add(helper.getAbsolutePath());
        argv.add("install");
        argv.add("--apk");
        argv.add(artifact.getAbsolutePath());
        argv.add("--source");
        argv.add("android");
        if (requestorLabel != null && !requestorLabel.isEmpty()) {
            // The requesting guest package.
            argv.add("--requestor-label");
            argv.add(requestorLabel);
        }
        argv.add("--json");
        return runHelper(argv, progress);
    }

    /** Run {@code uninstall --package <pkg> --source android [--requestor-label ..] --json}. */
    static HelperResult runUninstallHelper(File helper, String pkg, String requestorLabel)
            throws IOException, InterruptedException {
        List<String> argv = new ArrayList<>();
        argv.add(helper.getAbsolutePath());
        argv.add("uninstall");
        argv.add("--package");
        argv.add(pkg);
        argv.add("--source");
        argv.add("android");
        if (requestorLabel != null && !requestorLabel.isEmpty()) {
            argv.add("--requestor-label");   // same meaning as for install (see above)
            argv.add(requestorLabel);
        }
        argv.add("--json");
        return runHelper(argv, null);
    }

    /** Run {@code special-access --op <op> --source android --json}. */
    static HelperResult runSpecialAccessHelper(File helper, String op)
            throws IOException, InterruptedException {
        List<String> argv = new ArrayList<>();
        argv.add(helper.getAbsolutePath());
        argv.add("special-access");
        argv.add("--op");
        argv.add(op);
        argv.add("--source");
        argv.add("android");
        argv.add("--json");
        return runHelper(argv, null);
    }

    private static HelperResult runHelper(List<String> argv, HelperProgress progress)
            throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(argv);
        pb.redirectErrorStream(true);
        // Output goes to a transcript file when one is available, read by offset while polling;
        // otherwise it is piped and drained while the helper runs so it can't block on a full pipe.
        File transcript = helperTranscript(argv);
        if (transcript != null) pb.redirectOutput(ProcessBuilder.Redirect.to(transcript));
        NativeLog.i(TAG, "helper: " + String.join(" ", argv)
                + (transcript == null ? "" : " (transcript: " + transcript + ")"));
        Process proc = pb.start();
        HelperOutput output = transcript != null
                ? new TranscriptTail(transcript) : new PipeDrain(proc.getInputStream());
        // A helper still running at the deadline is killed and its run reported as timed out.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                Long.getLong("calvebex.installhelper.timeoutMs", 600_000L));
        boolean timedOut = false;
        try {
            while (!proc.waitFor(150, TimeUnit.MILLISECONDS)) {
                output.pump(progress);
                if (System.nanoTime() - deadline > 0) {
                    timedOut = true;
                    proc.destroyForcibly().waitFor();
                }
            }
            output.pump(progress);   // final drain: lines written before the exit was observed
        } finally {
            output.close();
            if (transcript != null && transcript.exists() && !transcript.delete()) {
                NativeLog.w(TAG, "could not delete helper transcript " + transcript);
            }
        }
        String captured = output.captured();
        int exit = proc.exitValue();
        NativeLog.i(TAG, "helper exit " + exit + (captured.isEmpty() ? "" : " output: " + captured.trim()));
        return new HelperResult(exit, captured, timedOut);
    }

    /** " -- [stage] message" from the helper's --json verdict, or "" when it printed neither. */
    static String helperReason(HelperResult result) {
        String stage = result.jsonField("stage");
        String message = result.jsonField("message");
        if ((message == null || message.isEmpty()) && (stage == null || stage.isEmpty())) return "";
        StringBuilder s = new StringBuilder(" -- ");
        if (stage != null && !stage.isEmpty()) s.append('[').append(stage).append("] ");
        if (message != null && !message.isEmpty()) s.append(message);
        return s.toString();
    }

    /** The guest's own package name, passed to the helper as the requestor. Null if unknown. */
    public static String requestorLabel() {
        try {
            Application app = android.app.ActivityThread.currentApplication();
            if (app == null) return null;
            String pkg = app.getPackageName();
            return (pkg == null || pkg.isEmpty()) ? null : pkg;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- staging dir and helper discovery ------------------------------------------------------

    /** Per-user staging dir; CALVEBEX_STAGING_DIR overrides. Created on demand. */
    public static File stagingRoot() throws IOException {
        String env = System.getenv("CALVEBEX_STAGING_DIR");
        File dir = (env != null && !env.isEmpty())
                ? new File(env)
                : new File(System.getProperty("user.home"), "Library/Application Support/Mac.apk/staging");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create staging dir " + dir);
        return dir;
    }

    /** Probe order: explicit env, /Applications, then ~/Applications. */
    public static List<File> canonicalAppCandidates() {
        List<File> out = new ArrayList<>();
        String env = System.getenv("CALVEBEX_CANONICAL_APP");
        if (env != null && !env.isEmpty()) out.add(new File(env));
        out.add(new File("/Applications/Mac.apk.app"));
        String home = System.getProperty("user.home");
        if (home != null && !home.isEmpty()) out.add(new File(home, "Applications/Mac.apk.app"));
        return out;
    }

    /** The Mac-side helper, resolved in order:
     *  1. CALVEBEX_INSTALLHELPER, if executable;
     *  2. next to the running binary: {@code <dir>/../bin/calvebex-installhelper}, then
     *     {@code <dir>/calvebex-installhelper};
     *  3. a canonical install's Contents/bin/. Null when none is found. */
    public static File locateHelper() {
        String env = System.getenv("CALVEBEX_INSTALLHELPER");
        if (env != null && !env.isEmpty()) {
            File explicit = new File(env);
            if (explicit.canExecute()) return explicit;
            NativeLog.w(TAG, "CALVEBEX_INSTALLHELPER=" + env + " is not executable -- ignoring");
        }
        try {
            String command = ProcessHandle.current().info().command()
                    .orElse(null);
            if (command != null) {
                File javaBin = new File(command).getParentFile();   // .../Contents/MacOS
                if (javaBin != null) {
                    File contents = javaBin.getParentFile();       // .../Contents
                    if (contents != null) {
                        File sibling = new File(contents, "bin/calvebex-installhelper");
                        if (sibling.canExecute()) return sibling;
                    }
                    File flat = new File(javaBin, "calvebex-installhelper");
                    if (flat.canExecute()) return flat;
                }
            }
        } catch (Throwable ignored) {
            // process info unavailable -- fall through to the canonical probe
        }
        for (File app : canonicalAppCandidates()) {
            File helper = new File(app, "Contents/bin/calvebex-installhelper");
            if (helper.canExecute()) return helper;
        }
        return null;
    }

    private static void deleteRecursively(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        if (file.exists() && !file.delete()) {
            NativeLog.w(TAG, "could not delete " + file);
        }
    }

}
