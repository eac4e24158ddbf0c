package com.calvebex.loader;

import android.app.MacApkFramework;
import android.content.Intent;

/** Intents the host serves itself, in front of the app: covers and AOSP-ordered results. */
public final class SpecialAccessHandler {
    private SpecialAccessHandler() {}

    /** The cover stays until the result has been delivered, as with a real system activity on top. */
    static final boolean RESULT_ORDER_AOSP = true;

    /** A cover over the app while a host window (panel, tab) is in front of it. */
    public static class Cover {
        private int depth;

        public synchronized void cover() { depth++; }

        public synchronized void uncover() { if (depth > 0) depth--; }
    }

    /** Delivers the result, then removes the cover: onActivityResult runs before the app resumes. */
    static void finishWithResult(Cover c, MacApkFramework.CalveBexHostResult r, int resultCode, Intent data) {
        try {
            if (r != null) r.deliver(resultCode, data);
        } finally {
            if (c != null) c.uncover();
        }
    }
}
