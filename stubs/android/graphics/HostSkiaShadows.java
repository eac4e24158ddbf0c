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
import org.robolectric.shadows.ShadowNativeRuntimeShader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the patched framework's RuntimeShader on the host's Skia: the app's AGSL and its
 * uniforms are kept, and the shader is drawn through CalveBexSkia (evalShader) over the window's
 * size in its own coordinates; Robolectric's native canvas then draws that image as the shader
 * (its legacy canvas draws no pixels). The builder is a number of this class. Install the nested shadows with {@code @Config(shadows = ...)}.
 */
public final class HostSkiaShadows {
    private HostSkiaShadows() {}

    static boolean nativeCanvas() {
        return ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE;
    }

    @Implements(RuntimeShader.class)
    public static class Runtime extends ShadowNativeRuntimeShader {
        /** builder -> {AGSL, uniform name -> float[] or int[]}. */
        private static final Map<Long, Object[]> SPECS = new ConcurrentHashMap<>();
        private static final AtomicLong NEXT = new AtomicLong(1);
        @RealObject private RuntimeShader shader;

        /** The stock constructor without the stock natives' builder, nor its native registration. */
        @Implementation
        @Override
        protected void __constructor__(String sksl) {
            if (sksl == null) throw new NullPointerException("RuntimeShader requires a non-null AGSL string");
            ReflectionHelpers.setField(shader, "mShaderUniforms", new android.util.ArrayMap<String, Shader>());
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
            if (image == null || !nativeCanvas()) return 0;
            return ReflectionHelpers.callInstanceMethod(new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP),
                    "createNativeInstance", ClassParameter.from(long.class, matrix), ClassParameter.from(boolean.class, false));
        }

        @SuppressWarnings("unchecked")
        private static Bitmap draw(Object[] spec) {
            if (spec == null) return null;
            android.util.DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            int w = Math.max(1, dm.widthPixels), h = Math.max(1, dm.heightPixels);
            try {
                if (!CalveBexSkia.isAvailable()) return null;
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
