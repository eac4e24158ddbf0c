package com.calvebex.icu;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Bridge to the host's ICU (libicucore) through native methods registered by the
 * launcher. When no bridge is registered in this process, every call throws
 * {@link UnsupportedOperationException} instead of {@link UnsatisfiedLinkError},
 * so callers can fall back to another ICU implementation.
 */
public final class HostIcu {
    /**
     * Static-only holder, never instantiated.
     */
    private HostIcu() {}

    // ---- number formatting ----
    private static native String nativeFormatDouble(String skeleton, String locale, double value);
    /** Takes the value as decimal text, so arbitrary-precision numbers are not
     * converted through Number#doubleValue(). */
    private static native String nativeFormatDecimal(String skeleton, String locale, String decimalText);

    // ---- locale data ----
    private static native int nativeMeasurementSystem(String countryOrLocale);
    private static native int[] nativePaperSize(String region);
    private static native int[] nativeCldrVersion();
    private static native String nativeDelimiter(String locale, boolean quotation, int start);
    private static native Object[] nativeExemplarSet(String locale, boolean punctuation,
            int esIndex, int options);
    private static native String nativeLocaleDisplayPattern(String locale);
    private static native String nativeLocaleSeparator(String locale);

    /**
     * On unless the environment variable CALVEBEX_ICU_PLATFORM_TYPES is set to "0".
     */
    public static final boolean PLATFORM_TYPES =
        !"0".equals(System.getenv("CALVEBEX_ICU_PLATFORM_TYPES"));

    /** Wraps a missing native binding in {@code UnsupportedOperationException}, keeping the
     * link error as its cause. */
    private static UnsupportedOperationException unbound(UnsatisfiedLinkError e) {
        UnsupportedOperationException u = new UnsupportedOperationException(
            "host ICU (libicucore) bridge is not registered in this process");
        // The message-only constructor leaves the cause unset, so this single initCause call
        // succeeds.
        u.initCause(e);
        return u;
    }

    /** Measurement system for a locale or region code, as reported by the host ICU. */
    public static int measurementSystem(String countryOrLocale) {
        // Only UnsatisfiedLinkError is converted here. Anything else thrown from the native side
        // propagates unchanged, and each wrapper below does the same.
        try {
            return nativeMeasurementSystem(countryOrLocale);
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }
    /** Default paper size for a region, as reported by the host ICU. */
    public static int[] paperSize(String region) {
        try {
            return nativePaperSize(region);
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }
    /** CLDR version of the host ICU data. */
    public static int[] cldrVersion() {
        try {
            return nativeCldrVersion();
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }
    /** Locale delimiter selected by {@code start}, as reported by the host ICU. */
    public static String delimiter(String locale, boolean alternate, int start) {
        try {
            return nativeDelimiter(locale, alternate, start);
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }
    /** Exemplar set data for a locale, as reported by the host ICU. */
    public static Object[] exemplarSet(String locale, boolean punctuation, int esIndex, int options) {
        try {
            return nativeExemplarSet(locale, punctuation, esIndex, options);
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }
    /** Locale display pattern, as reported by the host ICU. */
    public static String localeDisplayPattern(String locale) {
        try {
            return nativeLocaleDisplayPattern(locale);
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }

    /** Locale display separator, as reported by the host ICU. */
    public static String localeSeparator(String locale) {
        try {
            return nativeLocaleSeparator(locale);
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }

    /**
     * Format {@code value} with an ICU number-format {@code skeleton} under
     * {@code locale} using the host ICU. BigDecimal, BigInteger and integral
     * values are passed as decimal text; everything else as a double.
     */
    public static String formatSkeleton(String skeleton, String locale, Number value) {
        // Order only decides which path a type takes. Arbitrary-precision types and the four
        // integral boxes travel as decimal text, so no digits are lost; 9007199254740993L would
        // round to 9007199254740992 as a double.
        try {
            if (value instanceof java.math.BigDecimal)
                return nativeFormatDecimal(skeleton, locale, ((java.math.BigDecimal) value).toString());
            if (value instanceof java.math.BigInteger)
                return nativeFormatDecimal(skeleton, locale, value.toString());
            // Float widens to double exactly, so no precision is lost before formatting.
            if (value instanceof Double || value instanceof Float)
                return nativeFormatDouble(skeleton, locale, value.doubleValue());
            if (value instanceof Long || value instanceof Integer
                    || value instanceof Short || value instanceof Byte)
                return nativeFormatDecimal(skeleton, locale, Long.toString(value.longValue()));
            // Any other Number subclass is formatted through doubleValue(). A null value reaches
            // this line and throws NullPointerException, which the catch below does not convert.
            return nativeFormatDouble(skeleton, locale, value.doubleValue());
        } catch (UnsatisfiedLinkError e) {
            throw unbound(e);
        }
    }
}
