package com.calvebex.loader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Starts the system broker process. */
public final class WindowsBroker {
    private WindowsBroker() {}

    /** How long to wait for the broker to come up; overridable through the
     *  "winapk.broker.startWaitMs" system property. */
    static final long START_WAIT_MS = Long.getLong(
            "winapk.broker.startWaitMs", 30_000L);

    /**
     * The command that starts the runtime executable, followed by the
     * data, JDK and library directories when those properties are set.
     * A missing runtime property is an error.
     */
    public static List<String> runtimeCommand() {
        List<String> command = new ArrayList<>();
        String runtimeExe = System.getProperty("winapk.runtime.exe");
        // An empty property counts the same as an unset one.
        if (runtimeExe == null || runtimeExe.isEmpty()) {
            throw new IllegalStateException("winapk.runtime.exe is not set");
        }
        command.add(runtimeExe);
        add(command, "--data", System.getProperty("winapk.data"));
        add(command, "--jdk", System.getProperty("winapk.jdk"));
        add(command, "--lib", System.getProperty("winapk.lib"));
        return command;
    }

    private static void add(List<String> command, String flag, String value) {
        // A null or empty value leaves out both the flag and its value, so a flag never appears
        // without one.
        if (value != null && !value.isEmpty()) {
            command.add(flag);
            command.add(value);
        }
    }

    /**
     * Start the broker with "--system". Failures are logged and otherwise
     * ignored; nothing is retried.
     */
    static void start() {
        try {
            List<String> command = runtimeCommand();
            // runtimeCommand builds a new list on every call, so adding to it here does not affect
            // other callers.
            command.add("--system");
            ProcessBuilder builder = new ProcessBuilder(command);
            // The broker must not inherit this process's per-launch settings.
            for (String leak : new String[]{
                    "CALVEBEX_SERVICE_HOST", "CALVEBEX_PROCESS_NAME",
                    "CALVEBEX_SECONDARY_PROCESS", "WINAPK_READY_EVENT",
                    "WINAPK_HEADLESS_EXIT_AFTER_FRAMES",
                    "WINAPK_HEADLESS_FRAME"}) {
                builder.environment().remove(leak);
            }
            String data = System.getProperty("winapk.data");
            // Output never goes to this process's stdio: with a data
            // directory it is appended to logs/system.log there, otherwise
            // it is discarded.
            builder.redirectErrorStream(true);
            if (data != null && !data.isEmpty()) {
                File logs = new File(data, "logs");
                logs.mkdirs();
                builder.redirectOutput(ProcessBuilder.Redirect
                        .appendTo(new File(logs, "system.log")));
            } else {
                builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            }
            Process started = builder.start();
            NativeLog.i("system", "started the system broker (pid "
                    + started.pid() + ")");
            // Do not wait for the broker.
        } catch (Throwable throwable) {
            NativeLog.w("system", "could not start the system broker: "
                    + throwable);
        }
    }
}
