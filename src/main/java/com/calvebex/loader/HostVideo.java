package com.calvebex.loader;

import android.app.MacApkFramework;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * Host video decoding through native code, plus routing of decoded frames to
 * a SurfaceView sink, a SurfaceTexture target or the whole window.
 */
public final class HostVideo {
    private HostVideo() {}

    /** Asks the native side whether libvpx is built in; assumes it is when the
     *  native probe is not linked. */
    public static boolean vpxBuiltIn() {
        try {
            return nativeVpxBuiltIn();
        } catch (UnsatisfiedLinkError old) {
            return true;
        }
    }

    @SuppressWarnings("unused")
    private static native boolean nativeVpxBuiltIn();
    @SuppressWarnings("unused")
    private static native long nativeOpen(String path, byte[] data);
    @SuppressWarnings("unused")
    private static native int nativeWidth(long handle);
    @SuppressWarnings("unused")
    private static native int nativeHeight(long handle);
    @SuppressWarnings("unused")
    private static native int nativeDurationMs(long handle);
    @SuppressWarnings("unused")
    private static native void nativeStart(long handle);
    @SuppressWarnings("unused")
    private static native void nativePause(long handle);
    @SuppressWarnings("unused")
    private static native void nativeStop(long handle);
    @SuppressWarnings("unused")
    private static native void nativeSeek(long handle, int ms);
    @SuppressWarnings("unused")
    private static native void nativeSetLooping(long handle, boolean looping);
    @SuppressWarnings("unused")
    private static native void nativeSetVolume(long handle, float left, float right);
    @SuppressWarnings("unused")
    private static native int nativePositionMs(long handle);
    @SuppressWarnings("unused")
    private static native boolean nativeIsPlaying(long handle);
    @SuppressWarnings("unused")
    private static native int nativeAwaitFrame(long handle, int[] frame, int[] meta, int waitMs);
    @SuppressWarnings("unused")
    private static native void nativeRelease(long handle);

    /**
     * A native video session. Frames are decoded on a daemon thread and
     * presented to the bound Surface.
     */
    public static final class Player {
        /**
         * Zero means released. Each caller reads this once into a local, so a concurrent release()
         * makes it skip the native call instead of passing 0.
         */
        private volatile long mHandle;
        /**
         * Fixed at open. A later geometry change only resizes the pump's buffers and does not
         * update these getters.
         */
        private final int mWidth, mHeight, mDurationMs;
        private volatile android.view.Surface mSurface;
        /** SCALE_TO_FIT (1) = scale frame into view;
         *  SCALE_TO_FIT_WITH_CROP (2) = center-crop to fill, aspect preserved.
         *  The crop is done here on the decode thread before presenting. */
        private volatile int mScalingMode = android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
        /** Recycled frame buffers (at most two are kept). */
        private final java.util.ArrayDeque<int[]> mFree = new java.util.ArrayDeque<>();
        /** Last frame decoded while no surface was bound. */
        private int[] mLast;
        /**
         * mLast, mLastW and mLastH are read and written only while holding the mFree lock.
         */
        private int mLastW, mLastH;

        /** Opens a local file or an http(s) URL, optionally with in-memory
         *  {@code data}. Returns null when a local file is missing or the
         *  decoder cannot open it. */
        public static Player open(String path, byte[] data) {
            String p = path;
            if (p != null && !p.startsWith("http://") && !p.startsWith("https://")) {
                // Strip a leading slash before a Windows drive spec (e.g.
                // "/D:/foo.mp4" → "D:/foo.mp4").
                if (p.matches("^/[A-Za-z]:[/\\\\].*")) {
                    p = p.substring(1);
                }
                java.io.File file = new java.io.File(p);
                if (!file.isFile()) return null;
                p = file.getAbsolutePath();
            }
            long h;
            try {
                h = HostVideo.nativeOpen(p, data);
            } catch (UnsatisfiedLinkError absent) { return null; }
            return h == 0 ? null : new Player(h);
        }

        /**
         * The pump thread is a daemon, so it never keeps the process alive. It ends within one 500
         * ms wait after release() sets the handle to 0.
         */
        private Player(long h) {
            mHandle = h;
            mWidth = HostVideo.nativeWidth(h);
            mHeight = HostVideo.nativeHeight(h);
            mDurationMs = HostVideo.nativeDurationMs(h);
            Thread pump = new Thread(new Runnable() {
                @Override public void run() { pump(); }
            }, "mediaplayer-video");
            pump.setDaemon(true);
            pump.start();
        }
        public int getVideoWidth() { return mWidth; }
        public int getVideoHeight() { return mHeight; }
        public int getDuration() { return mDurationMs; }
        public void setSurface(android.view.Surface s) {
            mSurface = s;
            // Show the frame that arrived while no surface was bound.
            int[] last; int w, h; synchronized (mFree) { last = mLast; w = mLastW; h = mLastH; mLast = null; }
            if (s != null && last != null) {
                present(s, last, w, h, mRecycler);
            }
        }
        public void setVideoScalingMode(int mode) { mScalingMode = mode; }
        public void start() { long h = mHandle; if (h != 0) HostVideo.nativeStart(h); }
        public void pause() { long h = mHandle; if (h != 0) HostVideo.nativePause(h); }
        public void stop() { long h = mHandle; if (h != 0) HostVideo.nativeStop(h); }
        public void seekTo(int ms) { long h = mHandle; if (h != 0) HostVideo.nativeSeek(h, ms); }
        public void setLooping(boolean looping) { long h = mHandle; if (h != 0) HostVideo.nativeSetLooping(h, looping); }
        public void setVolume(float l, float r) { long h = mHandle; if (h != 0) HostVideo.nativeSetVolume(h, l, r); }
        public int getCurrentPosition() { long h = mHandle; return h == 0 ? 0 : HostVideo.nativePositionMs(h); }
        public boolean isPlaying() { long h = mHandle; return h != 0 && HostVideo.nativeIsPlaying(h); }
        public void release() { long h = mHandle; mHandle = 0; if (h != 0) HostVideo.nativeRelease(h); }

        /**
         * A pooled buffer may be longer than n. A polled buffer that is too short is dropped
         * rather than put back.
         */
        private int[] take(int n) {
            synchronized (mFree) {
                int[] f = mFree.poll();
                return (f != null && f.length >= n) ? f : new int[n];
            }
        }

        private final Consumer<int[]> mRecycler = new Consumer<int[]>() {
            @Override public void accept(int[] frame) {
                // Only two spare buffers are kept. Extra frames are left to the garbage collector.
                synchronized (mFree) { if (mFree.size() < 2) mFree.add(frame); }
            }
        };

        /** Decode thread: waits for frames and hands them to the bound surface,
         *  or keeps the latest one while no surface is bound. */
        private void pump() {
            int[] meta = new int[2];
            // A floor of 1 means a 0x0 stream still gets a non-empty buffer.
            int cap = Math.max(1, mWidth * mHeight);
            while (true) {
                long h = mHandle;
                if (h == 0) return;
                int[] frame = take(cap);
                // 1 means a frame is in meta[0] x meta[1], and 2 means the size changed. Any other
                // non-negative value means no frame, and a negative value stops the thread.
                int rc = HostVideo.nativeAwaitFrame(h, frame, meta, 500);
                if (rc < 0) return; // negative: stop pumping
                if (rc == 2) { // geometry changed
                    mRecycler.accept(frame);
                    // The next buffers are sized to the new geometry. For example, 640x360 gives
                    // cap 230400.
                    cap = Math.max(1, meta[0] * meta[1]);
                    continue;
                }
                if (rc != 1) { mRecycler.accept(frame); continue; } // skip
                int w = meta[0], h2 = meta[1];
                android.view.Surface s = mSurface;
                if (s == null) {
                    synchronized (mFree) {
                        // Only the newest unbound frame is kept, and the older one goes back to
                        // the pool.
                        if (mLast != null) mRecycler.accept(mLast);
                        mLast = frame; mLastW = w; mLastH = h2;
                    }
                    continue;
                }
                // Producer-side crop-to-fill for SCALE_TO_FIT_WITH_CROP.
                if (mScalingMode == android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
                    int[] cropped = cropToSurface(s, frame, w, h2, meta);
                    if (cropped != null) {
                        // The pool can now receive buffers of different sizes, and take() discards
                        // any that are too short.
                        mRecycler.accept(frame); // original returns to pool
                        frame = cropped; w = meta[0]; h2 = meta[1];
                    }
                }
                present(s, frame, w, h2, mRecycler);
            }
        }

        /** Center-crops the frame to the surface's aspect ratio.
         *
         *  Returns null when the surface size is unknown or no crop is
         *  needed. On success writes the new (w, h) into
         *  {@code outMeta[0..1]} and returns a freshly-allocated pixel array
         *  of {@code crop_w * crop_h} elements. */
        private static int[] cropToSurface(android.view.Surface s, int[] src,
                                           int w, int h, int[] outMeta) {
            if (s == null) return null;
            int sw = 0, sh = 0;
            android.view.SurfaceView owner = MacApkFramework.calvebexGetOwnerSurfaceView(s);
            android.graphics.SurfaceTexture st = MacApkFramework.calvebexGetSurfaceTexture(s);
            if (owner != null) {
                sw = owner.getWidth();
                sh = owner.getHeight();
            } else if (st != null) {
                sw = MacApkFramework.calvebexGetDefaultWidth(st);
                sh = MacApkFramework.calvebexGetDefaultHeight(st);
            }
            if (sw <= 0 || sh <= 0) return null;
            // Pick the largest centered sub-rect inside (w, h) with the
            // surface's aspect: if the surface is wider, crop top/bottom,
            // otherwise crop left/right.
            long scaled = (long) w * sh;
            long target = (long) h * sw;
            int cw = w, ch = h;
            if (scaled > target) {
                // surface narrower than frame — crop left/right.
                cw = (int) (target / sh);
            } else {
                // surface wider than frame — crop top/bottom.
                ch = (int) (scaled / sw);
            }
            // Integer division can reach 0 for extreme aspect ratios.
            if (cw <= 0 || ch <= 0) return null; // nothing to crop
            if (cw == w && ch == h) return null; // no-op
            int x0 = (w - cw) / 2, y0 = (h - ch) / 2;
            int[] dst = new int[cw * ch];
            for (int y = 0; y < ch; y++) {
                // Rows of src are assumed to be packed with a stride of exactly w.
                System.arraycopy(src, (y0 + y) * w + x0, dst, y * cw, cw);
            }
            outMeta[0] = cw; outMeta[1] = ch;
            return dst;
        }
    }

    // ── video frame routing ────────────────────────────────────────────
    // Sink order: a SurfaceView sink, then an active SurfaceTexture target,
    // then the whole window.
    private static final ConcurrentLinkedQueue<int[]> sFramePool = new ConcurrentLinkedQueue<>();
    /** Recycle sink passed to the SurfaceTexture route — a final field, not a
     *  per-frame lambda. */
    private static final Consumer<int[]> RECYCLE_FRAME = HostVideo::recycleFrame;
    /**
     * Counts log lines across all routes, so only the first three routed frames are logged.
     */
    private static int sRouteLogs;

    /** Pooled frame buffer of exactly {@code pixels} entries. */
    static int[] obtainFrame(int pixels) {
        int[] f;
        // Buffers of other lengths are dropped while searching, so a size change drains the pool.
        while ((f = sFramePool.poll()) != null) {
            if (f.length == pixels) return f;
        }
        return new int[pixels];
    }

    static void recycleFrame(int[] frame) {
        // At most four spare buffers are kept. Extras are left to the garbage collector.
        if (frame != null && sFramePool.size() < 4) sFramePool.offer(frame);
    }

    /** Routes one decoded frame to a SurfaceView sink, an active
     *  SurfaceTexture target, or the whole window. Always returns true. */
    static boolean presentDecodedFrame(int[] px, int w, int h) {
                        // The frame is returned to the pool right after a successful call, so this
                        // sink must be done with px once it returns.
                        if (MacApkFramework.calvebexPresentVideoFrame(null, px, w, h)) {
                                if (sRouteLogs < 3) {
                                        sRouteLogs++;
                                        System.err.println("[win.apk] video frame " + w + "x" + h + " -> SurfaceView sink");
                                }
                                recycleFrame(px);
                                return true;
                        }
                        if (MacApkFramework.calvebexHasActiveVideoTarget()
                                && MacApkFramework.calvebexOfferDecodedFrame(px, w, h, w, RECYCLE_FRAME)) {
                                if (sRouteLogs < 3) {
                                        sRouteLogs++;
                                        System.err.println("[win.apk] video frame " + w + "x" + h
                                                + " -> SurfaceTexture");
                                }
                                return true;
                        }
                        if (sRouteLogs < 3) {
                                sRouteLogs++;
                                System.err.println("[win.apk] video frame " + w + "x" + h + " -> whole window");
                        }
                        // On the whole-window route px is not returned to the pool.
                        NativeCocoa.presentBitmap(px, w, h);
                        return true;
    }

    /** Presents one frame on {@code surface}: its owning SurfaceView, its
     *  SurfaceTexture, or the whole window. The frame is handed to
     *  {@code recycle} when the route is done with it. Returns false when the
     *  surface is missing, or the SurfaceView did not show it. An invalid
     *  surface with no view or texture of its own takes the routes of
     *  {@link #presentDecodedFrame}. */
    static boolean present(android.view.Surface surface, int[] px, int w, int h,
                                  Consumer<int[]> recycle) {
        // Every route either recycles px or hands it on with recycle. Callers must not touch px
        // after this call.
        if (surface == null) {
            recycle.accept(px);
            return false;
        }
        android.view.SurfaceView owner = MacApkFramework.calvebexGetOwnerSurfaceView(surface);
        if (owner != null) {
            boolean shown = MacApkFramework.calvebexPresentVideoFrame(surface, px, w, h);
            recycle.accept(px);
            return shown;
        }
        android.graphics.SurfaceTexture st = MacApkFramework.calvebexGetSurfaceTexture(surface);
        if (st != null) {
            // The texture takes ownership and calls recycle later, which is why true is returned
            // without recycling here.
            MacApkFramework.calvebexQueueProducerFrame(st, px, w, h, w, null, recycle, false);
            return true;
        }
        if (!surface.isValid()) return presentDecodedFrame(px, w, h);
        NativeCocoa.presentBitmap(px, w, h);
        recycle.accept(px);
        return true;
    }

}
