/*
 * Turns skiko's private native functions into plain static calls for the Skia drawing code. Each
 * handle is looked up once, when the class is initialised, through h(), and is null when neither
 * lookup finds the function. The wrappers call invokeExact, so each MethodType must match the
 * native's parameter and return types exactly, and rethrow turns any Throwable into something the
 * wrapper can throw. The release methods fetch a native finalizer pointer the first time they run,
 * keep it in a static field, and pass it with the handle to Managed._nInvokeFinalizer. Only
 * makeMetal checks its handle for null before calling.
 */
package com.calvebex.graphics;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.jetbrains.skia.CanvasKt;
import org.jetbrains.skia.DataKt;
import org.jetbrains.skia.DirectContextKt;
import org.jetbrains.skia.ImageKt;
import org.jetbrains.skia.PaintKt;
import org.jetbrains.skia.PixmapKt;
import org.jetbrains.skia.SurfaceKt;
import org.jetbrains.skia.impl.Managed;
import org.jetbrains.skia.impl.RefCnt;

/**
 * skiko's JNI natives that CalveBexSkia draws with. skiko declares them private (Kotlin
 * {@code private external fun}); each is reached through its {@code access$} bridge, else the
 * private native itself. skiko has no delete/unref for Paint, Pixmap and Data handles, so those
 * run the object's own finalizer; every release ignores a 0 handle.
 */
final class SkikoNatives {
    private SkikoNatives() {}

    /**
     * Shorthand signatures: J_J is long(long), V_JJ is void(long, long), and J_ is long().
     */
    private static final MethodType J_J = MethodType.methodType(long.class, long.class);
    private static final MethodType V_JJ = MethodType.methodType(void.class, long.class, long.class);
    private static final MethodType J_ = MethodType.methodType(long.class);

    /**
     * invokeExact needs the call site, including its (long) cast and argument types, to equal this
     * type exactly. Reordering or widening a parameter here or in makeRenderTarget gives
     * WrongMethodTypeException.
     */
    private static final MethodHandle MAKE_RENDER_TARGET = h(SurfaceKt.class, "_nMakeRenderTarget", MethodType.methodType(long.class,
            long.class, boolean.class, int.class, int.class, int.class, int.class, long.class, int.class, int.class, Object.class, boolean.class));
    private static final MethodHandle MAKE_RASTER_SURFACE = h(SurfaceKt.class, "_nMakeRaster", MethodType.methodType(long.class,
            int.class, int.class, int.class, int.class, long.class, int.class, Object.class));
    /** Named _nGetRecordingContext before skiko 0.156. */
    private static final MethodHandle RECORDING_CONTEXT = h(SurfaceKt.class, "_nGetSurfaceRecordingContext", J_J) != null
            ? h(SurfaceKt.class, "_nGetSurfaceRecordingContext", J_J) : h(SurfaceKt.class, "_nGetRecordingContext", J_J);
    private static final MethodHandle GET_CANVAS = h(SurfaceKt.class, "_nGetCanvas", J_J);
    private static final MethodHandle READ_PIXELS = h(SurfaceKt.class, "_nReadPixelsToPixmap",
            MethodType.methodType(boolean.class, long.class, long.class, int.class, int.class));
    private static final MethodHandle PIXMAP_MAKE = h(PixmapKt.class, "Pixmap_nMake", MethodType.methodType(long.class,
            int.class, int.class, int.class, int.class, long.class, long.class, int.class));
    /**
     * Finalizer getters return a native function pointer, not an object. The pointer is kept in
     * the matching sXxxFin field.
     */
    private static final MethodHandle PIXMAP_FINALIZER = h(PixmapKt.class, "Pixmap_nGetFinalizer", J_);
    /** Absent from skiko builds without Metal, e.g. Linux. */
    private static final MethodHandle MAKE_METAL = h(DirectContextKt.class, "_nMakeMetal", MethodType.methodType(long.class, long.class, long.class));
    private static final MethodHandle SET_CACHE_LIMIT = h(DirectContextKt.class, "DirectContext_nSetResourceCacheLimit", V_JJ);
    private static final MethodHandle PAINT_MAKE = h(PaintKt.class, "Paint_nMake", J_);
    private static final MethodHandle PAINT_FINALIZER = h(PaintKt.class, "Paint_nGetFinalizer", J_);
    private static final MethodHandle SET_SHADER = h(PaintKt.class, "_nSetShader", V_JJ);
    private static final MethodHandle SET_IMAGE_FILTER = h(PaintKt.class, "_nSetImageFilter", V_JJ);
    private static final MethodHandle CLEAR = h(CanvasKt.class, "_nClear", MethodType.methodType(void.class, long.class, int.class));
    private static final MethodHandle SAVE = h(CanvasKt.class, "_nSave", MethodType.methodType(int.class, long.class));
    private static final MethodHandle TRANSLATE = h(CanvasKt.class, "_nTranslate", MethodType.methodType(void.class, long.class, float.class, float.class));
    private static final MethodHandle DRAW_PAINT = h(CanvasKt.class, "_nDrawPaint", V_JJ);
    private static final MethodHandle RESTORE = h(CanvasKt.class, "_nRestore", MethodType.methodType(void.class, long.class));
    private static final MethodHandle DRAW_IMAGE_RECT = h(CanvasKt.class, "_nDrawImageRect", MethodType.methodType(void.class,
            long.class, long.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class, float.class,
            int.class, int.class, long.class, boolean.class));
    private static final MethodHandle DATA_MAKE_WITHOUT_COPY = h(DataKt.class, "_nMakeWithoutCopy", MethodType.methodType(long.class, long.class, int.class));
    private static final MethodHandle DATA_FINALIZER = h(DataKt.class, "Data_nGetFinalizer", J_);
    private static final MethodHandle IMAGE_MAKE_RASTER_DATA = h(ImageKt.class, "_nMakeRasterData", MethodType.methodType(long.class,
            int.class, int.class, int.class, int.class, long.class, long.class, int.class));

    /** Finalizers, read once the library is loaded. */
    private static long sPaintFin, sPixmapFin, sDataFin, sRefCntFin;

    /**
     * Kotlin generates public static access$ methods to reach private members. publicLookup can
     * only find such public methods; private natives need privateLookupIn, which fails when the
     * module is not opened to this class. Any lookup failure gives null.
     */
    private static MethodHandle h(Class<?> owner, String name, MethodType type) {
        try {
            return MethodHandles.publicLookup().findStatic(owner, "access$" + name, type);
        } catch (ReflectiveOperationException bridgeAbsent) {
            try {
                return MethodHandles.privateLookupIn(owner, MethodHandles.lookup()).findStatic(owner, name, type);
            } catch (ReflectiveOperationException absent) {
                return null;
            }
        }
    }

    /**
     * Returns rather than throws, so callers write throw rethrow(t) and the compiler sees every
     * path end. Errors, including UnsatisfiedLinkError, are thrown as they are; checked throwables
     * are wrapped in IllegalStateException.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException r) return r;
        if (t instanceof Error e) throw e;
        return new IllegalStateException(t);
    }

    /** Set once skiko's library turns out to lack the Metal native (Linux builds). */
    private static volatile boolean sMetalUnlinked;

    /** Whether this skiko can make a Metal DirectContext. */
    static boolean hasMetal() { return MAKE_METAL != null && !sMetalUnlinked; }

    static long makeRenderTarget(long ctx, boolean budgeted, int w, int h, int colorType, int alphaType,
            long colorSpace, int origin, int samples, Object props, boolean mipmapped) {
        try { return (long) MAKE_RENDER_TARGET.invokeExact(ctx, budgeted, w, h, colorType, alphaType, colorSpace, origin, samples, props, mipmapped); }
        catch (Throwable t) { throw rethrow(t); }
    }

    static long makeRasterSurface(int w, int h, int colorType, int alphaType, long colorSpace, int rowBytes, Object props) {
        try { return (long) MAKE_RASTER_SURFACE.invokeExact(w, h, colorType, alphaType, colorSpace, rowBytes, props); }
        catch (Throwable t) { throw rethrow(t); }
    }

    static long recordingContext(long surface) {
        // A 0 surface returns 0 without reaching the native.
        try { return surface == 0L ? 0L : (long) RECORDING_CONTEXT.invokeExact(surface); } catch (Throwable t) { throw rethrow(t); }
    }

    static long getCanvas(long surface) {
        try { return (long) GET_CANVAS.invokeExact(surface); } catch (Throwable t) { throw rethrow(t); }
    }

    static boolean readPixelsToPixmap(long surface, long pixmap, int x, int y) {
        try { return (boolean) READ_PIXELS.invokeExact(surface, pixmap, x, y); } catch (Throwable t) { throw rethrow(t); }
    }

    static long makePixmap(int w, int h, int colorType, int alphaType, long colorSpace, long pixels, int rowBytes) {
        try { return (long) PIXMAP_MAKE.invokeExact(w, h, colorType, alphaType, colorSpace, pixels, rowBytes); }
        catch (Throwable t) { throw rethrow(t); }
    }

    static long makeMetal(long device, long queue) {
        if (!hasMetal()) return 0L;
        // The handle can exist while the loaded library lacks the symbol. The first call then
        // throws UnsatisfiedLinkError, and the flag makes every later call return 0 without trying
        // again.
        try { return (long) MAKE_METAL.invokeExact(device, queue); }
        catch (UnsatisfiedLinkError noMetal) { sMetalUnlinked = true; return 0L; }
        catch (Throwable t) { throw rethrow(t); }
    }

    static void setResourceCacheLimit(long ctx, long bytes) {
        try { SET_CACHE_LIMIT.invokeExact(ctx, bytes); } catch (Throwable t) { throw rethrow(t); }
    }

    static long makePaint() {
        try { return (long) PAINT_MAKE.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
    }

    static void setShader(long paint, long shader) {
        try { SET_SHADER.invokeExact(paint, shader); } catch (Throwable t) { throw rethrow(t); }
    }

    static void setImageFilter(long paint, long filter) {
        try { SET_IMAGE_FILTER.invokeExact(paint, filter); } catch (Throwable t) { throw rethrow(t); }
    }

    static void clear(long canvas, int color) {
        try { CLEAR.invokeExact(canvas, color); } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Returns the save count. Each save must be matched by a restore on the same canvas.
     */
    static int save(long canvas) {
        try { return (int) SAVE.invokeExact(canvas); } catch (Throwable t) { throw rethrow(t); }
    }

    static void translate(long canvas, float dx, float dy) {
        try { TRANSLATE.invokeExact(canvas, dx, dy); } catch (Throwable t) { throw rethrow(t); }
    }

    static void drawPaint(long canvas, long paint) {
        try { DRAW_PAINT.invokeExact(canvas, paint); } catch (Throwable t) { throw rethrow(t); }
    }

    static void restore(long canvas) {
        try { RESTORE.invokeExact(canvas); } catch (Throwable t) { throw rethrow(t); }
    }

    static void drawImageRect(long canvas, long image, float sl, float st, float sr, float sb,
            float dl, float dt, float dr, float db, int filterMode, int mipmapMode, long paint, boolean strict) {
        try { DRAW_IMAGE_RECT.invokeExact(canvas, image, sl, st, sr, sb, dl, dt, dr, db, filterMode, mipmapMode, paint, strict); }
        catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * size is an int, so a block larger than Integer.MAX_VALUE bytes cannot be described.
     */
    static long makeDataWithoutCopy(long memory, int size) {
        try { return (long) DATA_MAKE_WITHOUT_COPY.invokeExact(memory, size); } catch (Throwable t) { throw rethrow(t); }
    }

    static long makeImageRasterData(int w, int h, int colorType, int alphaType, long colorSpace, long data, int rowBytes) {
        try { return (long) IMAGE_MAKE_RASTER_DATA.invokeExact(w, h, colorType, alphaType, colorSpace, data, rowBytes); }
        catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * Calls the no-argument getter and returns the function pointer it gives.
     */
    private static long finalizer(MethodHandle getter) {
        try { return (long) getter.invokeExact(); } catch (Throwable t) { throw rethrow(t); }
    }

    /**
     * static synchronized uses the class lock. That serialises the lazy finalizer fetch and makes
     * the non-volatile fields visible to every release method across threads.
     */
    static synchronized void deletePaint(long paint) {
        if (paint == 0L) return;
        // 0 means not fetched yet, so the getter runs on the first non-zero release only.
        if (sPaintFin == 0L) sPaintFin = finalizer(PAINT_FINALIZER);
        Managed._nInvokeFinalizer(sPaintFin, paint);
    }

    static synchronized void deletePixmap(long pixmap) {
        if (pixmap == 0L) return;
        if (sPixmapFin == 0L) sPixmapFin = finalizer(PIXMAP_FINALIZER);
        Managed._nInvokeFinalizer(sPixmapFin, pixmap);
    }

    /** Data is an SkNVRefCnt, so it has its own unref. */
    static synchronized void unrefData(long data) {
        if (data == 0L) return;
        if (sDataFin == 0L) sDataFin = finalizer(DATA_FINALIZER);
        Managed._nInvokeFinalizer(sDataFin, data);
    }

    /** Surfaces, contexts and images. */
    static synchronized void unrefRefCnt(long ptr) {
        if (ptr == 0L) return;
        // The RefCnt finalizer getter is public, so it is called directly without a method handle.
        if (sRefCntFin == 0L) sRefCntFin = RefCnt._nGetFinalizer();
        Managed._nInvokeFinalizer(sRefCntFin, ptr);
    }
}
