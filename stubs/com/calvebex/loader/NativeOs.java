package com.calvebex.loader;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the runtime's POSIX calls on macOS (libc through the native library). The run lock
 * is a whole-file lock through {@link FileChannel#tryLock()}; the channel stays open, so the lock
 * is held for the rest of the process, as an open descriptor with a POSIX lock would be.
 */
public final class NativeOs {
    private NativeOs() {}

    /** macOS's EAGAIN, the errno that callers expect when another process holds the lock. */
    private static final int EAGAIN = 35;
    private static final int EIO = 5;

    /** The open channels holding run locks; an index in this list is the "descriptor". */
    private static final List<FileChannel> sHeld = new CopyOnWriteArrayList<>();

    /**
     * Opens (creating) {@code path}, takes an exclusive lock on it without waiting and writes this
     * process's pid into it. Returns the descriptor (0 or more) or a negated errno: -35 when
     * another process holds the lock.
     */
    public static synchronized int takeRunLock(String path) {
        FileChannel ch = null;
        try {
            ch = FileChannel.open(new File(path).toPath(), StandardOpenOption.CREATE,
                    StandardOpenOption.READ, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = ch.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null; // held by this process already, through another channel
            }
            if (lock == null) {
                ch.close();
                return -EAGAIN;
            }
            ch.truncate(0);
            ch.write(java.nio.ByteBuffer.wrap((ProcessHandle.current().pid() + "\n").getBytes()));
            sHeld.add(ch);
            return sHeld.size() - 1;
        } catch (Exception e) {
            try { if (ch != null) ch.close(); } catch (Exception ignored) {}
            return -EIO;
        }
    }
}
