package com.calvebex.loader;

import java.io.File;

/**
 * Takes the per-package run lock from a launcher that was started without a stub.
 *
 * <p>The lock file lives in {@link #runDir()} and is named after the package; the
 * descriptor stays open for as long as the lock is held.</p>
 */
public final class RunLock {
    private RunLock() {}

    private static final String TAG = "Mac.apk.RunLock";

    /**
     * The descriptor holding the lock, kept open for as long as it is held.
     *
     * <p>{@code -1} while it is not held.</p>
     */
    private static volatile int sFd = -1;

    /**
     * The directory holding the per-package lock files.
     */
    static File runDir() {
        if (HostAppSupport.windowsHost()) {
            return HostAppSupport.file("run");
        }
        return new File(SharedStorage.hostHome(), "Library/Application Support/Mac.apk/run");
    }

    /**
     * Take the lock now, unless this launcher already holds it or
     * {@code CALVEBEX_RUN_LOCK} is {@code "0"}.
     */
    public static synchronized void ensureHeld() {
        // Nothing in this class resets sFd, so once the lock is taken it is held for the rest of
        // the process.
        if (sFd >= 0) {
            return;
        }
        // Setting CALVEBEX_RUN_LOCK=0 skips locking entirely.
        if ("0".equals(System.getenv("CALVEBEX_RUN_LOCK"))) {
            return;
        }

        final String[] identity;
        try {
            identity = SpecialAccessStore.selfIdentity();
        } catch (Throwable e) {
            return;
        }
        // The package name comes from identity[0]. If it is absent or empty, no lock file is named
        // and nothing is taken.
        if (identity == null || identity[0] == null || identity[0].isEmpty()) {
            return;
        }
        final String packageName = identity[0];

        final File dir = runDir();
        // If the directory cannot be created, the launcher simply runs without the lock.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }

        final String path = new File(dir, packageName + ".pid").getPath();
        final int fd;
        try {
            // The call returns a descriptor (0 or greater) on success, or a negated errno on
            // failure.
            fd = NativeOs.takeRunLock(path);
        } catch (Throwable e) {
            // no native library means no lock
            return;
        }

        if (fd >= 0) {
            sFd = fd;
            NativeLog.i(TAG, "took " + path + " (started without a stub)");
        } else if (fd != -Z_EAGAIN) {
            // Held elsewhere is EAGAIN and is expected; any other error is logged.
            NativeLog.w(TAG, "cannot take " + path + ": errno " + (-fd));
        }
    }

    /**
     * The errno that takeRunLock reports, negated, when another process holds the lock.
     */
    private static final int Z_EAGAIN = 35;
}
