/*
 * Wraps three native methods that run an interactive sign-in window, and turns the auth code from
 * that window into an OAuth token through GoogleAuthClient. available() probes the native library
 * once and caches the answer. Every entry point checks it first and turns native failures into
 * false or null. promptOnce() adds guards so at most one prompt runs per process, never on the
 * main thread and never over a window that is already open.
 */
package com.calvebex.gms;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NativeSignIn {

    /**
     * Null until the first probe.
     */
    private static volatile Boolean sHaveNative;

    private NativeSignIn() {}

    private static native String presentSignInWindow();
    private static native boolean signInWindowActive();
    private static native String signInPhotoUrl();

    public static boolean available() {
        Boolean cached = sHaveNative;
        if (cached != null) return cached;
        boolean ok;
        try {
            // Calling a cheap native method is the probe: a missing library throws
            // UnsatisfiedLinkError, which caches false for the rest of the process.
            signInWindowActive();
            ok = true;
        } catch (UnsatisfiedLinkError missing) {
            ok = false;
        } catch (Throwable other) {
            ok = false;
        }
        sHaveNative = ok;
        return ok;
    }

    public static boolean active() {
        if (!available()) return false;
        try {
            return signInWindowActive();
        } catch (Throwable t) {
            return false;
        }
    }

    public static String signInInteractive() {
        if (!available()) return null;
        String authCode;
        try {
            authCode = presentSignInWindow();
        } catch (Throwable t) {
            return null;
        }
        // An empty code is treated the same as a cancelled window.
        if (authCode == null || authCode.isEmpty()) return null;
        String photo = null;
        try {
            photo = signInPhotoUrl();
        } catch (Throwable ignored) { /* no photo -- token still good */ }
        String oauthToken = GoogleAuthClient.exchangeOAuthToken(authCode);
        // The photo is saved only when both the token exchange and the photo lookup succeeded.
        if (oauthToken != null && photo != null) AccountPhoto.save(oauthToken, photo);
        return oauthToken;
    }

    private static final AtomicBoolean sAsked = new AtomicBoolean(false);

    public static String promptOnce() {
        if (!available()) return null;
        if (active()) return null;            // a window is already open -- don't stack another
        if (onMainThread()) return null;      // never present a window on the main looper
        // The flag is set before the window opens, so a cancelled or failed sign-in is not retried
        // in this process.
        if (!sAsked.compareAndSet(false, true)) return null;  // already asked this process
        return signInInteractive();
    }

    private static boolean onMainThread() {
        try {
            Looper m = Looper.getMainLooper();
            // If the main looper cannot be read, the check reports false and the prompt may go
            // ahead.
            return m != null && m.getThread() == Thread.currentThread();
        } catch (Throwable t) {
            return false;
        }
    }
}
