/*
 * Answers come from the host ICU inside host(). That falls back to the bundled ICU on
 * UnsupportedOperationException, on a nested call, or when PLATFORM_TYPES is off, so results can
 * differ from android.icu only while the host ICU answers.
 */
package android.icu.util;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.icu.impl.FormattedStringBuilder;
import android.icu.impl.number.DecimalQuantity_DualStorageBCD;
import android.icu.number.FormattedNumber;
import android.icu.number.LocalizedNumberFormatter;
import android.icu.text.UnicodeSet;

import com.calvebex.icu.HostIcu;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.function.Supplier;

/**
 * Stand-ins for the host framework's android.icu glue, which answers an app's {@code LocaleData}
 * calls and formats its number skeletons with the host's ICU ({@link HostIcu}). Where the host
 * ICU is not bound (UnsupportedOperationException), and inside the host ICU's own calls, the
 * ICU that android-all carries answers; {@code CALVEBEX_ICU_PLATFORM_TYPES=0} ({@link HostIcu#PLATFORM_TYPES})
 * leaves every call to it.
 */
public final class HostIcuShadows {
    private HostIcuShadows() {}

    /** Set while the host ICU answers on this thread: its own android.icu calls go direct. */
    private static final ThreadLocal<Boolean> IN_HOST = new ThreadLocal<>();

    private static <T> T host(Supplier<T> hostCall, Supplier<T> direct) {
        if (IN_HOST.get() != null || !HostIcu.PLATFORM_TYPES) return direct.get();
        IN_HOST.set(Boolean.TRUE);
        try {
            return hostCall.get();
        } catch (UnsupportedOperationException unbound) {
            return direct.get();
        } finally {
            IN_HOST.remove();
        }
    }

    @ForType(LocaleData.class)
    interface LocaleDataDirect {
        @Static @Direct LocaleData.MeasurementSystem getMeasurementSystem(ULocale locale);
        @Static @Direct LocaleData.PaperSize getPaperSize(ULocale locale);
        @Static @Direct VersionInfo getCLDRVersion();
        @Direct String getDelimiter(int type);
        @Direct UnicodeSet getExemplarSet(int options, int extype);
        @Direct String getLocaleDisplayPattern();
        @Direct String getLocaleSeparator();
    }

    @Implements(LocaleData.class)
    public static class Data {
        @RealObject private LocaleData real;

        private static LocaleDataDirect direct() { return reflector(LocaleDataDirect.class); }
        private LocaleDataDirect directOn() { return reflector(LocaleDataDirect.class, real); }
        private String locale() {
            return ((UResourceBundle) ReflectionHelpers.getField(real, "bundle")).getULocale().getName();
        }

        @Implementation
        protected static LocaleData.MeasurementSystem getMeasurementSystem(ULocale locale) {
            return host(() -> {
                int m = HostIcu.measurementSystem(locale.getName());
                return m == 1 ? LocaleData.MeasurementSystem.US : m == 2 ? LocaleData.MeasurementSystem.UK
                        : LocaleData.MeasurementSystem.SI;
            }, () -> direct().getMeasurementSystem(locale));
        }

        @Implementation
        protected static LocaleData.PaperSize getPaperSize(ULocale locale) {
            return host(() -> {
                int[] p = HostIcu.paperSize(locale.getName());
                return ReflectionHelpers.callConstructor(LocaleData.PaperSize.class,
                        ClassParameter.from(int.class, p[0]), ClassParameter.from(int.class, p[1]));
            }, () -> direct().getPaperSize(locale));
        }

        @Implementation
        protected static VersionInfo getCLDRVersion() {
            return host(() -> {
                int[] v = HostIcu.cldrVersion();
                return VersionInfo.getInstance(v[0], v[1], v[2], v[3]);
            }, () -> direct().getCLDRVersion());
        }

        /** Types 0-3: quotation start/end, then the alternate pair. */
        @Implementation
        protected String getDelimiter(int type) {
            return host(() -> HostIcu.delimiter(locale(), type >= 2, type & 1), () -> directOn().getDelimiter(type));
        }

        @Implementation
        protected UnicodeSet getExemplarSet(int options, int extype) {
            return host(() -> new UnicodeSet((String) HostIcu.exemplarSet(locale(), extype == LocaleData.ES_PUNCTUATION,
                    extype, options)[0]), () -> directOn().getExemplarSet(options, extype));
        }

        @Implementation
        protected String getLocaleDisplayPattern() {
            return host(() -> HostIcu.localeDisplayPattern(locale()), () -> directOn().getLocaleDisplayPattern());
        }

        @Implementation
        protected String getLocaleSeparator() {
            return host(() -> HostIcu.localeSeparator(locale()), () -> directOn().getLocaleSeparator());
        }
    }

    @ForType(LocalizedNumberFormatter.class)
    interface FormatterDirect {
        @Direct FormattedNumber format(long value);
        @Direct FormattedNumber format(double value);
        @Direct FormattedNumber format(Number value);
    }

    /** A formatter that has a skeleton formats with the host ICU; others (and Measures) stay. */
    @Implements(LocalizedNumberFormatter.class)
    public static class Formatter {
        @RealObject private LocalizedNumberFormatter real;

        private FormatterDirect direct() { return reflector(FormatterDirect.class, real); }

        private FormattedNumber hostFormat(Number value) {
            // A formatter with no skeleton form throws UnsupportedOperationException: it stays direct.
            String skeleton = real.toSkeleton();
            Object macros = ReflectionHelpers.callInstanceMethod(real, "resolve");
            ULocale loc = ReflectionHelpers.getField(macros, "loc");
            String text = HostIcu.formatSkeleton(skeleton, loc == null ? ULocale.getDefault().getName() : loc.getName(), value);
            FormattedStringBuilder out = new FormattedStringBuilder();
            // Unlike ICU's own FormattedNumber, this text carries no field spans, so nextPosition
            // and field iteration find no integer, fraction or grouping fields, and the unit
            // passed below is null.
            out.append(text, null);
            // The quantity is built from the raw input, not from the rounded value. toBigDecimal
            // then returns 1.2345 for a skeleton that prints 1.23, where ICU returns the number
            // after rounding.
            return ReflectionHelpers.callConstructor(FormattedNumber.class,
                    ClassParameter.from(FormattedStringBuilder.class, out),
                    ClassParameter.from(android.icu.impl.number.DecimalQuantity.class, new DecimalQuantity_DualStorageBCD(value)),
                    ClassParameter.from(MeasureUnit.class, null), ClassParameter.from(String.class, null));
        }

        @Implementation
        protected FormattedNumber format(long value) {
            return host(() -> hostFormat(value), () -> direct().format(value));
        }

        @Implementation
        protected FormattedNumber format(double value) {
            return host(() -> hostFormat(value), () -> direct().format(value));
        }

        @Implementation
        protected FormattedNumber format(Number value) {
            return host(() -> hostFormat(value), () -> direct().format(value));
        }
    }
}
