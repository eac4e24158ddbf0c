/*
 * Unlike Android, where a RuntimeShader is evaluated per pixel at draw time, each
 * nativeCreateShader here renders the whole shader once into a display-sized bitmap. A blur or
 * runtime-shader RenderEffect is only recorded here, and its pixels come from apply when the
 * window's draw asks for them.
 */
package android.graphics;

import com.calvebex.graphics.CalveBexSkia;
import com.calvebex.loader.GfxTrace;

import org.jetbrains.skia.RuntimeEffect;
import org.jetbrains.skia.RuntimeShaderBuilder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeRenderEffect;
import org.robolectric.shadows.ShadowNativeRenderNode;
import org.robolectric.shadows.ShadowNativeRuntimeShader;
import org.robolectric.shadows.ShadowRenderNodeQ;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the patched framework's RuntimeShader on the host's Skia: the app's AGSL and its
 * uniforms are kept, and the shader is drawn through CalveBexSkia (evalShader) over the window's
 * size in its own coordinates; Robolectric's native canvas then draws that image as the shader
 * (its legacy canvas draws no pixels). The builder is a number of this class. A RenderEffect (a
 * blur, a runtime shader) is kept with the view's node that holds it, and the window's draw
 * (WindowDraw) draws that view through CalveBexSkia.applyFilter. Install the nested shadows with {@code @Config(shadows = ...)}.
 */
public final class HostSkiaShadows {
    private HostSkiaShadows() {}

    static boolean nativeCanvas() {
        return ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
    }

    /** Skia's builder for the app's AGSL with its uniforms. */
    @SuppressWarnings("unchecked")
    static RuntimeShaderBuilder builder(Object[] spec) {
        RuntimeShaderBuilder builder = new RuntimeShaderBuilder(RuntimeEffect.Companion.makeForShader((String) spec[0]));
        for (Map.Entry<String, Object> u : ((Map<String, Object>) spec[1]).entrySet()) {
            if (u.getValue() instanceof float[] f) builder.uniform(u.getKey(), f);
            else {
                int[] i = (int[]) u.getValue();
                switch (i.length) {
                    case 1 -> builder.uniform(u.getKey(), i[0]);
                    case 2 -> builder.uniform(u.getKey(), i[0], i[1]);
                    case 3 -> builder.uniform(u.getKey(), i[0], i[1], i[2]);
                    default -> builder.uniform(u.getKey(), i[0], i[1], i[2], i[3]);
                }
            }
        }
        return builder;
    }

    // --- RenderEffect: the effects an app makes (blur, runtime shader) and the views' nodes that hold them.

    /** effect -> {"blur", radiusX, radiusY, input, tile mode} or {"shader", AGSL spec, uniform shader name}. */
    private static final Map<RenderEffect, Object[]> EFFECTS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
    private static final Map<RenderNode, RenderEffect> NODE_EFFECTS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private static RenderEffect blur(float rx, float ry, RenderEffect input, Shader.TileMode mode) {
        RenderEffect e = Shadow.directlyOn(RenderEffect.class, "createBlurEffect", ClassParameter.from(float.class, rx),
                ClassParameter.from(float.class, ry), ClassParameter.from(RenderEffect.class, input), ClassParameter.from(Shader.TileMode.class, mode));
        EFFECTS.put(e, new Object[] {"blur", rx, ry, input, mode});
        return e;
    }

    private static RenderEffect runtime(RuntimeShader shader, String name) {
        // The stock natives have no runtime-shader effect: a no-op offset stands in for its native object.
        RenderEffect e = RenderEffect.createOffsetEffect(0, 0);
        EFFECTS.put(e, new Object[] {"shader", Runtime.SPECS.get((long) ReflectionHelpers.getField(shader, "mNativeInstanceRuntimeShaderBuilder")), name});
        return e;
    }

    private static boolean keep(RenderNode node, RenderEffect e) {
        if (e == null) NODE_EFFECTS.remove(node);
        else NODE_EFFECTS.put(node, e);
        return Shadow.directlyOn(node, RenderNode.class, "setRenderEffect", ClassParameter.from(RenderEffect.class, e));
    }

    /** The effect a view's node holds, or null. */
    public static RenderEffect effectOf(android.view.View v) {
        return NODE_EFFECTS.get((RenderNode) ReflectionHelpers.getField(v, "mRenderNode"));
    }

    private static org.jetbrains.skia.ImageFilter filter(RenderEffect e) {
        Object[] d = e == null ? null : EFFECTS.get(e);
        if (d == null) return null;
        if (d[0].equals("shader")) return d[1] == null ? null
                : org.jetbrains.skia.ImageFilter.Companion.makeRuntimeShader(builder((Object[]) d[1]), (String) d[2], (org.jetbrains.skia.ImageFilter) null);
        // The stock blur's radius to Skia's sigma.
        float rx = (float) d[1], ry = (float) d[2];
        Shader.TileMode m = (Shader.TileMode) d[4];
        return org.jetbrains.skia.ImageFilter.Companion.makeBlur(rx > 0 ? 0.57735f * rx + 0.5f : 0, ry > 0 ? 0.57735f * ry + 0.5f : 0,
                org.jetbrains.skia.FilterTileMode.values()[m == null ? 3 : m.ordinal()], filter((RenderEffect) d[3]), null);
    }

    /** Draws {@code src} (w x h ARGB) through the effect into {@code dst}; false when the host cannot. */
    public static boolean apply(RenderEffect e, int[] src, int w, int h, int[] dst) {
        boolean ok;
        try {
            org.jetbrains.skia.ImageFilter f = CalveBexSkia.isAvailable() ? filter(e) : null;
            ok = f != null && CalveBexSkia.applyFilter(f.getNativePtr(), src, w, h, dst);
            java.lang.ref.Reference.reachabilityFence(f);
        } catch (Throwable t) {
            GfxTrace.caught("RenderEffect", t);
            ok = false;
        }
        GfxTrace.feature("skia", "RenderEffect", ok);
        return ok;
    }

    public static final class EffectPicker extends GraphicsShadowPicker<Object> {
        public EffectPicker() { super(LegacyEffects.class, NativeEffects.class); }
    }

    @Implements(value = RenderEffect.class, shadowPicker = EffectPicker.class, isInAndroidSdk = false)
    public static class LegacyEffects {
        @Implementation
        protected static RenderEffect createBlurEffect(float rx, float ry, RenderEffect input, Shader.TileMode m) { return blur(rx, ry, input, m); }

        @Implementation
        protected static RenderEffect createBlurEffect(float rx, float ry, Shader.TileMode m) { return blur(rx, ry, null, m); }

        @Implementation
        protected static RenderEffect createRuntimeShaderEffect(RuntimeShader shader, String name) { return runtime(shader, name); }
    }

    @Implements(value = RenderEffect.class, shadowPicker = EffectPicker.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class NativeEffects extends ShadowNativeRenderEffect {
        @Implementation
        protected static RenderEffect createBlurEffect(float rx, float ry, RenderEffect input, Shader.TileMode m) { return blur(rx, ry, input, m); }

        @Implementation
        protected static RenderEffect createBlurEffect(float rx, float ry, Shader.TileMode m) { return blur(rx, ry, null, m); }

        @Implementation
        protected static RenderEffect createRuntimeShaderEffect(RuntimeShader shader, String name) { return runtime(shader, name); }
    }

    public static final class NodePicker extends GraphicsShadowPicker<Object> {
        public NodePicker() { super(LegacyNodes.class, NativeNodes.class); }
    }

    @Implements(value = RenderNode.class, shadowPicker = NodePicker.class, isInAndroidSdk = false)
    public static class LegacyNodes extends ShadowRenderNodeQ {
        @RealObject private RenderNode node;

        @Implementation
        protected boolean setRenderEffect(RenderEffect e) { return keep(node, e); }
    }

    @Implements(value = RenderNode.class, shadowPicker = NodePicker.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class NativeNodes extends ShadowNativeRenderNode {
        @RealObject private RenderNode node;

        @Implementation
        protected boolean setRenderEffect(RenderEffect e) { return keep(node, e); }
    }

    @Implements(RuntimeShader.class)
    public static class Runtime extends ShadowNativeRuntimeShader {
        /** builder -> {AGSL, uniform name -> float[] or int[]}. */
        static final Map<Long, Object[]> SPECS = new ConcurrentHashMap<>();
        private static final AtomicLong NEXT = new AtomicLong(1);
        @RealObject private RuntimeShader shader;

        /** The stock constructor without the stock natives' builder, nor its native registration. */
        @Implementation
        @Override
        protected void __constructor__(String sksl) {
            if (sksl == null) throw new NullPointerException("RuntimeShader requires a non-null AGSL string");
            ReflectionHelpers.setField(shader, "mShaderUniforms", new android.util.ArrayMap<String, Shader>());
            // Android's builder compiles the AGSL and throws IllegalArgumentException on an error.
            // nativeCreateBuilder here only stores the string, so bad AGSL passes construction and
            // shows up later: draw returns null and apply returns false.
            ReflectionHelpers.setField(shader, "mNativeInstanceRuntimeShaderBuilder", nativeCreateBuilder(sksl));
        }

        @Implementation
        protected static long nativeCreateBuilder(String sksl) {
            long b = NEXT.getAndIncrement();
            SPECS.put(b, new Object[] {sksl, new ConcurrentHashMap<String, Object>()});
            return b;
        }

        @SuppressWarnings("unchecked")
        private static void keep(long b, String name, Object values) {
            Object[] spec = SPECS.get(b);
            // Android rejects a uniform name the AGSL does not declare with
            // IllegalArgumentException. Here any name is stored unchecked, and values for a
            // builder id missing from SPECS are dropped without an error.
            if (spec != null) ((Map<String, Object>) spec[1]).put(name, values);
        }

        @Implementation
        protected static void nativeUpdateUniforms(long b, String name, float[] values, boolean isColor) { keep(b, name, values.clone()); }

        @Implementation
        protected static void nativeUpdateUniforms(long b, String name, float v1, float v2, float v3, float v4, int count) {
            keep(b, name, java.util.Arrays.copyOf(new float[] {v1, v2, v3, v4}, count));
        }

        @Implementation
        protected static void nativeUpdateUniforms(long b, String name, int[] values) { keep(b, name, values.clone()); }

        @Implementation
        protected static void nativeUpdateUniforms(long b, String name, int v1, int v2, int v3, int v4, int count) {
            keep(b, name, java.util.Arrays.copyOf(new int[] {v1, v2, v3, v4}, count));
        }

        /** Child shaders are not drawn by the host: the AGSL that samples one does not draw. */
        @Implementation
        protected static void nativeUpdateShader(long b, String name, long shader) {}

        /** The shader as an image over the window: drawn by CalveBexSkia, shown through a BitmapShader. */
        @Implementation
        protected static long nativeCreateShader(long b, long matrix) {
            Bitmap image = draw(SPECS.get(b));
            GfxTrace.feature("skia", "RuntimeShader", image != null);
            // Android always gives a native shader here. This returns 0 when CalveBexSkia is
            // unavailable, when the AGSL fails, or when the legacy canvas is in use.
            if (image == null || !nativeCanvas()) return 0;
            return ReflectionHelpers.callInstanceMethod(new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
                    "createNativeInstance", ClassParameter.from(long.class, matrix), ClassParameter.from(boolean.class, false));
        }

        @SuppressWarnings("unchecked")
        private static Bitmap draw(Object[] spec) {
            if (spec == null) return null;
            android.util.DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            // The image spans the display's pixel size, not the bounds being drawn. Past that size
            // the CLAMP tiling repeats the edge pixels, so a 1080-wide display gives a shader
            // drawn at x = 1500 the colour it had at x = 1079.
            int w = Math.max(1, dm.widthPixels), h = Math.max(1, dm.heightPixels);
            try {
                if (!CalveBexSkia.isAvailable()) return null;
                RuntimeShaderBuilder builder = builder(spec);
                org.jetbrains.skia.Shader made = (org.jetbrains.skia.Shader) RuntimeShaderBuilder.class
                        .getMethod("makeShader-mTDiogE$default", RuntimeShaderBuilder.class, float[].class, int.class, Object.class)
                        .invoke(null, builder, null, 1, null);
                int[] px = new int[w * h];
                boolean ok = CalveBexSkia.evalShader(made.getNativePtr(), w, h, px);
                java.lang.ref.Reference.reachabilityFence(made);
                return ok ? Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888) : null;
            } catch (Throwable t) {
                GfxTrace.caught("RuntimeShader", t);
                return null;
            }
        }
    }
}
