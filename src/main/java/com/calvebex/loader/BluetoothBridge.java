/*
 * Bridges Android Bluetooth calls to native host functions, active only when the environment
 * variable CALVEBEX_BLUETOOTH_HOST is "1" and the native methods link. Host identifiers are hashed
 * into stable, MAC-style addresses and handed out as BluetoothDevice objects, with maps leading
 * from each address back to its identifier and name. Scans and GATT connections register a sink
 * before the native call starts, and the onScan, onScanFailure and onGatt callbacks pass events
 * through one daemon thread, dropping any event whose sink has since been replaced or removed.
 * Starting a scan, connection or operation first checks permission and authorization.
 */
package com.calvebex.loader;

import android.Manifest;
import android.app.ActivityThread;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class BluetoothBridge {
    private BluetoothBridge() {}
    private static native boolean nativeAvailable();
    private static native int nativeState(); private static native int nativeAuthorization(); private static native boolean nativeTransportReady();
    private static native boolean nativeRequestAuthorization(); private static native boolean nativeScan(String[] ids); private static native void nativeStopScan();
    private static native boolean nativeConnect(String identifier, long id); private static native void nativeDisconnect(long id, boolean fatalTransport);
    private static native boolean nativeOperation(long id, int opcode, String service, String characteristic, String descriptor, byte[] value, int write);
    /**
     * Read once when the class initializes, so changing the environment later has no effect.
     */
    private static final boolean ON = "1".equals(System.getenv("CALVEBEX_BLUETOOTH_HOST"));
    /**
     * A single worker thread keeps callbacks in arrival order, and the daemon flag keeps it from
     * holding the process open.
     */
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "calvebex-bluetooth-events"); t.setDaemon(true); return t; });
    /**
     * These three maps are keyed by the derived address string built in device().
     */
    private static final Map<String, BluetoothDevice> DEVICES = new ConcurrentHashMap<>();
    private static final Map<String, String> IDENTIFIERS = new ConcurrentHashMap<>();
    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();
    /**
     * incrementAndGet starts at 1, so 0 is never a real token and serves as the failure value.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, GattSink> GATTS = new ConcurrentHashMap<>();
    /**
     * Volatile so callback threads see the sink most recently set or cleared by startScan and
     * stopScan.
     */
    private static volatile ScanSink scanner;
    public interface ScanSink { void found(BluetoothDevice device, byte[] advertisement, int rssi, boolean connectable); void failed(int error); }
    public interface GattSink { void event(int kind, String uuid, String secondary, String tertiary, int status, int value, byte[] data); }

    /**
     * ON is tested first, so the native method is skipped when the variable is unset; a missing
     * native library shows up as UnsatisfiedLinkError and reads as unavailable.
     */
    public static boolean available() { try { return ON && nativeAvailable(); } catch (UnsatisfiedLinkError ignored) { return false; } }
    public static int state() {
        if (!available()) return BluetoothAdapter.STATE_OFF;
        try {
            // When authorization reads 3 but the transport is not ready, a request is made and
            // readiness is polled every 10 ms for up to 2 seconds; an interrupt restores the flag
            // and ends the wait.
            if (nativeAuthorization() == 3 && !nativeTransportReady() && nativeRequestAuthorization()) {
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
                while (!nativeTransportReady() && System.nanoTime() < deadline) {
                    try { Thread.sleep(10); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
                }
            }
            // The state is read even if the wait above ran out.
            return nativeState();
        } catch (UnsatisfiedLinkError ignored) { return BluetoothAdapter.STATE_OFF; }
    }
    public static boolean isEnabled() { return state() == BluetoothAdapter.STATE_ON; }
    /**
     * Falls back to 2 when the bridge is unavailable or linking fails.
     */
    public static int authorization() { if (!available()) return 2; try { return nativeAuthorization(); } catch (UnsatisfiedLinkError ignored) { return 2; } }
    public static boolean hasPermission(String permission) {
        if (permission == null || !available()) return false;
        Application app = ActivityThread.currentApplication();
        if (app == null) return false;
        ApplicationInfo info = app.getApplicationInfo();
        if (info == null) return false;
        // The app's target SDK and the device SDK together decide whether the legacy permission
        // mapping applies.
        return permissionGranted(app, permission, Build.VERSION.SDK_INT, info.targetSdkVersion);
    }

    private static boolean granted(Application app, String permission) {
        return app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean permissionGranted(Application app, String permission, int sdk, int target) {
        if (app == null) return false;
        boolean scan = Manifest.permission.BLUETOOTH_SCAN.equals(permission);
        boolean connect = Manifest.permission.BLUETOOTH_CONNECT.equals(permission);
        boolean advertise = Manifest.permission.BLUETOOTH_ADVERTISE.equals(permission);
        // Permissions other than the three Bluetooth runtime ones are checked directly.
        if (!scan && !connect && !advertise) return granted(app, permission);
        // Only when both the device and the target are at 31 or above are the new permissions
        // checked as themselves.
        if (sdk >= 31 && target >= 31) return granted(app, permission);
        // On the legacy path all three need BLUETOOTH, and CONNECT needs nothing more.
        if (!granted(app, Manifest.permission.BLUETOOTH)) return false;
        if (connect) return true;
        if (!granted(app, Manifest.permission.BLUETOOTH_ADMIN)) return false;
        // Scan and advertise also need BLUETOOTH_ADMIN; advertising, and scanning below 23, need
        // no location permission.
        if (advertise || sdk < 23 || target < 23) return true;
        // For a scan, fine location is required only when both values are at least 29; for
        // example, sdk 30 with target 28 accepts fine or coarse.
        return sdk >= 29 && target >= 29
            ? granted(app, Manifest.permission.ACCESS_FINE_LOCATION)
            : granted(app, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(app, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Returns 2 without waiting if the bridge is unavailable or the native request is refused.
     */
    public static int requestAuthorizationAndWait(long timeoutMillis) {
        if (!available() || !nativeRequestAuthorization()) return 2;
        // A negative timeout is clamped to 0, which leaves only the first authorization read.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, timeoutMillis));
        int value = authorization();
        // Polls every 40 ms while authorization stays 0.
        while (value == 0 && System.nanoTime() < deadline) {
            try { Thread.sleep(40); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
            value = authorization();
        }
        // The same deadline is shared with the loop above, and value is not read again here, so a
        // 3 is returned whether or not the transport became ready.
        while (value == 3 && !nativeTransportReady() && System.nanoTime() < deadline) {
            try { Thread.sleep(20); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
        }
        return value;
    }

    public static void dispatch(Runnable r) { EVENTS.execute(r); }
    public static BluetoothDevice device(String identifier, String name) {
        if (identifier == null) return null;
        final byte[] hash;
        try {
            // The SUN provider is named explicitly; if it or SHA-256 is missing, this becomes an
            // IllegalStateException.
            hash = MessageDigest.getInstance("SHA-256", "SUN")
                .digest(identifier.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e) { throw new IllegalStateException("Host SHA-256 unavailable", e); }
        // The SHA-256 prefix, made locally administered and multicast-
        // cleared, serves as the 48-bit BluetoothDevice handle.
        hash[0] = (byte) ((hash[0] & 0xFC) | 0x02);
        // Only the first six digest bytes are used; for example, a first byte of 0xFF becomes 0xFC
        // | 0x02 = 0xFE.
        String address = String.format(Locale.ROOT, "%02X:%02X:%02X:%02X:%02X:%02X",
            hash[0] & 255, hash[1] & 255, hash[2] & 255, hash[3] & 255, hash[4] & 255, hash[5] & 255);
        // The first identifier for an address wins; the same identifier always yields the same
        // address, and a different one hashing to the same address throws.
        String previous = IDENTIFIERS.putIfAbsent(address, identifier);
        if (previous != null && !previous.equals(identifier))
            throw new IllegalStateException("CoreBluetooth handle collision"); // fail closed
        // A null name leaves any earlier name in place.
        if (name != null) NAMES.put(address, name);
        // One BluetoothDevice is created per address and reused afterwards.
        return DEVICES.computeIfAbsent(address, a -> BluetoothAdapter.getDefaultAdapter().getRemoteDevice(a));
    }
    /**
     * These lookups succeed only for devices produced by device().
     */
    public static String identifier(BluetoothDevice device) { return device==null?null:IDENTIFIERS.get(device.getAddress()); }
    public static String name(BluetoothDevice device) { return device==null?null:NAMES.get(device.getAddress()); }

    public static synchronized boolean startScan(String[] services, ScanSink sink) {
        // Synchronized with stopScan so the sink and the native scan change together.
        if (!hasPermission(Manifest.permission.BLUETOOTH_SCAN) || !isEnabled() || authorization() != 3) return false;
        // The sink is set before nativeScan so results arriving during the call are delivered, and
        // it is cleared again if the scan does not start.
        scanner = sink; if (!nativeScan(services)) { scanner = null; return false; } return true;
    }
    /**
     * Clearing the sink first makes queued callbacks fail their sink check and drop.
     */
    public static synchronized void stopScan() { scanner = null; if (available()) nativeStopScan(); }
    private static void onScan(String id, String name, byte[] data, int rssi, boolean connectable) {
        // device() runs on the calling thread, so a handle collision throws here rather than on
        // the event thread.
        ScanSink sink = scanner; if (sink == null) return; BluetoothDevice device = device(id, name);
        // The sink is checked again when the task runs, since a stop or new scan may have happened
        // in between.
        dispatch(() -> { if (scanner == sink) sink.found(device, data, rssi, connectable); });
    }
    private static void onScanFailure(int code) { ScanSink sink = scanner; if (sink != null) dispatch(() -> { if (scanner == sink) sink.failed(code); }); }

    public static long connect(BluetoothDevice device, GattSink sink) {
        // Returns 0 for a device not produced by device() or when any check fails.
        String id = identifier(device); if (id == null || !hasPermission(Manifest.permission.BLUETOOTH_CONNECT) || !isEnabled() || authorization() != 3) return 0L;
        // The sink is registered before nativeConnect so events during the call find it, and
        // removed if the connect fails.
        long token = IDS.incrementAndGet(); GATTS.put(token, sink); if (nativeConnect(id, token)) return token; GATTS.remove(token); return 0L;
    }
    public static void disconnect(long token, boolean fatalTransport) {
        // Only a fatal disconnect removes the sink; otherwise later events for the token still
        // reach it.
        if (token == 0L) return; if (fatalTransport) GATTS.remove(token); if (available()) nativeDisconnect(token, fatalTransport);
    }
    public static boolean operation(long token, int opcode, String service, String characteristic, String descriptor, byte[] value, int write) {
        // Unlike connect, this does not check isEnabled; a 0 token fails at once.
        return token != 0L && hasPermission(Manifest.permission.BLUETOOTH_CONNECT) && authorization() == 3
            && nativeOperation(token, opcode, service, characteristic, descriptor, value, write);
    }
    private static void onGatt(long token, int kind, String uuid, String secondary, String tertiary, int status, int value, byte[] data) {
        GattSink sink = GATTS.get(token); if (sink == null) return;
        // Compares against the map again on the event thread so events queued before a fatal
        // disconnect are dropped.
        dispatch(() -> { if (GATTS.get(token) == sink) sink.event(kind, uuid, secondary, tertiary, status, value, data); });
    }
}
