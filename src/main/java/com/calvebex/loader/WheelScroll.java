package com.calvebex.loader;

/**
 * Mouse-wheel scroll switches, read from the environment. Both are on unless the
 * variable is set to "0".
 */
public final class WheelScroll {

    private WheelScroll() {
    }

    /**
     * Read once at class load. Only the exact value "0" turns the switch off.
     */
    public static final boolean VIEWS =
            !"0".equals(System.getenv("CALVEBEX_WHEEL_SCROLL_VIEWS"));

    public static final boolean ALL =
            !"0".equals(System.getenv("CALVEBEX_WHEEL_SCROLL_ALL"));
}
