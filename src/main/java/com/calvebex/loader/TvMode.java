package com.calvebex.loader;

import android.content.res.Configuration;

/**
 * TV mode, switched on through the environment: reports TV features and the television UI mode type.
 */
public final class TvMode {
    private TvMode() {}

    /** The environment variable that switches TV mode on. */
    public static final String ENV = "CALVEBEX_TV_MODE";

    /**
     * Read once when the class loads, so later changes to the environment have no effect.
     */
    private static final boolean ENABLED = parse(System.getenv(ENV));

    /** Accepts "1" or "true" in any case. */
    static boolean parse(String value) {
        // Any other value, including null or empty, leaves TV mode off.
        return value != null && (value.equals("1") || value.equalsIgnoreCase("true"));
    }

    public static boolean isEnabled() {
        return ENABLED;
    }

    public static final String[] FEATURES = {
            "android.software.leanback",
            "android.hardware.type.television",
    };

    public static int uiModeType() {
        return ENABLED ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL;
    }
}
