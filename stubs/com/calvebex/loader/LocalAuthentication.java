// Stand-in for the host's user verification (macOS LocalAuthentication: Touch ID or the account
// password; Windows Hello) behind UserVerificationBridge's natives. It has no biometric sensor and
// offers only the device credential: a console prompt where the user confirms by typing their
// account name (user.name). Key operations are authorised for the timeout after a success.
package com.calvebex.loader;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class LocalAuthentication {
    private static final Map<Long, int[]> RESULTS = new ConcurrentHashMap<>();
    private static final Map<Long, Thread> PROMPTS = new ConcurrentHashMap<>();
    private static volatile long lastSuccessMillis = -1;

    private LocalAuthentication() {}

    static boolean nativeBound() { return true; }

    static int nativeCanAuthenticate(int authenticators) {
        // Biometric-only requests cannot be met: no sensor.
        return (authenticators & UserVerificationBridge.DEVICE_CREDENTIAL) != 0 ? 0 : -2;
    }

    static long nativeLastAuthenticationTime(int authenticators) { return lastSuccessMillis; }

    static void nativeBeginKeyOperation(Object cryptoObject) {}

    static boolean nativeConsumeAuthorization(Object cryptoObject, boolean userAuthentication,
            int timeoutSeconds, int authenticators) {
        return !userAuthentication || lastSuccessMillis >= 0
                && System.currentTimeMillis() - lastSuccessMillis <= timeoutSeconds * 1000L;
    }

    static boolean nativeBegin(long id, int authenticators, String title, Object cryptoObject, String probe) {
        Thread t = new Thread(() -> {
            int[] result;
            try {
                System.err.println(title + ": type your account name to confirm (" + System.getProperty("user.name") + ")");
                String line = PermissionPrompt.readLine();
                result = line != null && line.trim().equals(System.getProperty("user.name"))
                        ? new int[] {0, UserVerificationBridge.DEVICE_CREDENTIAL} : new int[] {10, 0};
            } catch (Exception e) {
                result = new int[] {10, 0};
            }
            if (result[0] == 0) lastSuccessMillis = System.currentTimeMillis();
            if (PROMPTS.remove(id) == null) return;
            RESULTS.put(id, result);
            try {
                Method done = UserVerificationBridge.class.getDeclaredMethod("onNativeCompleted", long.class);
                done.setAccessible(true);
                done.invoke(null, id);
            } catch (ReflectiveOperationException ignored) {
            }
        }, "user-verification");
        t.setDaemon(true);
        PROMPTS.put(id, t);
        t.start();
        return true;
    }

    static void nativeCancel(long id) {
        Thread t = PROMPTS.remove(id);
        if (t != null) t.interrupt();
    }

    static int[] nativeTakeResult(long id) { return RESULTS.remove(id); }
}
