package android.app;

import com.calvebex.loader.TvMode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUIModeManager;

/** Stand-in for the host framework's UiModeManager: the mode type is the host's ({@link TvMode}). */
@Implements(UiModeManager.class)
public class HostUiModeManagerShadow extends ShadowUIModeManager {
    @Implementation
    @Override
    protected int getCurrentModeType() {
        return TvMode.uiModeType();
    }
}
