// Stand-in for loading the host's media, Bluetooth and location natives (part of the macOS host
// library): loads stubs/native/calvebex_media.c as built by the pom into
// target/native/libcalvebexmedia.so. The launcher (or a test) calls load() once, from the class
// loader that runs the product.
package com.calvebex.loader;

import java.lang.reflect.Method;

public final class MediaNatives {
    private static boolean loaded;

    private MediaNatives() {}

    /** Loads the library named by -Dcalvebex.media.natives, else target/native/libcalvebexmedia.so. */
    public static synchronized void load() throws java.io.IOException {
        if (loaded) return;
        HostNativeStubs.loadCopy(System.getProperty("calvebex.media.natives", "target/native/libcalvebexmedia.so"));
        loaded = true;
    }

    /** Calls a private upcall of the product, as the native side does through JNI. */
    static Object upcall(Class<?> owner, Object target, String name, Object... args) {
        for (Method m : owner.getDeclaredMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                m.setAccessible(true);
                return m.invoke(target, args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalStateException("no upcall " + owner.getName() + "." + name);
    }
}
