/*
 * Fixed answers stand in for the radio: the state never leaves powered-on, every service addition
 * and every advertisement reports status 0, and the only central that ever connects is the
 * simulated device.
 */
package com.calvebex.loader;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for CoreBluetooth's CBPeripheralManager behind BluetoothPeripheralBridge's natives:
 * powered on (state 5), it publishes the app's services, advertises, and serves the requests of
 * a remote central ({@link Central}) that connects, reads, writes and subscribes; the app's
 * responses and notifications reach that central. Once the app advertises, the simulated remote
 * device visits its server as such a central. Upcalls come from the central's thread.
 */
final class CoreBluetoothPeripheral {
    private CoreBluetoothPeripheral() {}

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final AtomicInteger REQUESTS = new AtomicInteger(1);
    /** server handle -> session; per server: characteristic uuid -> id. */
    private static final Map<Long, BluetoothPeripheralBridge.Session> SERVERS = new ConcurrentHashMap<>();
    private static final Map<Long, Map<String, Integer>> CHARACTERISTICS = new ConcurrentHashMap<>();
    /** per server: characteristic uuid -> properties, in the order added. */
    private static final Map<Long, Map<String, Integer>> PROPERTIES = new ConcurrentHashMap<>();
    private static final Map<Integer, CompletableFuture<byte[]>> PENDING = new ConcurrentHashMap<>();
    /** advertisement handle -> {service uuids joined, name included}. */
    static final Map<Long, String> ADVERTISING = new ConcurrentHashMap<>();

    /**
     * Always 5, CoreBluetooth's powered-on state; a real peripheral manager reports the radio's
     * current state, which can be off, unauthorized or unsupported.
     */
    static int nativeState() { return 5; }

    static long nativeOpenServer(BluetoothPeripheralBridge.Session session) {
        long h = NEXT.getAndIncrement();
        SERVERS.put(h, session);
        CHARACTERISTICS.put(h, new ConcurrentHashMap<>());
        PROPERTIES.put(h, java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>()));
        return h;
    }

    static void nativeCloseServer(long handle) { SERVERS.remove(handle); CHARACTERISTICS.remove(handle); PROPERTIES.remove(handle); }

    static boolean nativeAddService(long handle, int serviceId, String serviceUuid, boolean primary, int[] characteristicIds,
            String[] characteristicUuids, int[] properties, int[] permissions, String[] descriptions) {
        BluetoothPeripheralBridge.Session s = SERVERS.get(handle);
        if (s == null) return false;
        for (int i = 0; i < characteristicIds.length; i++) {
            CHARACTERISTICS.get(handle).put(characteristicUuids[i].toLowerCase(), characteristicIds[i]);
            PROPERTIES.get(handle).put(characteristicUuids[i].toLowerCase(), properties[i]);
        }
        // Status 0 is sent for every service without checking it, while CoreBluetooth's
        // didAddService can report an error.
        Thread t = new Thread(() -> MediaNatives.upcall(BluetoothPeripheralBridge.Session.class, s, "onServiceAdded", serviceId, 0));
        t.start();
        return true;
    }

    /**
     * Nothing is removed and serviceId is ignored, unlike CoreBluetooth's removeService, which
     * takes the service out of the published database; the result only tells whether the server is
     * open.
     */
    static boolean nativeRemoveService(long handle, int serviceId) { return SERVERS.containsKey(handle); }

    static void nativeClearServices(long handle) { Map<String, Integer> c = CHARACTERISTICS.get(handle); if (c != null) c.clear();
        Map<String, Integer> p = PROPERTIES.get(handle); if (p != null) p.clear(); }

    static boolean nativeRespond(long handle, String address, int requestId, int status, int offset, byte[] value) {
        CompletableFuture<byte[]> f = PENDING.remove(requestId);
        if (f == null) return false;
        if (status == 0) f.complete(value == null ? new byte[0] : value);
        else f.completeExceptionally(new IllegalStateException("ATT error " + status));
        return true;
    }

    static boolean nativeNotify(long handle, String address, int characteristicId, byte[] value) {
        BluetoothPeripheralBridge.Session s = SERVERS.get(handle);
        Central c = Central.BY_ID.get(address);
        if (s == null || c == null) return false;
        c.notifications.add(value.clone());
        event(s, 6, characteristicId, 0, address, 0, 0, null);
        return true;
    }

    static long nativeStartAdvertising(Object advertisement, String[] serviceUuids, boolean includeName, int durationMillis) {
        long h = NEXT.getAndIncrement();
        ADVERTISING.put(h, String.join(",", serviceUuids) + (includeName ? ";name" : ""));
        new Thread(() -> {
            MediaNatives.upcall(advertisement.getClass(), advertisement, "onResult", 0);
            // The simulated remote device finds the advertisement and visits the app's server.
            if (!SERVERS.isEmpty()) Central.visit();
        }, "sim-central").start();
        return h;
    }

    static void nativeStopAdvertising(long handle) { ADVERTISING.remove(handle); }

    private static void event(BluetoothPeripheralBridge.Session s, int kind, int id, int stateOrRequest, String address,
            int status, int offsetOrMtu, byte[] value) {
        MediaNatives.upcall(BluetoothPeripheralBridge.Session.class, s, "onEvent", kind, id, stateOrRequest, address, status, offsetOrMtu, value);
    }

    /** A remote central that has found the advertisement and talks to the app's GATT server. */
    static final class Central {
        static final Map<String, Central> BY_ID = new ConcurrentHashMap<>();
        final String identifier;
        final java.util.List<byte[]> notifications = new java.util.concurrent.CopyOnWriteArrayList<>();

        Central(String identifier) { this.identifier = identifier; BY_ID.put(identifier, this); }

        private static Map.Entry<Long, BluetoothPeripheralBridge.Session> server() {
            return SERVERS.entrySet().iterator().next();
        }

        private int id(String uuid) { return CHARACTERISTICS.get(server().getKey()).get(uuid.toLowerCase()); }

        void connect(int mtu) { event(server().getValue(), 2, 0, 2, identifier, 0, mtu, null); }

        void disconnect() { event(server().getValue(), 2, 0, 0, identifier, 0, 0, null); }

        /** Reads a characteristic; the app's response, within 2 s. */
        byte[] read(String uuid) throws Exception {
            int req = REQUESTS.getAndIncrement();
            CompletableFuture<byte[]> f = new CompletableFuture<>();
            PENDING.put(req, f);
            event(server().getValue(), 3, id(uuid), req, identifier, 0, 0, null);
            return f.get(2, TimeUnit.SECONDS);
        }

        /** Writes with response; returns once the app responded. */
        void write(String uuid, byte[] value) throws Exception {
            int req = REQUESTS.getAndIncrement();
            CompletableFuture<byte[]> f = new CompletableFuture<>();
            PENDING.put(req, f);
            event(server().getValue(), 4, id(uuid), req, identifier, 1, 0, value);
            f.get(2, TimeUnit.SECONDS);
        }

        /** The simulated device as a central: connects, then reads, writes and subscribes to what allows it. */
        static void visit() {
            Central c = new Central(SimBleDevice.IDENTIFIER);
            c.connect(185);
            Map<String, Integer> props = PROPERTIES.get(server().getKey());
            java.util.List<Map.Entry<String, Integer>> all;
            synchronized (props) { all = new java.util.ArrayList<>(props.entrySet()); }
            for (Map.Entry<String, Integer> e : all) {
                int p = e.getValue();
                try {
                    if ((p & SimBleDevice.PROP_READ) != 0) c.read(e.getKey());
                    if ((p & SimBleDevice.PROP_WRITE) != 0) c.write(e.getKey(), SimBleDevice.NAME.getBytes());
                    if ((p & SimBleDevice.PROP_NOTIFY) != 0) c.subscribe(e.getKey());
                } catch (Exception ex) {
                    System.err.println("[sim-central] " + e.getKey() + ": " + ex);
                }
            }
        }

        void subscribe(String uuid) {
            event(server().getValue(), 5, id(uuid), REQUESTS.getAndIncrement(), identifier, 0, 0, new byte[] {1, 0});
        }
    }
}
