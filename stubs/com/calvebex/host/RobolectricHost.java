package com.calvebex.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Stand-in for the host that Android apps run on (the maker's patched framework on macOS). It
 * boots a Robolectric sandbox (Android 15, sdk 35) in this plain JVM and runs a main class of
 * the product inside it: {@code RobolectricHost <main class> [args...]}. Android's Binder,
 * Parcel and Intent work only inside that sandbox.
 */
public final class RobolectricHost {
    private static final String MAIN = "calvebex.host.main", ARGS = "calvebex.host.args";

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage: RobolectricHost <main class> [args...]");
            System.exit(2);
        }
        System.setProperty(MAIN, args[0]);
        System.setProperty(ARGS, String.join("\u0000", Arrays.copyOfRange(args, 1, args.length)));
        Result result = new JUnitCore().run(Sandbox.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs inside the sandbox: its class loader is Robolectric's, so the main class is too. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public static class Sandbox {
        @Test
        public void run() throws Throwable {
            String joined = System.getProperty(ARGS, "");
            String[] args = joined.isEmpty() ? new String[0] : joined.split("\u0000", -1);
            Class<?> main = Class.forName(System.getProperty(MAIN), true, Sandbox.class.getClassLoader());
            try {
                main.getMethod("main", String[].class).invoke(null, (Object) args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
