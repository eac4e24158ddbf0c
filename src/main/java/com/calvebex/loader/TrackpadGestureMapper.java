package com.calvebex.loader;

import java.util.Arrays;

/**
 * Translates frames of trackpad contacts into a multi-pointer motion stream. It holds no platform
 * objects: it is handed one frame at a time and reports the motions it produces to a {@link Sink}.
 */
final class TrackpadGestureMapper {

    /**
     * Contacts must stay still this long before a stream engages. It is also the retry delay after
     * a refused engage.
     */
    static final long SETTLE_MS = 100;
    /**
     * Measured in surface pixels after scaling. Crossing it before engaging marks the gesture as
     * moving, which blocks engaging until a new contact arrives or all contacts lift.
     */
    static final float MIN_DISTANCE_PX = 15f;

    // Fraction of the surface diagonal that a full pad diagonal maps to.
    static final float ZOOM_SPEED_RATIO = 0.3f;

    // Only used until a frame supplies the pad size.
    static final float FALLBACK_PAD_W_MM = 147f, FALLBACK_PAD_H_MM = 91f;

    static final int PH_BEGAN = 0, PH_MOVED = 1, PH_STATIONARY = 2, PH_ENDED = 3, PH_CANCELLED = 4;
    /**
     * These match Android's MotionEvent action values.
     */
    static final int ACTION_DOWN = 0, ACTION_UP = 1, ACTION_MOVE = 2, ACTION_CANCEL = 3;
    static final int ACTION_POINTER_DOWN = 5, ACTION_POINTER_UP = 6;

    /**
     * At most this many contacts are tracked. Further new contacts in a frame are ignored.
     */
    private static final int MAX = 10;

    // One produced event: action, pointer index, times and the pointers sorted by id.
    static final class Motion {
        final int action, index;
        final long downTime, eventTime;
        final int[] ids;
        final float[] xs, ys;

        Motion(int action, int index, long downTime, int[] ids, float[] xs, float[] ys) {
            // Without an explicit event time, the event time is 0.
            this(action, index, downTime, 0, ids, xs, ys);
        }

        Motion(int action, int index, long downTime, long eventTime, int[] ids, float[] xs, float[] ys) {
            this.action = action; this.index = index; this.downTime = downTime;
            this.eventTime = eventTime; this.ids = ids; this.xs = xs; this.ys = ys;
        }

        // Coordinates are rounded to keep the output readable.
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(name(action));
            // Which pointer lifts or joins.
            if (action == ACTION_POINTER_DOWN || action == ACTION_POINTER_UP) sb.append('@').append(index);
            sb.append('[');
            for (int i = 0; i < ids.length; i++) {
                if (i > 0) sb.append(' ');
                sb.append(ids[i]).append(':').append(Math.round(xs[i])).append(',').append(Math.round(ys[i]));
            }
            return sb.append(']').toString();
        }

        static String name(int a) {
            switch (a) {
                case ACTION_DOWN: return "DOWN";
                case ACTION_UP: return "UP";
                case ACTION_MOVE: return "MOVE";
                case ACTION_POINTER_DOWN: return "POINTER_DOWN";
                case ACTION_POINTER_UP: return "POINTER_UP";
                case ACTION_CANCEL: return "CANCEL";
                default: return "A" + a;
            }
        }
    }

    interface Sink { void motion(Motion m); }

    // The tracked contacts as parallel arrays, one slot per contact: hardware id, current position
    // and the stream pointer id it was given (-1 if it is not part of the engaged stream).
    private final int[] cId = new int[MAX];
    private final float[] cX = new float[MAX], cY = new float[MAX];
    // Where each contact was when the settle clock last started; movement is measured from here.
    private final float[] c0X = new float[MAX], c0Y = new float[MAX];
    private final int[] cPtr = new int[MAX];
    private int n;
    private boolean engaged, suppressed;
    // Set once any contact has travelled past the threshold before engaging.
    private boolean moving;
    private long settleStart, downTime;
    // Set when engaging was refused at least once; the stream then starts at the time it finally engages.
    private boolean vetoed;

    // The anchor of the engaged stream: the touch centroid and the cursor position when it engaged.
    private float refTouchX, refTouchY, refCurX, refCurY;

    // Last pad size from a frame, or the fallback until one arrives.
    private float padW = FALLBACK_PAD_W_MM, padH = FALLBACK_PAD_H_MM;
    private float curX, curY, surfW, surfH;

    boolean engaged()    { return engaged; }
    boolean suppressed() { return suppressed; }
    int contacts()       { return n; }

    /** Feed one frame and drive [sink] with what it produced.
     *
     * The contact set is reconciled (vanished and cancelled contacts are removed, cancelling the stream
     * if one of its pointers went), positions are taken and reported as one MOVE, ended contacts are
     * lifted, new contacts are added, and finally the engage decision is taken.
     * Returns the delay until [onTick] should be called again, or -1.
     */
    long onFrame(long now, int count, int[] ids, int[] phases, float[] xs, float[] ys,
               float padW, float padH, float curX, float curY, float surfW, float surfH,
               boolean mayOwnTouch, Sink sink) {
        // A size of 1 or less keeps the previous pad size.
        if (padW > 1 && padH > 1) { this.padW = padW; this.padH = padH; }
        this.curX = curX; this.curY = curY; this.surfW = surfW; this.surfH = surfH;

        boolean cancelled = false, lostFinger = false;
        // A cancelled phase on any contact cancels the stream, even a contact that is not a stream
        // pointer.
        for (int i = 0; i < count; i++) if (phases[i] == PH_CANCELLED) cancelled = true;
        // Contacts that are no longer reported at all.
        boolean[] gone = new boolean[MAX];
        for (int i = 0; i < n; i++) {
            boolean present = false;
            for (int j = 0; j < count; j++) if (ids[j] == cId[i]) { present = true; break; }
            if (!present) { gone[i] = true; if (cPtr[i] >= 0) lostFinger = true; }
        }
        // A cancelled contact or a stream pointer that vanished ends the stream.
        if (cancelled || lostFinger) cancelStream(sink);

        // Removal before arrival, so arrivals can use the freed slots.
        for (int i = n - 1; i >= 0; i--) {
            // Walking backwards keeps unvisited slots in place when remove shifts the later ones
            // down.
            boolean dropped = gone[i];
            if (!dropped) for (int j = 0; j < count; j++)
                if (phases[j] == PH_CANCELLED && ids[j] == cId[i]) { dropped = true; break; }
            if (dropped) remove(i);
        }
        // The contacts still down do not start a new stream.
        if ((cancelled || lostFinger) && n > 0) suppressed = true;

        // Positions. Only a changed position of a stream pointer produces a MOVE.
        boolean driftedHeld = false;
        for (int i = 0; i < count; i++) {
            int k = indexOf(ids[i]);
            if (k < 0) continue;
            // Non-stream contacts still get their position updated, which feeds the movement test,
            // but they never cause a MOVE.
            if (cX[k] != xs[i] || cY[k] != ys[i]) { cX[k] = xs[i]; cY[k] = ys[i]; if (cPtr[k] >= 0) driftedHeld = true; }
        }
        // One MOVE carries every stream pointer, so its index is always 0.
        if (driftedHeld && engaged) sink.motion(build(ACTION_MOVE, 0, -1));

        // Departures. One pointer leaving is a POINTER_UP; the last one ends the stream with an UP.
        for (int i = 0; i < count; i++) {
            if (phases[i] != PH_ENDED) continue;
            int k = indexOf(ids[i]);
            // The lift must come before remove, because liftPointer reads cPtr[k] and counts this
            // pointer as live.
            if (k >= 0) { if (engaged && cPtr[k] >= 0) liftPointer(k, sink); remove(k); }
        }

        // Arrivals: any reported contact not yet tracked.
        for (int i = 0; i < count; i++) {
            if (phases[i] == PH_ENDED || phases[i] == PH_CANCELLED) continue;
            if (indexOf(ids[i]) >= 0) continue;
            if (n >= MAX) break;
            int k = n++;
            cId[k] = ids[i]; cX[k] = xs[i]; cY[k] = ys[i]; cPtr[k] = -1;
            c0X[k] = cX[k]; c0Y[k] = cY[k];
            // A contact first seen mid-stroke has no began phase behind it: stand down.
            if (phases[i] != PH_BEGAN) { suppressed = true; continue; }
            if (engaged) {
                // The joiner takes the lowest free pointer id. Its index is its rank among the
                // live pointers.
                cPtr[k] = freePointerId();
                sink.motion(build(ACTION_POINTER_DOWN, indexOfPointer(cPtr[k]), -1));
            } else {
                // A new contact restarts the settle clock and the movement baseline.
                settleStart = now; moving = false; vetoed = false;
                // Every contact's baseline is reset, not only the new one's, so earlier drift no
                // longer counts.
                for (int j = 0; j < n; j++) { c0X[j] = cX[j]; c0Y[j] = cY[j]; }
            }
        }

        // The decision.
        if (n == 0) { engaged = false; suppressed = false; moving = false; return -1; }
        if (!engaged && !suppressed && !moving) {
            if (n >= 2) {
                float ss = zoomScale();
                for (int i = 0; i < n; i++) {
                    // Positions are multiplied by the pad size, so they are fractions of it. With
                    // a 147x91 pad on a 1920x1080 surface, ss is about 3.82. A shift of 0.03 of
                    // the pad width gives 0.03 * 147 * 3.82 = 16.8 px, which counts as moving.
                    double d = Math.hypot((cX[i] - c0X[i]) * this.padW * ss,
                            (cY[i] - c0Y[i]) * this.padH * ss);
                    if (d > MIN_DISTANCE_PX) { moving = true; break; }
                }
            }
        }
        return maybeEngage(now, mayOwnTouch, sink);
    }

    // Lets resting contacts engage once the settle time has passed without a new frame.
    long onTick(long now, boolean mayOwnTouch, Sink sink) { return maybeEngage(now, mayOwnTouch, sink); }

    /** Cancel any stream this mapper began. The contacts stay tracked; while any remain, they are
     * suppressed if [force] is set, a stream was engaged, or at least two were down.
     */
    void claim(Sink sink, boolean force) {
        // Both values are read before cancelStream clears engaged.
        boolean wasEngaged = engaged, fingers = n >= 2;
        cancelStream(sink);
        if (n > 0 && (force || wasEngaged || fingers)) suppressed = true;
    }

    private void cancelStream(Sink sink) {
        if (!engaged) return;
        // A CANCEL is sent only if some pointer is still live.
        if (livePointers() > 0) sink.motion(build(ACTION_CANCEL, 0, -1));
        for (int i = 0; i < n; i++) cPtr[i] = -1;
        engaged = false;
    }

    /** Engage once two or more still contacts have settled for [SETTLE_MS] and the touch may be owned.
     * Returns the delay until the next check, or -1 if none is needed.
     */
    private long maybeEngage(long now, boolean mayOwnTouch, Sink sink) {
        if (engaged || suppressed || moving || n < 2) return -1;
        // For example, settled at 1000 and checked at 1040, the next check is due in 60.
        long dueIn = settleStart + SETTLE_MS - now;
        if (dueIn > 0) return dueIn;
        // Not allowed yet: retry later.
        if (!mayOwnTouch) { vetoed = true; return SETTLE_MS; }
        float mx = 0, my = 0;
        for (int i = 0; i < n; i++) { mx += cX[i]; my += cY[i]; }
        // The touch centroid maps onto the cursor position, and each pointer keeps its offset from
        // the centroid.
        refTouchX = mx / n; refTouchY = my / n; refCurX = curX; refCurY = curY;
        engaged = true;
        // After a veto the stream starts now, otherwise when the contacts settled.
        long downAt = vetoed ? now : settleStart;
        downTime = downAt;
        for (int i = 0; i < n; i++) {
            // Pointer ids are 0..n-1 in slot order.
            cPtr[i] = i;
            // countAfter = i + 1 makes each event list only the pointers added so far, as a DOWN
            // followed by POINTER_DOWNs would.
            sink.motion(build(i == 0 ? ACTION_DOWN : ACTION_POINTER_DOWN, i, i + 1, downAt));
        }
        return -1;
    }

    private void liftPointer(int slot, Sink sink) {
        int live = livePointers();
        // The last live pointer ends the stream with UP instead of POINTER_UP.
        if (live <= 1) { sink.motion(build(ACTION_UP, 0, -1)); engaged = false; }
        else sink.motion(build(ACTION_POINTER_UP, indexOfPointer(cPtr[slot]), -1));
        cPtr[slot] = -1;
    }

    // Scale from pad units to surface pixels.
    private float zoomScale() {
        double surf = Math.hypot(surfW, surfH), pad = Math.hypot(padW, padH);
        // For example, a 147x91 pad on a 1920x1080 surface gives 0.3 * 2202.9 / 172.9 = 3.82.
        return pad > 0 ? (float) (ZOOM_SPEED_RATIO * surf / pad) : 0f;
    }

    private Motion build(int action, int index, int countAfter) { return build(action, index, countAfter, 0); }

    // Builds a motion from the stream pointers (only ids below [countAfter] when it is not negative).
    private Motion build(int action, int index, int countAfter, long eventTime) {
        float s = zoomScale();
        int[] oIds = new int[n];
        float[] oX = new float[n];
        float[] oY = new float[n];
        int o = 0;
        for (int i = 0; i < n; i++) {
            if (cPtr[i] < 0 || (countAfter >= 0 && cPtr[i] >= countAfter)) continue;
            oIds[o] = cPtr[i];
            oX[o] = clamp(refCurX + (cX[i] - refTouchX) * padW * s, surfW);
            oY[o] = clamp(refCurY + (cY[i] - refTouchY) * padH * s, surfH);
            o++;
        }
        // Insertion sort by ascending pointer id.
        for (int k = 1; k < o; k++) {
            int id = oIds[k]; float x = oX[k], y = oY[k];
            int j = k - 1;
            while (j >= 0 && oIds[j] > id) { oIds[j + 1] = oIds[j]; oX[j + 1] = oX[j]; oY[j + 1] = oY[j]; j--; }
            oIds[j + 1] = id; oX[j + 1] = x; oY[j + 1] = y;
        }
        return new Motion(action, index, downTime, eventTime, Arrays.copyOf(oIds, o), Arrays.copyOf(oX, o), Arrays.copyOf(oY, o));
    }

    // Keeps a coordinate within [0, size - 1]; a non-positive size leaves it unchanged.
    private static float clamp(float v, float size) {
        if (size <= 0) return v;
        // For example, size 1080 clamps 1100 to 1079 and -5 to 0.
        return v < 0 ? 0 : v > size - 1 ? size - 1 : v;
    }

    private int freePointerId() {
        for (int id = 0; id < MAX; id++) {
            boolean used = false;
            for (int i = 0; i < n; i++) if (cPtr[i] == id) { used = true; break; }
            if (!used) return id;
        }
        // When every id is taken, MAX - 1 is returned.
        return MAX - 1;
    }

    private int indexOf(int id) { for (int i = 0; i < n; i++) if (cId[i] == id) return i; return -1; }
    private int livePointers() { int c = 0; for (int i = 0; i < n; i++) if (cPtr[i] >= 0) c++; return c; }
    // Position of a pointer among the live pointers ordered by id.
    private int indexOfPointer(int ptr) {
        int idx = 0;
        // With live pointers 0, 2 and 5, pointer 5 has index 2.
        for (int i = 0; i < n; i++) if (cPtr[i] >= 0 && cPtr[i] < ptr) idx++;
        return idx;
    }

    private void remove(int i) {
        if (i < 0) return;
        // Shifting keeps the remaining contacts in their order.
        for (int j = i; j < n - 1; j++) {
            cId[j] = cId[j + 1]; cX[j] = cX[j + 1]; cY[j] = cY[j + 1]; c0X[j] = c0X[j + 1]; c0Y[j] = c0Y[j + 1]; cPtr[j] = cPtr[j + 1];
        }
        n--;
    }
}
