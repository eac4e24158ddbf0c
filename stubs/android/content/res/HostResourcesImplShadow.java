package android.content.res;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.util.TypedValue;

import com.calvebex.loader.NativeCocoa;
import com.calvebex.loader.monet.MonetOverlay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host framework's dynamic colours: the framework's system palette colours
 * ({@code android.R.color.system_accent1_500} and the rest) come from the overlay that
 * {@link MonetOverlay#overlayFor} builds from the host's accent colour, at standard contrast.
 */
@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
public class HostResourcesImplShadow extends ShadowArscResourcesImpl {
    private static Map<Integer, Integer> sPalette;

    @RealObject private ResourcesImpl real;

    @ForType(ResourcesImpl.class)
    interface ResourcesImplDirect {
        @Direct void getValue(int id, TypedValue outValue, boolean resolveRefs);
    }

    /** The overlay by resource id. */
    private static synchronized Map<Integer, Integer> palette() {
        if (sPalette == null) {
            Map<Integer, Integer> byId = new HashMap<>();
            for (Map.Entry<String, Integer> e : MonetOverlay.overlayFor(NativeCocoa.accentColor(), 0.0).entrySet()) {
                try {
                    byId.put(android.R.color.class.getField(e.getKey()).getInt(null), e.getValue());
                } catch (ReflectiveOperationException notPublic) {
                    // not a colour this SDK names
                }
            }
            sPalette = byId;
        }
        return sPalette;
    }

    @Implementation
    protected void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        reflector(ResourcesImplDirect.class, real).getValue(id, outValue, resolveRefs);
        if (id >>> 24 != 0x01 || outValue.type < TypedValue.TYPE_FIRST_COLOR_INT
                || outValue.type > TypedValue.TYPE_LAST_COLOR_INT) return;
        Integer argb = palette().get(id);
        if (argb != null) outValue.data = argb;
    }
}
