/*
 * Checks that CalveBexSkia evaluates Skia shaders and image filters into int ARGB arrays and
 * reports failure with false. It also looks into the engine's private cache of render targets
 * through reflection, to check how many sizes it keeps and that an oversized target is not kept.
 */
package com.calvebex.graphics;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Map;

import org.jetbrains.skia.Color;
import org.jetbrains.skia.FilterTileMode;
import org.jetbrains.skia.ImageFilter;
import org.jetbrains.skia.Shader;
import org.junit.Test;

/** Shaders and image filters drawn on skiko's raster stand-in and read back; the target cache. */
public class CalveBexSkiaTest {

    @Test
    public void shaderAndFilterAreDrawnAndReadBack() {
        assertTrue(CalveBexSkia.isAvailable());
        // Half-transparent red.
        Shader half = Shader.Companion.makeColor(Color.INSTANCE.makeARGB(0x80, 0xFF, 0, 0));
        int[] px = new int[4 * 3];
        assertTrue(CalveBexSkia.evalShader(half.getNativePtr(), 4, 3, px));
        // Index 5 is row 1, column 1 of the 4x3 grid. Red is still 0xFF at alpha 0x80, so the
        // pixels come back unpremultiplied.
        assertEquals(0x80, px[5] >>> 24);
        assertEquals(0xFF, (px[5] >> 16) & 0xFF);
        assertEquals(0, px[5] & 0xFFFF);
        // A blur spreads one opaque pixel onto its neighbours.
        int[] src = new int[9 * 9], dst = new int[9 * 9];
        // Index 40 is the centre of the 9x9 grid; index 39, checked below, is its left neighbour.
        src[4 * 9 + 4] = 0xFFFFFFFF;
        assertTrue(CalveBexSkia.applyFilter(ImageFilter.Companion.makeBlur(1.5f, 1.5f, FilterTileMode.DECAL, null, null).getNativePtr(),
                src, 9, 9, dst));
        assertTrue(dst[4 * 9 + 3] >>> 24 > 0);
        assertTrue(dst[4 * 9 + 4] >>> 24 < 0xFF);
        assertTrue(CalveBexSkia.backendName().startsWith("Metal: skiko raster"));
        // Fails on a null shader pointer, and on a 4x4 request whose 16 pixels do not fit the
        // 12-slot array.
        assertFalse(CalveBexSkia.evalShader(0L, 4, 3, px));
        assertFalse(CalveBexSkia.evalShader(half.getNativePtr(), 4, 4, px));
    }

    @Test
    public void targetCacheKeepsEightAndDropsOversize() throws Exception {
        Shader s = Shader.Companion.makeColor(0xFF00FF00);
        // Nine distinct square sizes, each of which needs its own target.
        for (int i = 1; i <= 9; i++) assertTrue(CalveBexSkia.evalShader(s.getNativePtr(), i, i, new int[i * i]));
        assertEquals(8, targets().size());
        // The 1x1 target, with both dimensions packed into one long, is the first one made and is
        // the one dropped.
        assertFalse(targets().containsKey((1L << 32) | 1L));
        // 3000x3000 alone is over the 64 MiB budget: used once, then dropped.
        int[] big = new int[3000 * 3000];
        assertTrue(CalveBexSkia.evalShader(s.getNativePtr(), 3000, 3000, big));
        assertEquals(0xFF00FF00, big[big.length - 1]);
        // The oversized target is not kept, and the earlier eight are gone as well.
        assertTrue(targets().isEmpty());
    }

    /**
     * Depends on the private names sGpu, a static field, and targets, a field of that engine;
     * renaming either makes this throw NoSuchFieldException.
     */
    private static Map<?, ?> targets() throws Exception {
        Field gpu = CalveBexSkia.class.getDeclaredField("sGpu");
        gpu.setAccessible(true);
        Object engine = gpu.get(null);
        Field t = engine.getClass().getDeclaredField("targets");
        t.setAccessible(true);
        return (Map<?, ?>) t.get(engine);
    }
}
