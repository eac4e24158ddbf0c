package com.calvebex.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Native queries about other processes on a Windows host: command lines,
 * start times, whether a pid is a runtime process, and the named-pipe
 * prefix.
 */
public final class WinProcesses {
    private WinProcesses() {}

    static native boolean isRuntime(int pid);
    static native long startTime(int pid);
    static native String pipePrefix();
    static native String commandLine(int pid);

    /** True on a Windows host whose natives are bound and report a pipe
     *  prefix; a missing native binding reads as unavailable. */
    public static boolean available() {
        if (!HostAppSupport.windowsHost()) return false;
        try {
            // The natives are probed through pipePrefix; if they were never bound, the call throws
            // UnsatisfiedLinkError, which the catch turns into false.
            return pipePrefix() != null;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * The APK a runtime process serves, recovered from the "--apk &lt;path&gt;"
     * argument on its command line.
     *
     * @return the APK path, or null when the command line cannot be read or
     *         carries no APK argument at all.
     */
    public static String apkArgument(int pid) {
        String line;
        try {
            line = commandLine(pid);
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
        if (line == null) return null;
        List<String> argv = splitCommandLine(line);
        // Stops one short of the end, so a trailing "--apk" with no value gives null; the first
        // "--apk" found wins.
        for (int i = 0; i + 1 < argv.size(); i++) {
            if ("--apk".equals(argv.get(i))) return argv.get(i + 1);
        }
        return null;
    }

    /**
     * MSVCRT argument-vector rules: a backslash run is literal unless it
     * precedes a quote; 2n backslashes before a quote emit n backslashes and
     * the quote toggles quoting; 2n+1 emit n and a LITERAL quote; inside
     * quotes a doubled quote is also a literal.
     */
    static List<String> splitCommandLine(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        // Tracks whether an argument has started apart from its text, so a bare "" still yields an
        // empty argument instead of being dropped.
        boolean token = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\') {
                int run = 0;
                while (i < line.length() && line.charAt(i) == '\\') { run++; i++; }
                // Here i is left on the quote, so the loop's i++ consumes it. For example, a\\"b
                // gives one backslash and toggles quoting, while a\\\"b gives a\"b.
                if (i < line.length() && line.charAt(i) == '"') {
                    for (int j = 0; j < run / 2; j++) cur.append('\\');
                    if (run % 2 == 1) cur.append('"');
                    else inQuotes = !inQuotes;
                } else {
                    for (int j = 0; j < run; j++) cur.append('\\');
                    // The scan stopped on the first non-backslash, and the for loop will step past
                    // it, so step back one and let that character go through the normal branches.
                    i--;
                }
                token = true;
            } else if (c == '"') {
                // Inside quotes, "" is one literal quote; the second quote is skipped so it does
                // not toggle quoting.
                if (inQuotes && i + 1 < line.length()
                        && line.charAt(i + 1) == '"') {
                    cur.append('"'); i++;
                } else {
                    inQuotes = !inQuotes;
                }
                token = true;
            } else if (!inQuotes && (c == ' ' || c == '\t')) {
                if (token) {
                    out.add(cur.toString());
                    cur.setLength(0); token = false;
                }
            } else {
                cur.append(c);
                token = true;
            }
        }
        // Flush the last argument, since the line need not end in a blank.
        if (token) {
            out.add(cur.toString());
        }
        return out;
    }
}
