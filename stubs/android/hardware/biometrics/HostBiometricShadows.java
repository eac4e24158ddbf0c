/*
 * Every check and prompt goes through UserVerificationBridge, and its status reaches the app only
 * as one of the four codes that code() yields.
 */
package android.hardware.biometrics;

import android.os.CancellationSignal;

import com.calvebex.loader.UserVerificationBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.concurrent.Executor;

/**
 * Stand-ins for the host framework's BiometricManager and BiometricPrompt, which hand an app's
 * checks and prompts to the host's user verification ({@link UserVerificationBridge}): the
 * prompt's success or error reaches the app's callback.
 */
public final class HostBiometricShadows {
    private HostBiometricShadows() {}

    /** A bridge status as a BiometricManager code, as the bridge's own prompt maps it. */
    static int code(int status) {
        return status == 0 ? BiometricManager.BIOMETRIC_SUCCESS : status == 11 ? 11 : status == 1 ? 1 : 12;
    }

    @Implements(BiometricManager.class)
    public static class Manager extends ShadowBiometricManager {
        @Implementation
        @Override
        protected int canAuthenticate() {
            return canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);
        }

        @Implementation
        @Override
        protected int canAuthenticate(int authenticators) {
            return code(UserVerificationBridge.canAuthenticate(authenticators));
        }

        @Implementation
        @Override
        protected long getLastAuthenticationTime(int authenticators) {
            return UserVerificationBridge.lastAuthenticationTime(authenticators);
        }
    }

    @Implements(BiometricPrompt.class)
    public static class Prompt extends ShadowBiometricPrompt {
        @RealObject private BiometricPrompt prompt;

        @Implementation
        @Override
        protected void authenticate(CancellationSignal signal, Executor executor,
                BiometricPrompt.AuthenticationCallback callback) {
            authenticate(null, signal, executor, callback);
        }

        @Implementation
        @Override
        protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal signal,
                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            int allowed = prompt.getAllowedAuthenticators();
            if (allowed == 0) allowed = BiometricManager.Authenticators.BIOMETRIC_WEAK;
            CharSequence title = prompt.getTitle();
            // Unlike Android's prompt, which calls onAuthenticationFailed for each rejected
            // attempt and may call onAuthenticationHelp, this path reaches only
            // onAuthenticationSucceeded or onAuthenticationError.
            UserVerificationBridge.authenticate(allowed, title == null ? null : title.toString(), crypto, signal,
                    executor, (ok, who, error, message) -> {
                        if (!ok) {
                            callback.onAuthenticationError(error, message);
                            return;
                        }
                        callback.onAuthenticationSucceeded(new BiometricPrompt.AuthenticationResult(crypto,
                                who == UserVerificationBridge.DEVICE_CREDENTIAL
                                        ? BiometricPrompt.AUTHENTICATION_RESULT_TYPE_DEVICE_CREDENTIAL
                                        : BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
                    });
        }
    }
}
