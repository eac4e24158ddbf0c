package com.calvebex.loader;

/**
 * Stand-in for the host's notification tray (the macOS notification center; a toast on Windows):
 * the natives of HostNotifications, forwarded here by stubs/native/calvebex_host.c. Each posted
 * notification shows as a log line with its tray key, title and text; the host input command
 * {@code notification click KEY} stands in for a click on it.
 */
public final class HostTray {
    private HostTray() {}

    private static final String TAG = "tray";
    /** What the tray shows: tray key -> its line. */
    static final java.util.Map<String, String> SHOWN = new java.util.concurrent.ConcurrentHashMap<>();

    static boolean nativeInit() { return true; }

    static boolean nativePost(String key, String title, String message, String submessage, byte[] icon,
            int progressMax, int progress, boolean indeterminate, boolean critical) {
        String line = title + " | " + message + (submessage != null ? " (" + submessage + ")" : "")
                + (progressMax > 0 || indeterminate ? " [" + (indeterminate ? "?" : progress + "/" + progressMax) + "]" : "");
        SHOWN.put(key, line);
        NativeLog.i(TAG, "posted " + key + ": " + line);
        return true;
    }

    static void nativeCancel(String key) {
        SHOWN.remove(key);
        NativeLog.i(TAG, "removed " + key);
    }

    static void nativeCancelAll() {
        SHOWN.clear();
        NativeLog.i(TAG, "removed all");
    }
}
