/*
 * Turns one ARGB seed colour and a contrast level into a map from "system_"-prefixed resource
 * names to colour values. overlayFor first copies every tonal palette shade from ColorScheme, then
 * evaluates Material dynamic colours against a dark and a light tonal-spot scheme built from the
 * same seed. DYNAMIC_NAMES and FIXED_NAMES drive the map's contents, the checks in isOverlayName
 * and the count in expectedSize, so those arrays and the switch in dynamic must be changed
 * together.
 */
package com.calvebex.loader.monet;

import com.calvebex.loader.monet.graphics.ColorUtils;
import com.google.android.material.color.utilities.DynamicColor;
import com.google.android.material.color.utilities.MaterialDynamicColors;
import com.google.android.material.color.utilities.Hct;
import com.google.android.material.color.utilities.SchemeTonalSpot;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the framework colour resources derived from a seed colour.
 */
public final class MonetOverlay {

    /**
     * No instances: every member is static.
     */
    private MonetOverlay() {
    }

    // Tokens emitted in both a "_light" and a "_dark" variant.
    static final String[] DYNAMIC_NAMES = {
            "primary_container", "on_primary_container", "primary", "on_primary",
            "secondary_container", "on_secondary_container", "secondary", "on_secondary",
            "tertiary_container", "on_tertiary_container", "tertiary", "on_tertiary",
            "background", "on_background", "surface", "on_surface",
            "surface_container_low", "surface_container_lowest", "surface_container",
            "surface_container_high", "surface_container_highest", "surface_bright",
            "surface_dim",
            "surface_variant", "on_surface_variant", "outline", "outline_variant",
            "error", "on_error", "error_container", "on_error_container",
            "control_activated", "control_normal", "control_highlight",
            "text_primary_inverse", "text_secondary_and_tertiary_inverse",
            "text_primary_inverse_disable_only", "text_secondary_and_tertiary_inverse_disabled",
            "text_hint_inverse",
            "palette_key_color_primary", "palette_key_color_secondary",
            "palette_key_color_tertiary", "palette_key_color_neutral",
            "palette_key_color_neutral_variant"
    };

    // Fixed tokens get a single un-suffixed value, taken from the light scheme.
    static final String[] FIXED_NAMES = {
            "primary_fixed", "primary_fixed_dim", "on_primary_fixed", "on_primary_fixed_variant",
            "secondary_fixed", "secondary_fixed_dim", "on_secondary_fixed", "on_secondary_fixed_variant",
            "tertiary_fixed", "tertiary_fixed_dim", "on_tertiary_fixed", "on_tertiary_fixed_variant"
    };

    /** Number of resources in a complete overlay. */
    static int expectedSize() {
        // DYNAMIC_NAMES holds 44 entries, each emitted twice, and FIXED_NAMES holds 12, so the
        // result is 5 × SHADE_KEYS.length + 88 + 12. The factor 5 assumes the same five palette
        // groups that isOverlayName checks.
        return 5 * ColorScheme.SHADE_KEYS.length
                + 2 * DYNAMIC_NAMES.length
                + FIXED_NAMES.length;
    }

    /** True if {@code name} is one of the colour resources this overlay produces. */
    static boolean isOverlayName(String name) {
        // A null name throws NullPointerException here rather than returning false.
        if (!name.startsWith("system_")) {
            return false;
        }
        String rest = name.substring("system_".length());
        // A name with a group prefix is settled by its shade alone: "system_accent1_x" returns
        // false without reaching the fixed or dynamic lists. The shade must equal the decimal form
        // of a key exactly, so a leading zero does not match.
        for (String group : new String[]{"accent1_", "accent2_", "accent3_", "neutral1_", "neutral2_"}) {
            if (rest.startsWith(group)) {
                String shade = rest.substring(group.length());
                for (int key : ColorScheme.SHADE_KEYS) {
                    if (shade.equals(Integer.toString(key))) {
                        return true;
                    }
                }
                return false;
            }
        }
        // Fixed tokens match with no suffix, because overlayFor emits them only once.
        for (String fixed : FIXED_NAMES) {
            if (rest.equals(fixed)) {
                return true;
            }
        }
        for (String dyn : DYNAMIC_NAMES) {
            // Dynamic tokens match only with an exact "_light" or "_dark" suffix, so a bare
            // "system_primary" is rejected.
            if (rest.equals(dyn + "_light") || rest.equals(dyn + "_dark")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a token name to the matching MaterialDynamicColors getter. Every entry in both name
     * arrays needs a case here, or overlayFor fails for that token.
     */
    private static DynamicColor dynamic(MaterialDynamicColors m, String name) {
        switch (name) {
            case "primary_container": return m.primaryContainer();
            case "on_primary_container": return m.onPrimaryContainer();
            case "primary": return m.primary();
            case "on_primary": return m.onPrimary();
            case "secondary_container": return m.secondaryContainer();
            case "on_secondary_container": return m.onSecondaryContainer();
            case "secondary": return m.secondary();
            case "on_secondary": return m.onSecondary();
            case "tertiary_container": return m.tertiaryContainer();
            case "on_tertiary_container": return m.onTertiaryContainer();
            case "tertiary": return m.tertiary();
            case "on_tertiary": return m.onTertiary();
            case "background": return m.background();
            case "on_background": return m.onBackground();
            case "surface": return m.surface();
            case "on_surface": return m.onSurface();
            case "surface_container_low": return m.surfaceContainerLow();
            case "surface_container_lowest": return m.surfaceContainerLowest();
            case "surface_container": return m.surfaceContainer();
            case "surface_container_high": return m.surfaceContainerHigh();
            case "surface_container_highest": return m.surfaceContainerHighest();
            case "surface_bright": return m.surfaceBright();
            case "surface_dim": return m.surfaceDim();
            case "surface_variant": return m.surfaceVariant();
            case "on_surface_variant": return m.onSurfaceVariant();
            case "outline": return m.outline();
            case "outline_variant": return m.outlineVariant();
            case "error": return m.error();
            case "on_error": return m.onError();
            case "error_container": return m.errorContainer();
            case "on_error_container": return m.onErrorContainer();
            case "control_activated": return m.controlActivated();
            case "control_normal": return m.controlNormal();
            case "control_highlight": return m.controlHighlight();
            case "text_primary_inverse": return m.textPrimaryInverse();
            case "text_secondary_and_tertiary_inverse": return m.textSecondaryAndTertiaryInverse();
            case "text_primary_inverse_disable_only": return m.textPrimaryInverseDisableOnly();
            case "text_secondary_and_tertiary_inverse_disabled": return m.textSecondaryAndTertiaryInverseDisabled();
            case "text_hint_inverse": return m.textHintInverse();
            case "palette_key_color_primary": return m.primaryPaletteKeyColor();
            case "palette_key_color_secondary": return m.secondaryPaletteKeyColor();
            case "palette_key_color_tertiary": return m.tertiaryPaletteKeyColor();
            case "palette_key_color_neutral": return m.neutralPaletteKeyColor();
            case "palette_key_color_neutral_variant": return m.neutralVariantPaletteKeyColor();
            case "primary_fixed": return m.primaryFixed();
            case "primary_fixed_dim": return m.primaryFixedDim();
            case "on_primary_fixed": return m.onPrimaryFixed();
            case "on_primary_fixed_variant": return m.onPrimaryFixedVariant();
            case "secondary_fixed": return m.secondaryFixed();
            case "secondary_fixed_dim": return m.secondaryFixedDim();
            case "on_secondary_fixed": return m.onSecondaryFixed();
            case "on_secondary_fixed_variant": return m.onSecondaryFixedVariant();
            case "tertiary_fixed": return m.tertiaryFixed();
            case "tertiary_fixed_dim": return m.tertiaryFixedDim();
            case "on_tertiary_fixed": return m.onTertiaryFixed();
            case "on_tertiary_fixed_variant": return m.onTertiaryFixedVariant();
            // An unknown name surfaces as an IllegalArgumentException carrying that name.
            default: throw new IllegalArgumentException(name);
        }
    }

    /** Builds the full overlay for a seed colour and contrast level. */
    public static Map<String, Integer> overlayFor(int seedArgb, double contrast) {
        // LinkedHashMap keeps insertion order: palette shades first, then dark tokens, then light
        // tokens, then fixed tokens. A repeated key would overwrite the earlier value and keep its
        // original position.
        Map<String, Integer> out = new LinkedHashMap<>();

        ColorScheme palettes = new ColorScheme(seedArgb);
        // Each palette's shade array is read by index in step with SHADE_KEYS, so it must be at
        // least that long. For a key "accent1" and shade key k, the entry is named
        // "system_accent1_k".
        for (Map.Entry<String, int[]> entry : palettes.palettes().entrySet()) {
            int[] shades = entry.getValue();
            for (int i = 0; i < ColorScheme.SHADE_KEYS.length; i++) {
                // Palette shades are stored fully opaque.
                out.put("system_" + entry.getKey() + "_" + ColorScheme.SHADE_KEYS[i],
                        ColorUtils.setAlphaComponent(shades[i], 255));
            }
        }

        // Both schemes share this one Hct conversion and the same contrast, so the light and dark
        // values come from an identical seed. The contrast is passed through without a range
        // check.
        Hct seed = Hct.fromInt(seedArgb);
        // The boolean selects dark mode: true here for the "_dark" entries, false on the next line
        // for "_light".
        SchemeTonalSpot dark = new SchemeTonalSpot(seed, true, contrast);
        SchemeTonalSpot light = new SchemeTonalSpot(seed, false, contrast);
        // One MaterialDynamicColors instance serves all three loops.
        MaterialDynamicColors m = new MaterialDynamicColors();

        for (String name : DYNAMIC_NAMES) {
            // Each DynamicColor is resolved against the dark scheme and returned as an ARGB int,
            // with no alpha adjustment like the one applied to palette shades.
            out.put("system_" + name + "_dark", dynamic(m, name).getArgb(dark));
        }
        for (String name : DYNAMIC_NAMES) {
            out.put("system_" + name + "_light", dynamic(m, name).getArgb(light));
        }
        for (String name : FIXED_NAMES) {
            // Fixed tokens are resolved against the light scheme only, so they have no dark
            // variant. This matches the unsuffixed check in isOverlayName.
            out.put("system_" + name, dynamic(m, name).getArgb(light));
        }
        // The map's size equals expectedSize only when the palettes yield exactly five distinct
        // group keys.
        return out;
    }
}
