package com.calvebex.loader;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

/** Wakes this app when another app drops an intent envelope or a host URL into its bundle. */
final class CrossAppDoorbell {
    private CrossAppDoorbell() {}

    /** Rings {@code onRing} on a watcher thread whenever a file lands in the bundle's drop folders. */
    static void serve(String bundlePath, Runnable onRing) {
        try {
            WatchService ws = FileSystems.getDefault().newWatchService();
            try {
                for (String drop : new String[] {"intents", "host-urls"}) {
                    File dir = new File(bundlePath, "Contents/android/.calvebex/" + drop);
                    dir.mkdirs();
                    dir.toPath().register(ws, StandardWatchEventKinds.ENTRY_CREATE);
                }
            } catch (Exception e) {
                ws.close();
                throw e;
            }
            Thread t = new Thread(() -> {
                try {
                    for (WatchKey k; (k = ws.take()) != null; ) {
                        k.pollEvents();
                        k.reset();
                        onRing.run();
                    }
                } catch (InterruptedException | RuntimeException e) {
                    NativeLog.w("Mac.apk.Doorbell", "doorbell stopped: " + e);
                }
            }, "calvebex-doorbell");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            NativeLog.w("Mac.apk.Doorbell", "doorbell unavailable for " + bundlePath + ": " + e);
        }
    }
}
