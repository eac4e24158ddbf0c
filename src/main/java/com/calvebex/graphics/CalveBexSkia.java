/*
 * Loads the Skiko native library and a companion bridge library once per process, then draws Skia
 * shaders and image filters onto a GPU render target and copies the pixels back into Java int
 * arrays. Loading goes through isAvailable or ensureLoaded under sLoadLock. The first GPU call
 * lazily builds one shared GpuEngine (device, queue, context, paint) under sGpuLock and registers
 * a shutdown hook that closes it. Each evaluation takes a cached GpuTarget for the requested size,
 * draws, reads back, and then lets finish drop the target if the cache is over budget. Drawing is
 * serialized by sGpuLock, and each call runs inside its own native pool.
 */
package com.calvebex.graphics;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import sun.misc.Unsafe;

/**
 * Skiko/Skia Metal bridge. Shaders and image filters are drawn into a GPU
 * render target on the Metal queue and read back into int arrays; there is
 * no CPU shader fallback.
 */
public final class CalveBexSkia {
    /**
     * Set once both libraries have loaded. sLoadFailed is set after a failed attempt, and no
     * further load is attempted after that.
     */
    private static volatile boolean sLoaded = false;
    private static volatile boolean sLoadFailed = false;
    private static final Object sLoadLock = new Object();
    /**
     * Stays null if the reflective lookup below fails, and gpu() then refuses to run, because
     * readback and filter input go through raw native memory.
     */
    private static Unsafe sUnsafe;
    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            sUnsafe = (Unsafe) f.get(null);
        } catch (Throwable t) {
            // no unsafe, no readback
        }
    }

    /** Skia's kBGRA_8888_SkColorType. */
    public static final int COLOR_TYPE_BGRA_8888 = 6;
    private static final int ALPHA_TYPE_UNPREMUL = 3;

    public static boolean isAvailable() {
        // Loading is only attempted while neither flag is set. Because ensureLoaded throws on
        // failure, the first failing call here throws, and later calls return false.
        if (!sLoaded && !sLoadFailed) ensureLoaded();
        return sLoaded;
    }

    /** Load libskiko sidecar + my bridge if present. */
    public static void ensureLoaded() {
        // Lock-free fast path. sLoaded is volatile, so a load completed by another thread is seen
        // here.
        if (sLoaded) return;
        synchronized (sLoadLock) {
            // Rechecked under the lock so concurrent callers load at most once, and a recorded
            // failure returns quietly instead of throwing again.
            if (sLoaded || sLoadFailed) return;
            // Any OS name not starting with Mac takes this branch and never searches the dylib
            // candidates below.
            if (!System.getProperty("os.name", "").startsWith("Mac")) {
                // Elsewhere skiko loads its own library for the machine; the bridge is looked for
                // in calvebex.binary.dir, else on java.library.path.
                try {
                    org.jetbrains.skiko.Library.INSTANCE.load();
                    String dir = System.getProperty("calvebex.binary.dir", "");
                    if (dir.isEmpty()) System.loadLibrary("macapk-skia-metal");
                    else System.load(new File(dir, System.mapLibraryName("macapk-skia-metal")).getAbsolutePath());
                    sLoaded = true;
                    return;
                } catch (Throwable t) {
                    // A failure loading either library is recorded, so later isAvailable calls
                    // return false.
                    sLoadFailed = true;
                    throw new IllegalStateException("Skia backend unavailable; no CPU shader fallback", t);
                }
            }
            // Candidates are tried in insertion order and the first that exists and loads wins.
            // Explicit settings come first, then paths near the code location, then paths relative
            // to the working directory, then a fixed install path.
            java.util.ArrayList<String> candidates = new java.util.ArrayList<>();
            String sysDir = System.getProperty("calvebex.binary.dir", "");
            if (!sysDir.isEmpty()) {
                candidates.add(sysDir + "/libskiko-macos-arm64.dylib");
                candidates.add(sysDir + "/../Resources/libskiko-macos-arm64.dylib");
            }
            try {
                // Location of the jar or class directory holding this class. Any failure here,
                // such as a null code source or a non-file URL, is swallowed and the search
                // continues.
                java.net.URL loc = CalveBexSkia.class.getProtectionDomain().getCodeSource().getLocation();
                java.io.File code = new java.io.File(loc.toURI());
                addCandidatesBesideClassPath(candidates, code.isDirectory() ? code : code.getParentFile());
            } catch (Throwable ignored) {}
            // Pattern.quote makes the path separator a literal regex. A jar entry contributes its
            // parent directory, and a directory entry contributes itself.
            for (String part : System.getProperty("java.class.path", "").split(java.util.regex.Pattern.quote(java.io.File.pathSeparator))) {
                if (part.isEmpty()) continue;
                java.io.File f = new java.io.File(part).getAbsoluteFile();
                java.io.File dir = f.isDirectory() ? f : f.getParentFile();
                if (dir != null) addCandidatesBesideClassPath(candidates, dir);
            }
            candidates.add("Contents/Resources/libskiko-macos-arm64.dylib");
            candidates.add("thirdparty/skia-prebuilt/lib/libskiko-macos-arm64.dylib");
            candidates.add("runtime/build/bin/libskiko-macos-arm64.dylib");
            candidates.add("/Applications/Mac.apk.app/Contents/Resources/libskiko-macos-arm64.dylib");
            for (String path : candidates) {
                if (path == null || path.isEmpty()) continue;
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    try {
                        System.load(f.getAbsolutePath());
                        // The bridge must sit beside the skiko library that was found. If it fails
                        // to load, a warning is logged and the next candidate is tried, even
                        // though skiko itself is already loaded.
                        System.load(new File(f.getParentFile(), "libmacapk-skia-metal.dylib").getAbsolutePath());
                        sLoaded = true;
                        System.err.println("[I] Mac.apk: Skia/Skiko Metal bridge loaded from " + f.getAbsolutePath());
                        return;
                    } catch (Throwable t) {
                        System.err.println("[W] Mac.apk: Failed loading Skia from " + f.getAbsolutePath() + ": " + t);
                    }
                }
            }
            try {
                System.loadLibrary("skiko-macos-arm64");
                System.loadLibrary("macapk-skia-metal");
                sLoaded = true;
                System.err.println("[I] Mac.apk: Skia/Skiko Metal bridge loaded via System.loadLibrary");
                return;
            } catch (Throwable t) {
                sLoadFailed = true;
                throw new IllegalStateException("Skia Metal backend unavailable; no CPU shader fallback", t);
            }
        }
    }

    /** Sibling layouts: BIN/, Resources/ on Contents, or repo bin/. */
    private static void addCandidatesBesideClassPath(List<String> out, File dirOrAnchor) {
        // Example: for /app/lib/app.jar the anchor is /app/lib, giving /app/lib/x, /app/x,
        // /app/Resources/x and /app/bin/x, where x is the skiko dylib.
        out.add(new File(dirOrAnchor, "libskiko-macos-arm64.dylib").getPath());
        File parent = dirOrAnchor.getParentFile();
        if (parent != null) {
            out.add(new File(parent, "libskiko-macos-arm64.dylib").getPath());
            out.add(new File(parent, "Resources/libskiko-macos-arm64.dylib").getPath());
            out.add(new File(parent, "bin/libskiko-macos-arm64.dylib").getPath());
        }
    }

    public static String backendName() {
        // Forces GPU initialization so the name reflects the real device, which means this throws
        // when the backend cannot be loaded or created.
        synchronized (sGpuLock) {
            gpu();
            return sBackendName;
        }
    }

    private static final Object sGpuLock = new Object();
    private static GpuEngine sGpu;
    private static volatile String sBackendName = "Metal (not initialized)";

    private static final class GpuTarget implements AutoCloseable {
        final int width, height;
        /**
         * Charge against the engine's cache budget, counted as three w*h*4 buffers.
         */
        final long bytes;
        long surface, canvas, pixels, inputPixels, pixmap;

        GpuTarget(long context, int w, int h) {
            // Example: 1024x1024 gives 1024*1024*12 = 12,582,912 bytes (12 MiB).
            width = w; height = h; bytes = (long) w * h * 4L * 3L;
            // Row strides and sizes are passed as int, so one frame of w*h*4 bytes must fit in an
            // int.
            if (w <= 0 || h <= 0 || w * 4L * h > Integer.MAX_VALUE)
                throw new IllegalArgumentException("Metal target dimensions out of range: " + w + "x" + h);
            // Any failure runs close(), whose zero checks release only what was already created,
            // and then rethrows.
            try {
                surface = context == 0L && !SkikoNatives.hasMetal()
                    // No Metal in this skiko (Linux): its raster surface stands in for the render target.
                    ? SkikoNatives.makeRasterSurface(w, h, COLOR_TYPE_BGRA_8888, 2, 0L, w * 4, null)
                    : SkikoNatives.makeRenderTarget(context, true, w, h,
                    COLOR_TYPE_BGRA_8888, 2,
                    0L, 0, 0, null, false);
                // On a Metal-capable build, a surface without a recording context is not
                // GPU-backed and is rejected.
                if (surface == 0L || (SkikoNatives.hasMetal() && SkikoNatives.recordingContext(surface) == 0L))
                    throw new IllegalStateException("Skia Metal render target unavailable: " + w + "x" + h);
                canvas = SkikoNatives.getCanvas(surface);
                // pixels receives readbacks through the pixmap, and inputPixels holds the filter
                // input that applyFilter wraps without copying. Both live as long as the target.
                pixels = sUnsafe.allocateMemory((long) w * h * 4L);
                inputPixels = sUnsafe.allocateMemory((long) w * h * 4L);
                pixmap = SkikoNatives.makePixmap(w, h, COLOR_TYPE_BGRA_8888,
                    ALPHA_TYPE_UNPREMUL, 0L, pixels, w * 4);
                if (canvas == 0L || pixels == 0L || inputPixels == 0L || pixmap == 0L)
                    throw new IllegalStateException("Skia Metal readback allocation failed");
            } catch (Throwable t) { close(); throw t; }
        }

        void read(int[] out) {
            if (!SkikoNatives.readPixelsToPixmap(surface, pixmap, 0, 0))
                throw new IllegalStateException("Skia Metal GPU readback failed");
            int n = width * height;
            // Each pixel's four bytes are read as one native-order int, so on a little-endian
            // machine B,G,R,A become 0xAARRGGBB. Only the first width*height entries of out are
            // written.
            for (int i = 0; i < n; i++) out[i] = sUnsafe.getInt(pixels + (long) i * 4L);
        }

        @Override
        public void close() {
            // Each handle is zeroed after release, so calling close a second time frees nothing
            // twice.
            if (pixmap != 0L) { SkikoNatives.deletePixmap(pixmap); pixmap = 0L; }
            if (surface != 0L) { SkikoNatives.unrefRefCnt(surface); surface = 0L; }
            if (pixels != 0L) { sUnsafe.freeMemory(pixels); pixels = 0L; }
            if (inputPixels != 0L) { sUnsafe.freeMemory(inputPixels); inputPixels = 0L; }
            canvas = 0L;
        }
    }

    private static final class GpuEngine implements AutoCloseable {
        private static final long TARGET_CACHE_BYTES = 64L * 1024L * 1024L;
        private static final int TARGET_CACHE_COUNT = 8;

        /**
         * Access-ordered, so iteration starts at the least recently used target, which eviction
         * removes first.
         */
        final LinkedHashMap<Long, GpuTarget> targets =
            new LinkedHashMap<>(TARGET_CACHE_COUNT, 0.75f, true);
        long device, queue, context, paint, targetBytes;
        GpuTarget current;

        GpuEngine() {
            // The Metal setup calls run inside a native autorelease pool.
            long pool = NativeSkiaMetal.openPool();
            try {
                long[] handles = NativeSkiaMetal.createDeviceQueue();
                // The native call must return exactly two nonzero handles: device, then queue.
                if (handles == null || handles.length != 2 || handles[0] == 0L || handles[1] == 0L)
                    throw new IllegalStateException("No Metal device/queue available");
                device = handles[0]; queue = handles[1];
                context = SkikoNatives.makeMetal(device, queue);
                // A zero context is accepted only when the skiko build lacks Metal, and GpuTarget
                // then uses raster surfaces.
                if (context == 0L && SkikoNatives.hasMetal()) throw new IllegalStateException("Skia could not create a Metal DirectContext");
                // Caps Skia's own GPU resource cache at the same 64 MiB as the target cache.
                if (context != 0L) SkikoNatives.setResourceCacheLimit(context, TARGET_CACHE_BYTES);
                paint = SkikoNatives.makePaint();
                if (paint == 0L) throw new IllegalStateException("Skia could not create GPU paint");
                sBackendName = "Metal: " + NativeSkiaMetal.deviceName(device);
                System.err.println("[I] Mac.apk: Skia backend=" + sBackendName);
            } catch (Throwable t) { close(); throw t; }
            finally { NativeSkiaMetal.closePool(pool); }
        }

        void target(int width, int height) {
            // Example: 640x480 packs to (640 << 32) | 480. The mask keeps the height confined to
            // the low 32 bits.
            long key = ((long) width << 32) | (height & 0xffffffffL);
            // A hit also moves the entry to most recently used, because the map is access-ordered.
            current = targets.get(key);
            if (current != null) return;
            long requested = (long) width * height * 4L * 3L;
            Iterator<GpuTarget> it = targets.values().iterator();
            // Evicts least recently used targets until the new one fits the byte budget and there
            // is room below the count limit, or until nothing is left. Example: with five 12 MiB
            // targets (60 MiB) cached, a sixth would make 72 MiB, so the oldest goes first.
            while (it.hasNext() && (targetBytes + requested > TARGET_CACHE_BYTES
                    || targets.size() >= TARGET_CACHE_COUNT)) {
                GpuTarget evicted = it.next();
                targetBytes -= evicted.bytes; it.remove(); evicted.close();
            }
            // A target larger than the whole budget is still created after the cache is emptied,
            // and finish then drops it.
            current = new GpuTarget(context, width, height);
            targets.put(key, current);
            targetBytes += current.bytes;
        }

        void finish() {
            // Example: a 4096x2048 target charges 100,663,296 bytes (96 MiB), which is above the
            // 64 MiB budget, so it is closed after the call instead of being kept.
            if (targetBytes > TARGET_CACHE_BYTES && current != null) {
                targets.values().remove(current);
                targetBytes -= current.bytes;
                current.close();
            }
            current = null;
        }

        @Override
        public void close() {
            for (GpuTarget target : targets.values()) target.close();
            targets.clear(); current = null; targetBytes = 0L;
            if (paint != 0L) { SkikoNatives.deletePaint(paint); paint = 0L; }
            if (context != 0L) { SkikoNatives.unrefRefCnt(context); context = 0L; }
            if (device != 0L || queue != 0L) {
                NativeSkiaMetal.releaseDeviceQueue(device, queue);
                device = queue = 0L;
            }
        }
    }

    private static GpuEngine gpu() {
        // Runs with sGpuLock held, and loading takes sLoadLock inside it, so the lock order is
        // sGpuLock then sLoadLock.
        if (!isAvailable()) throw new IllegalStateException("Skia Metal backend unavailable");
        if (sUnsafe == null) throw new IllegalStateException("Skia Metal readback requires native memory access");
        if (sGpu == null) {
            sGpu = new GpuEngine();
            // The hook takes the same lock, so it waits for an in-flight draw before closing the
            // engine.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                synchronized (sGpuLock) { if (sGpu != null) sGpu.close(); }
            }, "calvebex-skia-metal-cleanup"));
        }
        return sGpu;
    }

    public static boolean evalShader(long shader, int w, int h, int[] dst) {
        return evalShaderRegion(shader, 0, 0, w, h, dst);
    }

    /** Evaluate a shader in absolute tile coordinates as unpremultiplied BGRA. */
    public static boolean evalShaderRegion(long shader, int left, int top, int w, int h, int[] dst) {
        // Returns false only on bad arguments; load or GPU failures throw. dst must hold at least
        // w*h ints and is filled row by row.
        if (shader == 0L || w <= 0 || h <= 0 || dst == null || (long) w * h > dst.length) return false;
        synchronized (sGpuLock) {
            GpuEngine e = gpu(); long pool = NativeSkiaMetal.openPool();
            try {
                e.target(w, h);
                GpuTarget t = e.current;
                // A reused target keeps its earlier contents, so the canvas is cleared to
                // transparent first.
                SkikoNatives.clear(t.canvas, 0);
                SkikoNatives.setShader(e.paint, shader);
                SkikoNatives.save(t.canvas);
                try {
                    // Shifts the origin so target pixel (0,0) samples the shader at (left, top).
                    // For example, left=256 and top=128 yield the tile starting at (256,128).
                    SkikoNatives.translate(t.canvas, -left, -top);
                    SkikoNatives.drawPaint(t.canvas, e.paint);
                } finally {
                    // Undoes the translate, which would otherwise stay on the cached canvas and
                    // offset the next draw.
                    SkikoNatives.restore(t.canvas);
                }
                t.read(dst);
                return true;
            } finally {
                // Detaches the shader from the shared paint, even after an exception, so it cannot
                // affect a later draw.
                SkikoNatives.setShader(e.paint, 0L);
                e.finish();
                NativeSkiaMetal.closePool(pool);
            }
        }
    }

    public static boolean applyFilter(long filter, int[] src, int w, int h, int[] dst) {
        // Bad arguments return false, and src and dst must each hold at least w*h ints.
        if (filter == 0L || w <= 0 || h <= 0 || src == null || dst == null || (long) w * h > src.length || (long) w * h > dst.length) return false;
        synchronized (sGpuLock) {
            GpuEngine e = gpu(); long pool = NativeSkiaMetal.openPool();
            long data = 0L, image = 0L;
            try {
                e.target(w, h);
                GpuTarget t = e.current;
                int n = w * h;
                for (int i = 0; i < n; i++) sUnsafe.putInt(t.inputPixels + (long) i * 4L, src[i]);
                // The data wraps inputPixels without copying, so that buffer must stay alive until
                // the image and data are released.
                data = SkikoNatives.makeDataWithoutCopy(t.inputPixels, n * 4);
                image = SkikoNatives.makeImageRasterData(w, h, COLOR_TYPE_BGRA_8888, ALPHA_TYPE_UNPREMUL,
                    0L, data, w * 4);
                if (image == 0L) throw new IllegalStateException("Skia filter input image creation failed");
                SkikoNatives.clear(t.canvas, 0);
                SkikoNatives.setImageFilter(e.paint, filter);
                // Source and destination rectangles are both the full w*h, so the filter output
                // lands unscaled at the origin.
                SkikoNatives.drawImageRect(t.canvas, image, 0f, 0f, w, h, 0f, 0f, w, h,
                    0, 0, e.paint, false);
                t.read(dst);
                return true;
            } finally {
                SkikoNatives.setImageFilter(e.paint, 0L);
                // Image and data are released before finish, which may close the target and free
                // the inputPixels memory they point into.
                if (image != 0L) SkikoNatives.unrefRefCnt(image);
                SkikoNatives.unrefData(data);
                e.finish();
                NativeSkiaMetal.closePool(pool);
            }
        }
    }

}
