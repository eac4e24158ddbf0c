package com.calvebex.loader;

import android.app.MacApkFramework;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Host-side requests that stand over a guest activity (install, document picker, browser tab):
 * the cover held over the guest's top activity while the host works, and the result delivery
 * ordered with its removal.
 */
public final class SpecialAccessHandler {
    private SpecialAccessHandler() {}

    /**
     * Whether results follow AOSP ordering: the caller stays covered (paused) until its result
     * is delivered, and the cover goes only after. {@code CALVEBEX_RESULT_ORDER_AOSP=0} posts
     * results directly instead.
     */
    public static final boolean RESULT_ORDER_AOSP = !"0".equals(System.getenv("CALVEBEX_RESULT_ORDER_AOSP"));

    /** A cover over the guest's top activity, held while a host request is in progress. */
    public static class Cover {
        private int depth;

        public synchronized void cover() { depth++; }

        public synchronized void uncover() { if (depth > 0) depth--; }
    }

    /**
     * Delivers the result to the claimed caller, then removes the cover, both on the main
     * thread in that order, so the caller sees onActivityResult before it resumes.
     */
    public static void finishWithResult(Cover cover, MacApkFramework.CalveBexHostResult result,
                                        int resultCode, Intent data) {
        Runnable r = () -> {
            try {
                if (result != null) result.deliver(resultCode, data);
            } finally {
                if (cover != null) cover.uncover();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }
}
