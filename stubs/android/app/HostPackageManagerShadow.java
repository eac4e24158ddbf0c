package android.app;

import com.calvebex.loader.SpecialAccessStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the host framework's ApplicationPackageManager: canRequestPackageInstalls answers
 * what the user granted the app on the install-unknown-apps screen (SpecialAccessStore);
 * undecided, as Robolectric's. Install it with {@code @Config(shadows = HostPackageManagerShadow.class)}.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManagerShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected boolean canRequestPackageInstalls() {
        Boolean allowed = SpecialAccessStore.allowed("REQUEST_INSTALL_PACKAGES");
        return allowed != null ? allowed : super.canRequestPackageInstalls();
    }
}
