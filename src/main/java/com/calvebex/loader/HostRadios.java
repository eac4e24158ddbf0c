/*
 * Wraps native Wi-Fi and Bluetooth queries and turns a missing native binding, surfaced as
 * UnsatisfiedLinkError, into a sentinel: -1 for ints, null for arrays and false for the scan
 * request.
 */
package com.calvebex.loader;

/**
 * Exposes host Wi-Fi and Bluetooth state through native calls. Each call
 * returns a fallback value when the native bridge is unavailable.
 */
public final class HostRadios {
    public static final int WIFI_EVENT_STATE = 1;
    public static final int WIFI_EVENT_CONNECTED = 2;
    public static final int WIFI_EVENT_DISCONNECTED = 3;
    public static final int WIFI_EVENT_SIGNAL = 4;
    public static final int WIFI_EVENT_SCAN = 5;

    private HostRadios() {}

    public static int wifiState() {
        try { return nativeWifiState(); } catch (UnsatisfiedLinkError unavailable) { return -1; }
    }

    public static String[] wifiConnection() {
        try { return nativeWifiConnection(); } catch (UnsatisfiedLinkError unavailable) { return null; }
    }

    public static String[] wifiScanResults() {
        try { return nativeWifiScanResults(); } catch (UnsatisfiedLinkError unavailable) { return null; }
    }

    public static boolean wifiStartScan() {
        try { return nativeWifiStartScan(); } catch (UnsatisfiedLinkError unavailable) { return false; }
    }

    public static int[] wifiDhcp() {
        try { return nativeWifiDhcp(); } catch (UnsatisfiedLinkError unavailable) { return null; }
    }

    /**
     * Passes the timeout straight to the native side; -1 is returned when the binding is absent.
     */
    public static int wifiEvent(int timeoutMillis) {
        try { return nativeWifiEvent(timeoutMillis); }
        catch (UnsatisfiedLinkError unavailable) { return -1; }
    }

    public static String[] bluetoothRadio() {
        try { return nativeBluetoothRadio(); } catch (UnsatisfiedLinkError unavailable) { return null; }
    }

    public static String[] bluetoothBonded() {
        try { return nativeBluetoothBonded(); } catch (UnsatisfiedLinkError unavailable) { return null; }
    }

    /**
     * No library is loaded in this class, so these bind only if a library providing them is
     * already loaded; otherwise each call throws UnsatisfiedLinkError, which the wrappers above
     * catch.
     */
    private static native int nativeWifiState();
    private static native String[] nativeWifiConnection();
    private static native String[] nativeWifiScanResults();
    private static native boolean nativeWifiStartScan();
    private static native int[] nativeWifiDhcp();
    private static native int nativeWifiEvent(int timeoutMillis);
    private static native String[] nativeBluetoothRadio();
    private static native String[] nativeBluetoothBonded();
}
