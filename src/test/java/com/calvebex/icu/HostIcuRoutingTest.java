/*
 * Runs app-side android.icu calls under Robolectric with HostIcu's natives shadowed by Host, which
 * echoes its arguments. Each assertion then shows which native was called and with what locale and
 * arguments. A native that throws UnsatisfiedLinkError shows the fallback to android-all's own
 * data.
 */
package com.calvebex.icu;

import static org.junit.Assert.*;

import android.icu.number.NumberFormatter;
import android.icu.util.HostIcuShadows;
import android.icu.util.LocaleData;
import android.icu.util.ULocale;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** An app's android.icu calls answered by the host ICU, and by android-all's where it has no answer. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calvebex.icu",
        shadows = {HostIcuShadows.Data.class, HostIcuShadows.Formatter.class, HostIcuRoutingTest.Host.class})
public class HostIcuRoutingTest {
    /** The host ICU's natives as this test sees them: they tell what they were asked; paper size is unbound. */
    @Implements(HostIcu.class)
    public static class Host {
        /**
         * The value 2 is ICU's MeasurementSystem.UK, which differs from the real US answer, so a
         * UK result proves the host answered.
         */
        @Implementation protected static int nativeMeasurementSystem(String locale) { return "en_US".equals(locale) ? 2 : 0; }
        @Implementation protected static String nativeFormatDouble(String skeleton, String locale, double v) {
            // Echoes its inputs, so the assertion shows the skeleton and the locale after
            // conversion to fr_FR.
            return skeleton + "|" + locale + "|" + v;
        }
        @Implementation protected static String nativeDelimiter(String locale, boolean alternate, int start) {
            // The expected "true/1" shows that ALT_QUOTATION_END reaches the host as
            // alternate=true, start=1.
            return alternate + "/" + start;
        }
        /**
         * An unbound native, so the result must come from android-all.
         */
        @Implementation protected static int[] nativePaperSize(String region) { throw new UnsatisfiedLinkError("unbound"); }
    }

    @Test public void localeDataAndSkeletonsAskTheHostIcu() {
        assertEquals(LocaleData.MeasurementSystem.UK, LocaleData.getMeasurementSystem(ULocale.US));
        assertEquals("percent|fr_FR|0.25", NumberFormatter.forSkeleton("percent").locale(Locale.FRANCE).format(0.25).toString());
        assertEquals("true/1", LocaleData.getInstance(ULocale.FRANCE).getDelimiter(LocaleData.ALT_QUOTATION_END));
        // No host answer exists, so this height comes from android-all's own paper-size data for
        // the US.
        assertEquals(279, LocaleData.getPaperSize(ULocale.US).getHeight());
    }
}
