package com.calvebex.loader.monet;

import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.SchemeTonalSpot;
import com.google.android.material.color.utilities.TonalPalette;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The five tonal-spot palettes of a seed colour (accent1..3, neutral1..2), each sampled at the
 * framework's shade keys, as the system_accent / system_neutral colour resources expect.
 */
public final class ColorScheme {
    /** Shade keys of the framework's palette colours: system_accent1_0 .. system_accent1_1000. */
    public static final int[] SHADE_KEYS = {0, 10, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    private final Map<String, int[]> palettes = new LinkedHashMap<>();

    public ColorScheme(int seedArgb) {
        SchemeTonalSpot s = new SchemeTonalSpot(Hct.fromInt(seedArgb), false, 0.0);
        palettes.put("accent1", shades(s.primaryPalette));
        palettes.put("accent2", shades(s.secondaryPalette));
        palettes.put("accent3", shades(s.tertiaryPalette));
        palettes.put("neutral1", shades(s.neutralPalette));
        palettes.put("neutral2", shades(s.neutralVariantPalette));
    }

    /** Palette name to its colours, aligned with {@link #SHADE_KEYS}. */
    public Map<String, int[]> palettes() {
        return palettes;
    }

    // Shade key k is tone (1000 - k) / 10: key 0 is white (tone 100), key 1000 black (tone 0).
    private static int[] shades(TonalPalette p) {
        int[] out = new int[SHADE_KEYS.length];
        for (int i = 0; i < out.length; i++) out[i] = p.tone((1000 - SHADE_KEYS[i]) / 10);
        return out;
    }
}
