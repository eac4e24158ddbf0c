// Stand-in for loading the host's native library (libcalvebex on macOS, a DLL on Windows):
// loads stubs/native/calvebex_host.c as built by the pom into target/native/libcalvebexhost.so.
// The launcher (or a test) calls load() once, from the class loader that runs the product.
package com.calvebex.loader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class HostNativeStubs {
    private static boolean loaded;

    private HostNativeStubs() {}

    /** Loads the library named by -Dcalvebex.host.natives, else target/native/libcalvebexhost.so. */
    public static synchronized void load() throws java.io.IOException {
        if (loaded) return;
        loadCopy(System.getProperty("calvebex.host.natives", "target/native/libcalvebexhost.so"));
        loaded = true;
    }

    /** Loads a copy of the library: a JNI library belongs to one class loader, so each loader gets its own. */
    static void loadCopy(String lib) throws java.io.IOException {
        Path copy = Files.createTempFile(Path.of(lib).getFileName().toString(), ".so");
        copy.toFile().deleteOnExit();
        Files.copy(Path.of(lib), copy, StandardCopyOption.REPLACE_EXISTING);
        System.load(copy.toAbsolutePath().toString());
    }
}
