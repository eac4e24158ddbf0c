/*
 * Every upcall runs one at a time on the single daemon queue thread. A token must be in CONNECTED
 * before any GATT operation is accepted. A token's notify timer stops on disconnect or on a new
 * notify request for that token.
 */
package com.calvebex.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for CoreBluetooth's CBCentralManager behind BluetoothBridge's natives. The adapter is
 * powered on (STATE_ON) and authorized (allowedAlways); the one device in range is
 * {@link SimBleDevice}. Upcalls come from a separate queue thread, as CoreBluetooth's do.
 * The GattSink kinds and operation codes are this host's: see the constants.
 */
public final class CoreBluetoothCentral {
    private CoreBluetoothCentral() {}

    /** GattSink kinds: value = new state (CONNECTION), properties (SERVICE), mtu (MTU). */
    public static final int KIND_CONNECTION = 1, KIND_SERVICE = 2, KIND_DISCOVERED = 3, KIND_READ = 4,
            KIND_WRITE = 5, KIND_CHANGED = 6, KIND_MTU = 7;
    /** Operation codes; for OP_NOTIFY {@code write} is 1 to enable, for OP_WRITE 1 with response. */
    public static final int OP_DISCOVER = 1, OP_READ = 2, OP_WRITE = 3, OP_NOTIFY = 4, OP_MTU = 5;

    private static final ScheduledExecutorService QUEUE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "corebluetooth-central");
        t.setDaemon(true);
        return t;
    });
    private static volatile ScheduledFuture<?> sScan;
    private static final Map<Long, ScheduledFuture<?>> NOTIFYING = new ConcurrentHashMap<>();
    private static final Map<Long, Boolean> CONNECTED = new ConcurrentHashMap<>();

    private static void scan(String id, String name, byte[] adv, int rssi, boolean connectable) {
        MediaNatives.upcall(BluetoothBridge.class, null, "onScan", id, name, adv, rssi, connectable);
    }

    private static void gatt(long token, int kind, String uuid, String secondary, String tertiary, int status, int value, byte[] data) {
        MediaNatives.upcall(BluetoothBridge.class, null, "onGatt", token, kind, uuid, secondary, tertiary, status, value, data);
    }

    static boolean nativeAvailable() { return true; }

    static int nativeState() { return 12; }

    static int nativeAuthorization() { return 3; }

    static boolean nativeTransportReady() { return true; }

    static boolean nativeRequestAuthorization() { return true; }

    static boolean nativeScan(String[] ids) {
        if (sScan != null) sScan.cancel(false);
        sScan = QUEUE.scheduleAtFixedRate(() -> {
            if (SimBleDevice.advertises(ids))
                scan(SimBleDevice.IDENTIFIER, SimBleDevice.NAME, SimBleDevice.advertisement(), SimBleDevice.RSSI, true);
        }, 20, 100, TimeUnit.MILLISECONDS);
        return true;
    }

    static void nativeStopScan() {
        ScheduledFuture<?> s = sScan;
        sScan = null;
        if (s != null) s.cancel(false);
    }

    static boolean nativeConnect(String identifier, long id) {
        if (!SimBleDevice.IDENTIFIER.equals(identifier)) return false;
        QUEUE.schedule(() -> {
            CONNECTED.put(id, true);
            gatt(id, KIND_CONNECTION, identifier, null, null, 0, 2, null);
        }, 20, TimeUnit.MILLISECONDS);
        return true;
    }

    static void nativeDisconnect(long id, boolean fatalTransport) {
        ScheduledFuture<?> n = NOTIFYING.remove(id);
        if (n != null) n.cancel(false);
        if (CONNECTED.remove(id) != null)
            QUEUE.execute(() -> gatt(id, KIND_CONNECTION, SimBleDevice.IDENTIFIER, null, null, 0, 0, null));
    }

    static boolean nativeOperation(long id, int opcode, String service, String characteristic, String descriptor, byte[] value, int write) {
        if (!CONNECTED.containsKey(id)) return false;
        if (opcode != OP_DISCOVER && opcode != OP_MTU
                && (!SimBleDevice.SERVICE.equalsIgnoreCase(service) || !SimBleDevice.CHARACTERISTICS.containsKey(characteristic.toLowerCase())))
            return false;
        switch (opcode) {
            case OP_DISCOVER -> QUEUE.execute(() -> {
                SimBleDevice.CHARACTERISTICS.forEach((c, props) -> gatt(id, KIND_SERVICE, SimBleDevice.SERVICE, c,
                        (props & SimBleDevice.PROP_NOTIFY) != 0 ? SimBleDevice.CCCD : null, 0, props, null));
                gatt(id, KIND_DISCOVERED, null, null, null, 0, 0, null);
            });
            case OP_READ -> QUEUE.execute(() -> {
                byte[] v = SimBleDevice.read(characteristic);
                gatt(id, KIND_READ, service, characteristic, null, v == null ? 2 : 0, 0, v);
            });
            case OP_WRITE -> QUEUE.execute(() -> {
                boolean ok = SimBleDevice.write(characteristic, value);
                if (write == 1) gatt(id, KIND_WRITE, service, characteristic, null, ok ? 0 : 3, 0, null);
            });
            case OP_NOTIFY -> {
                if ((SimBleDevice.CHARACTERISTICS.get(characteristic.toLowerCase()) & SimBleDevice.PROP_NOTIFY) == 0) return false;
                ScheduledFuture<?> old = NOTIFYING.remove(id);
                if (old != null) old.cancel(false);
                if (write == 1)
                    NOTIFYING.put(id, QUEUE.scheduleAtFixedRate(() -> gatt(id, KIND_CHANGED, service, characteristic, null, 0, 0,
                            SimBleDevice.read(characteristic)), 50, 100, TimeUnit.MILLISECONDS));
                QUEUE.execute(() -> gatt(id, KIND_WRITE, service, characteristic, SimBleDevice.CCCD, 0, write, null));
            }
            case OP_MTU -> QUEUE.execute(() -> gatt(id, KIND_MTU, null, null, null, 0, Math.min(Math.max(23, write), 185), null));
            default -> { return false; }
        }
        return true;
    }
}
