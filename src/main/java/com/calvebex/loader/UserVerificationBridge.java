/*
 * Sends Android user-verification requests and key-authorization queries to native code, but only
 * when CALVEBEX_USER_VERIFICATION_HOST is "1" and the native methods are bound; otherwise queries
 * return fixed fallbacks and requests fail through the callback. Each authenticate call creates a
 * Session with a new id, stores it in a shared map and asks native code to begin. Native code
 * later calls onNativeCompleted with that id, and the session pulls its result. A session finishes
 * at most once, whether by early failure, cancellation or native result; finishing removes it from
 * the map and posts the callback to the caller's executor.
 */
package com.calvebex.loader;

import android.os.CancellationSignal;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Android user verification performed by the host through native code, when enabled.
 */
public final class UserVerificationBridge {
    /**
     * Authenticator bit masks; callers combine them with OR and the value is passed to native code
     * unchanged.
     */
    public static final int WEAK = 0x000000ff;
    public static final int STRONG = 0x0000000f;
    public static final int DEVICE_CREDENTIAL = 0x00008000;

    /**
     * Read once when the class loads; only the exact string "1" turns it on.
     */
    private static final boolean ON =
            "1".equals(System.getenv("CALVEBEX_USER_VERIFICATION_HOST"));
    /**
     * Session ids start at 1 because incrementAndGet runs before the first use.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    private UserVerificationBridge() {}

    public static boolean available() {
        try {
            // ON is tested first, so nativeBound is never called when the feature is off.
            return ON && nativeBound();
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    public static int canAuthenticate(int authenticators) {
        // When unavailable, this returns 12, the same code the message table calls "unavailable".
        return available() ? nativeCanAuthenticate(authenticators)
                : 12; /* BIOMETRIC_ERROR_NO_HARDWARE */
    }

    public static long lastAuthenticationTime(int authenticators) {
        return available() ? nativeLastAuthenticationTime(authenticators) : -1;
    }

    public static void beginKeyOperation(Object cryptoObject) {
        if (available() && cryptoObject != null) nativeBeginKeyOperation(cryptoObject);
    }

    public static boolean consumeAuthorization(Object cryptoObject, boolean userAuthentication,
            int timeoutSeconds, int authenticators) {
        // Returns false without calling native code when the bridge is unavailable or there is no
        // crypto object.
        return available() && cryptoObject != null
                && nativeConsumeAuthorization(cryptoObject, userAuthentication,
                        timeoutSeconds, authenticators);
    }

    public static void authenticate(int authenticators, String title,
            CancellationSignal signal, Executor executor, Callback callback) {
        authenticate(authenticators, title, null, null, signal, executor, callback);
    }

    public static void authenticate(int authenticators, String title, Object cryptoObject,
            CancellationSignal signal, Executor executor, Callback callback) {
        authenticate(authenticators, title, cryptoObject, null, signal, executor, callback);
    }

    public static void authenticate(int authenticators, String title, Object cryptoObject,
            String invalidationProbe, CancellationSignal signal, Executor executor, Callback callback) {
        // Both checks run before a session exists, so a null argument never leaves an entry in
        // SESSIONS.
        Objects.requireNonNull(executor, "executor");
        Objects.requireNonNull(callback, "callback");
        Session session = new Session(IDS.incrementAndGet(), signal, executor, callback);
        // The session is registered before begin, so onNativeCompleted can find it by id.
        // completed() is synchronized on the same session, so it waits until begin returns.
        SESSIONS.put(session.id, session);
        // CancellationSignal runs the listener at once if the signal is already canceled. The
        // session then finishes with code 5 and begin returns on its done check.
        if (signal != null) signal.setOnCancelListener(session::cancel);
        session.begin(authenticators, title, cryptoObject, invalidationProbe);
    }

    @FunctionalInterface
    public interface Callback {
        void completed(boolean succeeded, int authenticator, int errorCode, String message);
    }

    private static final class Session {
        final long id;
        final CancellationSignal signal;
        final Executor executor;
        final Callback callback;
        /**
         * Both flags are only touched under the session's monitor, because begin, cancel and
         * completed are synchronized and finish is only called from them.
         */
        boolean done;
        boolean nativeStarted;

        Session(long id, CancellationSignal signal, Executor executor, Callback callback) {
            this.id = id;
            this.signal = signal;
            this.executor = executor;
            this.callback = callback;
        }

        synchronized void begin(int authenticators, String title, Object cryptoObject,
                String invalidationProbe) {
            if (done) return;
            if (signal != null && signal.isCanceled()) {
                finish(false, 0, 5, "User verification was canceled");
                return;
            }
            if (!available()) {
                finish(false, 0, 12,
                        "Host user verification is not enabled in this runtime");
                return;
            }
            // A non-zero status ends the request early. For example, status 11 gives error 11,
            // status -2 gives error 12 with the strength message, and status 4 gives error 12 with
            // the general message.
            int status = nativeCanAuthenticate(authenticators);
            if (status != 0) {
                // -2 means the host could not provide the requested Android
                // authenticator quality. Preserve that distinction.
                int error = status == 11 ? 11 : status == 1 ? 1 : 12;
                String message = status == -2
                        ? "The host cannot provide the requested Android authenticator strength or type"
                        : "The requested user verification method is unavailable";
                finish(false, 0, error, message);
                return;
            }
            // A null or blank title is replaced with a default prompt.
            String safeTitle = title == null || title.isBlank()
                    ? "Verify your identity" : title;
            nativeStarted = nativeBegin(id, authenticators, safeTitle, cryptoObject,
                    invalidationProbe);
            if (!nativeStarted) {
                finish(false, 0, 2,
                        "Could not create a user verification request bound to this operation");
            }
        }

        synchronized void cancel() {
            if (done) return;
            // nativeCancel is only sent after native begin succeeded, but the session always
            // finishes with code 5.
            if (nativeStarted) nativeCancel(id);
            finish(false, 0, 5, "User verification was canceled");
        }

        synchronized void completed() {
            if (done) return;
            int[] result = nativeTakeResult(id);
            // With no usable result the session is not finished; it stays registered until a later
            // completion or a cancel.
            if (result == null || result.length < 2) return;
            int code = result[0];
            // result[0] is the code, with zero meaning success, and result[1] is the authenticator
            // that was used.
            finish(code == 0, result[1], code, message(code));
        }

        private void finish(boolean succeeded, int authenticator, int error, String message) {
            if (done) return;
            done = true;
            // The two-argument remove only deletes the entry while it still maps to this session.
            SESSIONS.remove(id, this);
            executor.execute(() -> callback.completed(
                    succeeded, authenticator, error, message));
        }
    }

    /**
     * Any code not listed gets the general failure message.
     */
    private static String message(int code) {
        switch (code) {
            case 0: return "User verification succeeded";
            case 3: return "User verification timed out";
            case 5: return "User verification was canceled";
            case 7: return "Biometric verification is temporarily locked";
            case 10: return "You canceled user verification";
            case 11: return "The requested verification method is not set up";
            case 12: return "The requested verification method is unavailable";
            case 13: return "Another verification method was chosen";
            case 14: return "No device password is set";
            default: return "The system could not complete user verification";
        }
    }

    /** Called from native code when a verification session has a result. */
    private static void onNativeCompleted(long id) {
        // Ids of finished sessions have been removed, so late notifications for them are ignored.
        Session session = SESSIONS.get(id);
        if (session != null) session.completed();
    }

    private static native int nativeCanAuthenticate(int authenticators);
    private static native long nativeLastAuthenticationTime(int authenticators);
    private static native void nativeBeginKeyOperation(Object cryptoObject);
    private static native boolean nativeConsumeAuthorization(Object cryptoObject,
            boolean userAuthentication, int timeoutSeconds, int authenticators);
    private static native boolean nativeBound();
    private static native boolean nativeBegin(long id, int authenticators, String title,
            Object cryptoObject, String invalidationProbe);
    private static native void nativeCancel(long id);
    private static native int[] nativeTakeResult(long id);
}
