package com.calvebex.loader;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Framework top-level classes that can be treated as absent, gated on {@code $CALVEBEX_FWGAP_NEWCLASSES}.
 * Hiding is active when the variable is set to {@code "0"}.
 */
public final class FwGapNewClasses {

    private FwGapNewClasses() {
    }

    /** Name of the environment variable that gates the hide. */
    public static final String ENV = "CALVEBEX_FWGAP_NEWCLASSES";

    /** Top-level class names treated as absent while hiding is active. */
    static final String[] TOP_LEVEL = {
            "android.Manifest",
            "android.R",
            "android.app.AuthenticationRequiredException",
            "android.app.BackgroundServiceStartNotAllowedException",
            "android.app.ForegroundServiceTypeException",
            "android.app.InvalidForegroundServiceTypeException",
            "android.app.MissingForegroundServiceTypeException",
            "android.app.ServiceStartNotAllowedException",
            "android.app.StartForegroundCalledOnStoppedServiceException",
            "android.app.admin.DelegatedAdminReceiver",
            "android.app.admin.DeviceAdminReceiver",
            "android.app.admin.DeviceAdminService",
            "android.media.tv.TvContract",
            "android.opengl.ETC1",
            "android.opengl.Visibility",
            "android.system.Int64Ref",
            "android.system.StructCmsghdr",
            "android.system.StructMsghdr",
            "android.system.StructPollfd",
            "android.system.StructTimespec",
            "android.system.StructTimeval",
            "android.system.SystemCleaner",
            "android.system.VmSocketAddress",
            "android.view.OrientationListener",
            "libcore.util.Objects",
    };

    /**
     * Built once from TOP_LEVEL at class initialization; later edits to the array do not reach
     * this set.
     */
    private static final Set<String> SET =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(TOP_LEVEL)));

    /** Gate read once at class initialization. */
    private static final boolean HIDE =
            "0".equals(System.getenv(ENV));

    /**
     * Whether {@code name} is one of the gated top-levels (exactly, or as the top-level of a
     * nested/inner class {@code Top$X}).
     *
     * <p>Gate off -> false.
     *
     * @param name binary class name
     * @return true to treat the class as absent
     */
    public static boolean hidden(String name) {
        // Only the exact value "0" enables hiding. An unset variable or any other value leaves
        // every class visible.
        if (!HIDE) {
            return false;
        }
        // Nested/inner classes ({@code Top$X}) are matched by their top-level name.
        int dollar = name.indexOf('$');
        // For example, "android.R$id" is checked as "android.R", while "android.RX" matches
        // nothing. name must be non-null while hiding is active.
        String top = dollar < 0 ? name : name.substring(0, dollar);
        return SET.contains(top);
    }

    /**
     * Whether the hide is active.
     *
     * @return true when the gated classes are treated as absent
     */
    public static boolean isHiding() {
        return HIDE;
    }

    /**
     * The hidden top-levels.
     *
     * @return a defensive copy of the gated names
     */
    public static String[] topLevel() {
        // Returns a copy so callers cannot alter the array the set was built from.
        return TOP_LEVEL.clone();
    }
}
