/*
 * Every socket, listener and GATT connection is a handle from one shared counter, mapped to its
 * state in static maps. RFCOMM connect builds two piped Links crossed so that each one's output
 * feeds the other's input, and keeps the first under the new handle. The second goes to the
 * listener registered for that UUID when the address is the local one, or to a daemon thread that
 * echoes bytes back; any other target fails with an IOException. Accept takes a queued Link,
 * waiting without limit on a negative timeout. Scanning is a daemon thread that queues the
 * simulated device's advertisement every 100 ms until stopped, and stopping also drops the queued
 * results. Each GATT call answers by queueing an event tuple that nativeGattNext polls.
 * Characteristic handles are 1-based positions in the key order of SimBleDevice.CHARACTERISTICS,
 * and MTU requests are clamped to 23..185.
 */
package com.calvebex.loader;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's polled Bluetooth natives behind HostBluetooth (IOBluetooth RFCOMM and
 * an LE scan/GATT client). RFCOMM: a listener on this host serves connections to its UUID from
 * this host (a loopback link through pipes), and {@link SimBleDevice} serves an echo on the
 * serial-port UUID. LE: the scan sees SimBleDevice; the GATT client reads, writes and subscribes
 * to its database. Event tuples: scan {address, name, rssi, advertisement}; GATT {type, status,
 * ...}: CONNECTION {state}, SERVICES {service uuid, int[] char handles, String[] char uuids,
 * int[] properties} (service handle 1), CHAR_READ/CHAR_CHANGED {char handle, value},
 * CHAR_WRITE {char handle}, MTU {mtu}, CLOSED {}.
 */
final class IOBluetoothHost {
    private IOBluetoothHost() {}

    static final String LOCAL_ADDRESS = "02:CB:00:00:00:00";
    static final String SPP = "00001101-0000-1000-8000-00805f9b34fb";

    private static final class Link {
        final PipedInputStream in = new PipedInputStream(4096);
        PipedOutputStream out;
        String remote;
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, BlockingQueue<Link>> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, Long> LISTENING_UUIDS = new ConcurrentHashMap<>();
    private static final Map<Long, Link> LINKS = new ConcurrentHashMap<>();
    private static final BlockingQueue<Object[]> SCAN = new LinkedBlockingQueue<>();
    private static volatile Thread sScanner;
    private static final Map<Long, BlockingQueue<Object[]>> GATT = new ConcurrentHashMap<>();

    static boolean nativeRfcommAvailable() { return true; }

    private static Link[] pair() throws IOException {
        Link a = new Link(), b = new Link();
        a.out = new PipedOutputStream(b.in);
        b.out = new PipedOutputStream(a.in);
        return new Link[] {a, b};
    }

    static long nativeRfcommConnect(String address, String uuid, boolean secure) throws IOException {
        Long server = LISTENING_UUIDS.get(uuid.toLowerCase());
        Link[] p = pair();
        p[0].remote = address;
        p[1].remote = LOCAL_ADDRESS;
        if (server != null && LOCAL_ADDRESS.equalsIgnoreCase(address)) {
            LISTENERS.get(server).add(p[1]);
        } else if (SimBleDevice.ADDRESS.equalsIgnoreCase(address) && SPP.equalsIgnoreCase(uuid)) {
            Thread echo = new Thread(() -> {
                byte[] buf = new byte[256];
                try { for (int n; (n = p[1].in.read(buf)) > 0; ) { p[1].out.write(buf, 0, n); p[1].out.flush(); } }
                catch (IOException closed) { }
            }, "rfcomm-echo");
            echo.setDaemon(true);
            echo.start();
        } else {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        long h = NEXT.getAndIncrement();
        LINKS.put(h, p[0]);
        return h;
    }

    static long nativeRfcommListen(String name, String uuid, boolean secure) throws IOException {
        if (LISTENING_UUIDS.containsKey(uuid.toLowerCase())) throw new IOException("Already listening on " + uuid);
        long h = NEXT.getAndIncrement();
        LISTENERS.put(h, new LinkedBlockingQueue<>());
        LISTENING_UUIDS.put(uuid.toLowerCase(), h);
        return h;
    }

    static long nativeRfcommAccept(long handle, int timeoutMillis) throws IOException {
        BlockingQueue<Link> q = LISTENERS.get(handle);
        if (q == null) throw new IOException("listener closed");
        try {
            Link l = timeoutMillis < 0 ? q.take() : q.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (l == null) throw new IOException("Try again");
            long h = NEXT.getAndIncrement();
            LINKS.put(h, l);
            return h;
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        }
    }

    private static Link link(long h) throws IOException {
        Link l = LINKS.get(h);
        if (l == null) throw new IOException("socket closed");
        return l;
    }

    static int nativeRfcommRead(long handle, byte[] buffer, int offset, int length) throws IOException {
        return link(handle).in.read(buffer, offset, length);
    }

    static void nativeRfcommWrite(long handle, byte[] bytes, int offset, int length) throws IOException {
        Link l = link(handle);
        l.out.write(bytes, offset, length);
        l.out.flush();
    }

    static int nativeRfcommAvailableBytes(long handle) throws IOException { return link(handle).in.available(); }

    static int nativeRfcommMtu(long handle) { return LINKS.containsKey(handle) ? 990 : 0; }

    static String nativeRfcommRemoteAddress(long handle) { Link l = LINKS.get(handle); return l == null ? null : l.remote; }

    static void nativeRfcommClose(long handle) {
        Link l = LINKS.remove(handle);
        if (l != null) {
            try { l.out.close(); l.in.close(); } catch (IOException ignored) { }
        }
        if (LISTENERS.remove(handle) != null) LISTENING_UUIDS.values().remove(handle);
    }

    static boolean nativeLeAvailable() { return true; }

    static int nativeScanStart() {
        if (sScanner != null) return 1;
        Thread t = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                SCAN.add(new Object[] {SimBleDevice.ADDRESS, SimBleDevice.NAME, SimBleDevice.RSSI, SimBleDevice.advertisement()});
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
            }
        }, "le-scan");
        t.setDaemon(true);
        sScanner = t;
        t.start();
        return 0;
    }

    static void nativeScanStop() {
        Thread t = sScanner;
        sScanner = null;
        if (t != null) t.interrupt();
        SCAN.clear();
    }

    static Object[] nativeScanNext(int timeoutMillis) {
        try { return SCAN.poll(timeoutMillis, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { return null; }
    }

    static long nativeGattConnect(String address, boolean autoConnect) {
        if (!SimBleDevice.ADDRESS.equalsIgnoreCase(address)) return 0;
        long h = NEXT.getAndIncrement();
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        GATT.put(h, q);
        q.add(new Object[] {HostBluetooth.GATT_CONNECTION, 0, 2});
        return h;
    }

    static boolean nativeGattReconnect(long handle) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        return q != null && q.add(new Object[] {HostBluetooth.GATT_CONNECTION, 0, 2});
    }

    static void nativeGattDisconnect(long handle) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        if (q != null) q.add(new Object[] {HostBluetooth.GATT_CONNECTION, 0, 0});
    }

    static void nativeGattClose(long handle) {
        BlockingQueue<Object[]> q = GATT.remove(handle);
        if (q != null) q.add(new Object[] {HostBluetooth.GATT_CLOSED, 0});
    }

    private static String uuidOf(int characteristicHandle) {
        int i = 1;
        for (String c : SimBleDevice.CHARACTERISTICS.keySet()) if (i++ == characteristicHandle) return c;
        return null;
    }

    static boolean nativeGattDiscover(long handle) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        if (q == null) return false;
        int n = SimBleDevice.CHARACTERISTICS.size();
        int[] handles = new int[n], props = new int[n];
        String[] uuids = SimBleDevice.CHARACTERISTICS.keySet().toArray(new String[0]);
        for (int i = 0; i < n; i++) { handles[i] = i + 1; props[i] = SimBleDevice.CHARACTERISTICS.get(uuids[i]); }
        return q.add(new Object[] {HostBluetooth.GATT_SERVICES, 0, SimBleDevice.SERVICE, handles, uuids, props});
    }

    static boolean nativeGattRead(long handle, int serviceHandle, int characteristicHandle) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        String c = uuidOf(characteristicHandle);
        if (q == null || serviceHandle != 1 || c == null) return false;
        return q.add(new Object[] {HostBluetooth.GATT_CHAR_READ, 0, characteristicHandle, SimBleDevice.read(c)});
    }

    static boolean nativeGattWrite(long handle, int serviceHandle, int characteristicHandle, byte[] value, boolean withResponse) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        String c = uuidOf(characteristicHandle);
        if (q == null || serviceHandle != 1 || c == null) return false;
        boolean ok = SimBleDevice.write(c, value);
        return !withResponse || q.add(new Object[] {HostBluetooth.GATT_CHAR_WRITE, ok ? 0 : 3, characteristicHandle});
    }

    static boolean nativeGattNotify(long handle, int characteristicHandle, boolean enabled) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        String c = uuidOf(characteristicHandle);
        if (q == null || c == null || (SimBleDevice.CHARACTERISTICS.get(c) & SimBleDevice.PROP_NOTIFY) == 0) return false;
        if (enabled) q.add(new Object[] {HostBluetooth.GATT_CHAR_CHANGED, 0, characteristicHandle, SimBleDevice.read(c)});
        return true;
    }

    static boolean nativeGattMtu(long handle, int mtu) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        return q != null && q.add(new Object[] {HostBluetooth.GATT_MTU, 0, Math.min(Math.max(23, mtu), 185)});
    }

    static Object[] nativeGattNext(long handle, int timeoutMillis) {
        BlockingQueue<Object[]> q = GATT.get(handle);
        try { return q == null ? null : q.poll(timeoutMillis, TimeUnit.MILLISECONDS); } catch (InterruptedException e) { return null; }
    }
}
