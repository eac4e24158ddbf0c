// Stand-in for the host ICU library (macOS libicucore: unumf_* number skeletons and ulocdata_*)
// behind HostIcu's natives. It hands on to the ICU that android-all carries (android.icu).
package com.calvebex.icu;

import android.icu.number.NumberFormatter;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;
import android.icu.util.VersionInfo;

import java.math.BigDecimal;

final class LibIcuCore {
    private LibIcuCore() {}

    static String nativeFormatDouble(String skeleton, String locale, double value) {
        return NumberFormatter.forSkeleton(skeleton).locale(new ULocale(locale)).format(value).toString();
    }

    static String nativeFormatDecimal(String skeleton, String locale, String decimalText) {
        return NumberFormatter.forSkeleton(skeleton).locale(new ULocale(locale))
                .format(new BigDecimal(decimalText)).toString();
    }

    static int nativeMeasurementSystem(String countryOrLocale) {
        LocaleData.MeasurementSystem m = LocaleData.getMeasurementSystem(locale(countryOrLocale));
        return m == LocaleData.MeasurementSystem.US ? 1 : m == LocaleData.MeasurementSystem.UK ? 2 : 0;
    }

    static int[] nativePaperSize(String region) {
        LocaleData.PaperSize p = LocaleData.getPaperSize(locale(region));
        return new int[] {p.getHeight(), p.getWidth()};
    }

    static int[] nativeCldrVersion() {
        VersionInfo v = LocaleData.getCLDRVersion();
        return new int[] {v.getMajor(), v.getMinor(), v.getMilli(), v.getMicro()};
    }

    static String nativeDelimiter(String locale, boolean quotation, int start) {
        // ULOCDATA_QUOTATION_START..ALT_QUOTATION_END are 0..3: the flag picks the alternate pair.
        return LocaleData.getInstance(new ULocale(locale)).getDelimiter((quotation ? 2 : 0) + start);
    }

    static Object[] nativeExemplarSet(String locale, boolean punctuation, int esIndex, int options) {
        int type = punctuation ? LocaleData.ES_PUNCTUATION : esIndex;
        return new Object[] {LocaleData.getInstance(new ULocale(locale)).getExemplarSet(options, type).toPattern(false)};
    }

    static String nativeLocaleDisplayPattern(String locale) {
        return LocaleData.getInstance(new ULocale(locale)).getLocaleDisplayPattern();
    }

    static String nativeLocaleSeparator(String locale) {
        return LocaleData.getInstance(new ULocale(locale)).getLocaleSeparator();
    }

    /** A bare region code ("US") is a country; anything else is a locale id. */
    private static ULocale locale(String code) {
        return code.matches("[A-Z]{2}|[0-9]{3}") ? new ULocale("und_" + code) : new ULocale(code);
    }
}
