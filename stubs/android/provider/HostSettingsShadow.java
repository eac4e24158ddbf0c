package android.provider;

import android.content.Context;

import com.calvebex.loader.SpecialAccessStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the host framework's Settings.canDrawOverlays: it answers what the user granted
 * the app on the special-access screen (SpecialAccessStore); undecided, as Robolectric's.
 * Install it with {@code @Config(shadows = HostSettingsShadow.class)}.
 */
@Implements(Settings.class)
public class HostSettingsShadow extends ShadowSettings {
    @Implementation
    protected static boolean canDrawOverlays(Context context) {
        Boolean allowed = SpecialAccessStore.overlaysAllowed();
        return allowed != null ? allowed : ShadowSettings.canDrawOverlays(context);
    }
}
