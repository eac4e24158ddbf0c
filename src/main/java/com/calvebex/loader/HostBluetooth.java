package com.calvebex.loader;

import android.app.Application;
import android.content.pm.PackageInfo;

/**
 * Java side of the host's Bluetooth: permission checks for the host APK, plus thin wrappers
 * around the native RFCOMM (Classic serial link) and LE scan / GATT client entry points.
 * Every wrapper fails soft when the native library is missing.
 */
public final class HostBluetooth
{
    /**
     * Holds only static wrappers, so it is never instantiated.
     */
    private HostBluetooth() {}

    /** Message of the IOException thrown when the native side is not linked. */
    private static final String NO_RADIO = "Mac.apk: no Bluetooth radio";

    /* ----------------------------------- transport selection: native RFCOMM ----------------------------------- */

    /** True while the native RFCOMM proxy links and reports itself available. */
    public static boolean rfcommAvailable()
    {
        try {
            // A missing native library surfaces as UnsatisfiedLinkError on the first call, so an
            // unlinked build reads as no RFCOMM rather than crashing.
            return nativeRfcommAvailable();
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /* ----------------------------------- RFCOMM (SPP), native proxy ----------------------------------- */

    /**
     * Open an RFCOMM listener. Returns a native handle to pass to {@link #rfcommAccept}
     * and release with {@link #rfcommClose}.
     */
    public static long rfcommListen(String name, String uuid, boolean secure)
            throws java.io.IOException
    {
        try {
            return nativeRfcommListen(name, uuid, secure);
        } catch (UnsatisfiedLinkError e) {
            // The link error becomes an IOException so callers handle a missing library like any
            // failed open. IOExceptions thrown natively pass through unchanged.
            throw new java.io.IOException(NO_RADIO);
        }
    }

    /** Wait for one peer to connect on {@code serverHandle}; returns the accepted connection's handle. */
    public static long rfcommAccept(long serverHandle, int timeoutMillis)
            throws java.io.IOException
    {
        try {
            // The timeout goes to the native side as given; this wrapper gives no value a special
            // meaning.
            return nativeRfcommAccept(serverHandle, timeoutMillis);
        } catch (UnsatisfiedLinkError e) {
            throw new java.io.IOException(NO_RADIO);
        }
    }

    /**
     * Reads into buffer[offset, offset + length) and returns the native count unchanged. Java does
     * not check the bounds.
     */
    public static int rfcommRead(long handle, byte[] buffer, int offset, int length)
            throws java.io.IOException
    {
        try {
            return nativeRfcommRead(handle, buffer, offset, length);
        } catch (UnsatisfiedLinkError e) {
            throw new java.io.IOException(NO_RADIO);
        }
    }

    /**
     * The whole range is handed to the native side in one call; offset and length are not checked
     * here.
     */
    public static void rfcommWrite(long handle, byte[] bytes, int offset, int length)
            throws java.io.IOException
    {
        try {
            nativeRfcommWrite(handle, bytes, offset, length);
        } catch (UnsatisfiedLinkError e) {
            throw new java.io.IOException(NO_RADIO);
        }
    }

    /**
     * Count of bytes readable without blocking, as reported natively.
     */
    public static int rfcommAvailableBytes(long handle) throws java.io.IOException
    {
        try {
            return nativeRfcommAvailableBytes(handle);
        } catch (UnsatisfiedLinkError e) {
            throw new java.io.IOException(NO_RADIO);
        }
    }

    /** The connection's MTU, 0 if unknown. */
    public static int rfcommMtu(long handle)
    {
        try {
            return nativeRfcommMtu(handle);
        } catch (UnsatisfiedLinkError e) {
            // An unlinked library also yields 0, so callers cannot tell it apart from an unknown
            // MTU.
            return 0;
        }
    }

    public static String rfcommRemoteAddress(long handle)
    {
        try {
            return nativeRfcommRemoteAddress(handle);
        } catch (UnsatisfiedLinkError e) {
            // Null here means no native library; callers must accept a null address.
            return null;
        }
    }

    /** Close an accepted connection or a listening server handle. */
    public static void rfcommClose(long handle)
    {
        try {
            // Close never throws, so it can run from cleanup paths after any earlier failure.
            nativeRfcommClose(handle);
        } catch (UnsatisfiedLinkError e) {
            // No native library: nothing to close.
        }
    }

    /** Runtime permissions the host APK must hold for Bluetooth work. */
    public static final String PERM_CONNECT = "android.permission.BLUETOOTH_CONNECT";

    public static final String PERM_SCAN =
            "android.permission.BLUETOOTH_SCAN";

    /**
     * With no Application instance every permission counts as denied, so checks made before the
     * app exists refuse.
     */
    private static boolean granted(String permission)
    {
        Application app = android.app.ActivityThread.currentApplication();
        return app != null
                && app.checkSelfPermission(permission)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /** May this host APK connect to Bluetooth devices at all? */
    public static boolean canConnect()
    {
        return granted(PERM_CONNECT);
    }

    /**
     * Checks the host APK's own grant; callerPackage only names the requester in the message.
     */
    public static void enforceConnect(String callerPackage)
    {
        if (!canConnect()) {
            throw new SecurityException("Need " + PERM_CONNECT + " permission for " + callerPackage);
        }
    }

    public static void enforceScan(String callerPackage)
    {
        if (!granted(PERM_SCAN)) {
            throw new SecurityException("Need " + PERM_SCAN + " permission for " + callerPackage);
        }
    }

    /**
     * May scan results be delivered? On a target SDK of 31 or more whose manifest declares
     * BLUETOOTH_SCAN as never used for location, always; otherwise only with a location
     * grant: fine location from target SDK 29 on, fine or coarse below it.
     */
    public static boolean scanResultsAllowed()
    {
        Application app = android.app.ActivityThread.currentApplication();
        if (app == null) {
            return false;
        }
        // Missing ApplicationInfo gives 0, which takes the pre-29 path below. For example, 30
        // needs fine location, 28 also accepts coarse, and 0 behaves like 28.
        int targetSdk = app.getApplicationInfo() != null
                ? app.getApplicationInfo().targetSdkVersion : 0;
        // neverForLocation counts only from target 31 on; below that a location grant is still
        // required.
        if (targetSdk >= 31 && neverForLocation(app)) {
            return true;
        }
        if (granted(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            return true;
        }
        return targetSdk < 29
                && granted(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Does this APK's own manifest request BLUETOOTH_SCAN with the neverForLocation flag? */
    private static boolean neverForLocation(Application app)
    {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(
                    app.getPackageName(),
                    android.content.pm.PackageManager.GET_PERMISSIONS);
            // Any missing array counts as no declaration rather than an error.
            if (pi == null || pi.requestedPermissions == null
                    || pi.requestedPermissionsFlags == null) {
                return false;
            }
            // Bounded by both arrays, so lengths that differ cannot index past the shorter one.
            for (int i = 0; i < pi.requestedPermissions.length
                    && i < pi.requestedPermissionsFlags.length; i++) {
                if (PERM_SCAN.equals(pi.requestedPermissions[i])
                        && (pi.requestedPermissionsFlags[i]
                                & PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION) != 0) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // Unreadable package info counts as no declaration.
        }
        return false;
    }

    /**
     * Connect an RFCOMM socket to a device as a client. Returns a native handle for
     * {@link #rfcommAvailableBytes}/{@link #rfcommRead}/{@link #rfcommWrite}/{@link #rfcommClose}.
     *
     * @throws java.io.IOException if there is no native Bluetooth support or the connect fails
     */
    public static long rfcommConnect(String address, String uuid, boolean secure)
            throws java.io.IOException
    {
        try {
            // Same contract as rfcommListen: only a link error is translated, and native connect
            // failures arrive as IOException.
            return nativeRfcommConnect(address, uuid, secure);
        } catch (UnsatisfiedLinkError e) {
            throw new java.io.IOException(NO_RADIO);
        }
    }

    /* ----------------------------------- BLE GATT, natively proxied ----------------------------------- */

    /** True while the native LE support links and reports itself available and the host has a Bluetooth radio. */
    public static boolean leAvailable()
    {
        try {
            // The radio is consulted only when native LE reports itself available, because &&
            // stops at the first false.
            return nativeLeAvailable() && HostRadios.bluetoothRadio() != null;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /**
     * Start an LE scan.
     *
     * @return the native result code, or 3 without the native library
     */
    public static int scanStart()
    {
        try {
            return nativeScanStart();
        } catch (UnsatisfiedLinkError e) {
            return 3;
        }
    }

    public static void scanStop()
    {
        try {
            // Stopping without a library is a no-op, so it can pair with any scanStart.
            nativeScanStop();
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Wait up to {@code timeoutMillis} for the next scan result; {@code null} without one. */
    public static Object[] scanNext(int timeoutMillis)
    {
        try {
            // Null means either a timeout or an unlinked library.
            return nativeScanNext(timeoutMillis);
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /** Open a GATT client connection to {@code address}; returns its handle, or 0 on failure. */
    public static long gattConnect(String address, boolean autoConnect)
    {
        try {
            // 0 is the failure value, so callers must never pass a 0 handle on.
            return nativeGattConnect(address, autoConnect);
        } catch (UnsatisfiedLinkError e) {
            return 0;
        }
    }

    public static boolean gattReconnect(long handle)
    {
        try {
            return nativeGattReconnect(handle);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static void gattDisconnect(long handle)
    {
        try {
            nativeGattDisconnect(handle);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Release the native client handle. */
    public static void gattClose(long handle)
    {
        try {
            // Silent like rfcommClose, so release can always run at teardown.
            nativeGattClose(handle);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    public static boolean gattDiscover(long handle)
    {
        try {
            return nativeGattDiscover(handle);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean gattRead(long handle, int serviceHandle, int characteristicHandle)
    {
        try {
            return nativeGattRead(handle, serviceHandle, characteristicHandle);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** Write {@code value} to a characteristic; false when the write could not be issued. */
    public static boolean gattWrite(long handle, int serviceHandle, int characteristicHandle,
            byte[] value, boolean withResponse)
    {
        try {
            return nativeGattWrite(handle, serviceHandle, characteristicHandle,
                    value, withResponse);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean gattNotify(long handle, int characteristicHandle, boolean enabled)
    {
        try {
            return nativeGattNotify(handle, characteristicHandle, enabled);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    public static boolean gattMtu(long handle, int mtu)
    {
        try {
            return nativeGattMtu(handle, mtu);
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    /** The next queued GATT event for {@code handle} (see the GATT_* type codes), or {@code null}. */
    public static Object[] gattNext(long handle, int timeoutMillis)
    {
        try {
            // Null covers both an empty queue within the timeout and a missing library.
            return nativeGattNext(handle, timeoutMillis);
        } catch (UnsatisfiedLinkError e) {
            return null;
        }
    }

    /* ----------------------------------- native entry points ----------------------------------- */

    private static native boolean nativeRfcommAvailable();

    /**
     * The native methods declare IOException, and the wrappers translate only
     * UnsatisfiedLinkError.
     */
    private static native long nativeRfcommConnect(String address, String uuid, boolean secure) throws java.io.IOException;

    private static native long nativeRfcommListen(String name, String uuid, boolean secure) throws java.io.IOException;

    private static native long nativeRfcommAccept(long handle, int timeoutMillis) throws java.io.IOException;

    private static native int nativeRfcommRead(long handle, byte[] buffer, int offset, int length) throws java.io.IOException;

    private static native void nativeRfcommWrite(long handle, byte[] bytes, int offset, int length) throws java.io.IOException;

    private static native int nativeRfcommAvailableBytes(long handle) throws java.io.IOException;

    private static native int nativeRfcommMtu(long handle);

    private static native String nativeRfcommRemoteAddress(long handle);

    private static native void nativeRfcommClose(long handle);

    private static native boolean nativeLeAvailable();

    private static native int nativeScanStart();

    private static native void nativeScanStop();

    private static native Object[] nativeScanNext(int timeoutMillis);

    private static native long nativeGattConnect(String address, boolean autoConnect);

    private static native boolean nativeGattReconnect(long handle);

    private static native void nativeGattDisconnect(long handle);

    private static native void nativeGattClose(long handle);

    private static native boolean nativeGattDiscover(long handle);

    private static native boolean nativeGattRead(long handle, int serviceHandle, int characteristicHandle);

    private static native boolean nativeGattWrite(long handle, int serviceHandle, int characteristicHandle,
            byte[] value, boolean withResponse);

    private static native boolean nativeGattNotify(long handle, int characteristicHandle, boolean enabled);

    private static native boolean nativeGattMtu(long handle, int mtu);

    private static native Object[] nativeGattNext(long handle, int timeoutMillis);

    /** {@link #gattNext} event type codes. */
    public static final int GATT_CONNECTION = 1;
    /**
     * These codes are compared with event types produced natively, so their values must stay
     * fixed.
     */
    public static final int GATT_SERVICES = 2;
    public static final int GATT_CHAR_READ = 3;
    public static final int GATT_CHAR_WRITE = 4;
    public static final int GATT_CHAR_CHANGED = 5;
    public static final int GATT_DESC_READ = 6;
    public static final int GATT_DESC_WRITE = 7;
    public static final int GATT_MTU = 8;
    public static final int GATT_CLOSED = 9;
}
