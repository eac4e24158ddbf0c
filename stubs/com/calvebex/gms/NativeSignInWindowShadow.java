package com.calvebex.gms;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for NativeSignIn's three natives, the macOS WebKit sign-in window: the "window" answers
 * at once with the auth code in the setting calvebex.gms.signin.code / CALVEBEX_GMS_SIGNIN_CODE
 * (unset: the user cancelled) and the photo URL in calvebex.gms.signin.photo /
 * CALVEBEX_GMS_SIGNIN_PHOTO. Install it with {@code @Config(shadows = NativeSignInWindowShadow.class,
 * instrumentedPackages = "com.calvebex.gms")}.
 */
@Implements(className = "com.calvebex.gms.NativeSignIn", isInAndroidSdk = false)
public class NativeSignInWindowShadow {

    @Implementation
    protected static String presentSignInWindow() {
        return GmsHttp.setting("calvebex.gms.signin.code", "CALVEBEX_GMS_SIGNIN_CODE");
    }

    @Implementation
    protected static boolean signInWindowActive() {
        return false;
    }

    @Implementation
    protected static String signInPhotoUrl() {
        return GmsHttp.setting("calvebex.gms.signin.photo", "CALVEBEX_GMS_SIGNIN_PHOTO");
    }
}
