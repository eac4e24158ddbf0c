package android.app;

import com.calvebex.loader.UserVerificationBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Stand-in for the host framework's KeyguardManager device-credential checks: the device is
 * secure when the host's user verification ({@link UserVerificationBridge}) offers the device
 * credential.
 */
@Implements(KeyguardManager.class)
public class HostKeyguardManagerShadow extends ShadowKeyguardManager {
    private static boolean credential() {
        return UserVerificationBridge.canAuthenticate(UserVerificationBridge.DEVICE_CREDENTIAL) == 0;
    }

    @Implementation
    @Override
    protected boolean isDeviceSecure() {
        return credential();
    }

    @Implementation
    @Override
    protected boolean isKeyguardSecure() {
        return credential();
    }
}
