package com.calvebex.graphics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Metal side of libmacapk-skia-metal.dylib (MTLCreateSystemDefaultDevice, a
 * command queue, autorelease pools). There is no Metal here: the "device" names skiko's raster
 * backend, which CalveBexSkia draws with when skiko has no Metal. Reached from
 * NativeSkiaMetal's natives through stubs/native/macapk_skia_metal.c.
 */
final class MetalDevice {
    private MetalDevice() {}

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Set<Long> POOLS = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Long> DEVICES = new ConcurrentHashMap<>();

    static long openPool() { long p = NEXT.getAndIncrement(); POOLS.add(p); return p; }

    static void closePool(long pool) {
        if (!POOLS.remove(pool)) throw new IllegalStateException("autorelease pool not open: " + pool);
    }

    static long[] createDeviceQueue() {
        long device = NEXT.getAndIncrement(), queue = NEXT.getAndIncrement();
        DEVICES.put(device, queue);
        return new long[] {device, queue};
    }

    static void releaseDeviceQueue(long device, long queue) { DEVICES.remove(device, queue); }

    static String deviceName(long device) {
        return DEVICES.containsKey(device) ? "skiko raster (" + System.getProperty("os.arch") + ")" : null;
    }
}
