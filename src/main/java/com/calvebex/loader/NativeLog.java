package com.calvebex.loader;

/**
 * The runtime's log. Each line is the level, the tag and the message, written to standard error;
 * logging never throws, since callers log from inside their own error handling.
 */
public final class NativeLog {
    private NativeLog() {}

    public static void i(String tag, String msg) { write('I', tag, msg); }

    public static void w(String tag, String msg) { write('W', tag, msg); }

    public static void e(String tag, String msg) { write('E', tag, msg); }

    private static void write(char level, String tag, String msg) {
        try {
            System.err.println(level + "/" + tag + ": " + msg);
        } catch (Throwable ignored) {
        }
    }
}
