package com.calvebex.loader;

import java.io.File;

/** Where this host keeps its per-user files, and which kind of host it is. */
public final class HostAppSupport {
    private HostAppSupport() {}

    /** Whether the host is Windows (the Win.apk host); else macOS or another Unix. */
    public static boolean windowsHost() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * A file under the host's per-user data folder: {@code winapk.data} when it is set (the
     * Windows host passes it), else {@code ~/Library/Application Support/Mac.apk}.
     */
    public static File file(String rel) {
        String data = System.getProperty("winapk.data");
        File root = data != null && !data.isEmpty() ? new File(data)
                : new File(SharedStorage.hostHome(), "Library/Application Support/Mac.apk");
        return new File(root, rel);
    }
}
