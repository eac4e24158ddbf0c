package com.calvebex.loader;

import android.app.Application;
import android.os.Build;

/** The SDK level the app is run as: its manifest's targetSdk. */
public final class PresentedSdk {
    private PresentedSdk() {}

    /**
     * The manifest's targetSdkVersion, else the running Application's, else this platform's
     * level (an app with no target runs as the current platform).
     */
    public static int get() {
        Manifest m = Boot.calvebexManifest();
        if (m != null && m.targetSdk > 0) return m.targetSdk;
        Application app = android.app.MacApkFramework.calvebex_get();
        int t = app != null ? app.getApplicationInfo().targetSdkVersion : 0;
        return t > 0 ? t : Build.VERSION.SDK_INT;
    }
}
