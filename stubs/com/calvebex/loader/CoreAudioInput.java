/*
 * Streams sit in a map under ids from a counter that starts at 1, so 0 from nativeOpen means the
 * parameters were rejected. Each read turns the tone into the stream's encoding and writes the
 * same value to every channel.
 */
package com.calvebex.loader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's microphone (CoreAudio / AVAudioEngine input) behind AudioInputBridge's
 * natives. The input is a generated 440 Hz tone at half scale, produced in real time at the
 * stream's rate once started: a read waits up to its timeout for frames and returns what has
 * been captured so far. The host has granted microphone access.
 */
final class CoreAudioInput {
    private CoreAudioInput() {}

    static final double TONE_HZ = 440.0;
    private static final int ENCODING_PCM_16BIT = 2, ENCODING_PCM_8BIT = 3, ENCODING_PCM_FLOAT = 4;

    private static final class Stream {
        final int rate, channels, enc;
        long startedAt = -1, consumed;

        Stream(int rate, int channels, int enc) { this.rate = rate; this.channels = channels; this.enc = enc; }

        synchronized long captured() {
            return startedAt < 0 ? consumed : consumed + Math.max(0, (System.nanoTime() - startedAt) * rate / 1_000_000_000L - consumed);
        }

        /** Waits for captured frames, then takes up to {@code max}; returns the first frame index, count in [1]. */
        long[] take(int max, int timeoutMs) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (true) {
                synchronized (this) {
                    long ready = captured() - consumed;
                    if (ready > 0 || startedAt < 0 || System.currentTimeMillis() >= deadline) {
                        int n = (int) Math.min(max, startedAt < 0 ? 0 : ready);
                        long first = consumed;
                        consumed += n;
                        return new long[] {first, n};
                    }
                }
                try { Thread.sleep(2); } catch (InterruptedException e) { return new long[] {consumed, 0}; }
            }
        }

        double sample(long frame) { return 0.5 * Math.sin(2 * Math.PI * TONE_HZ * frame / rate); }
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Stream> STREAMS = new ConcurrentHashMap<>();

    static int nativePermission() { return AudioInputBridge.PERM_GRANTED; }

    static long nativeOpen(int sampleRate, int channels, int enc, int targetFrames) {
        if (sampleRate <= 0 || channels < 1 || channels > 2
                || (enc != ENCODING_PCM_16BIT && enc != ENCODING_PCM_8BIT && enc != ENCODING_PCM_FLOAT)) return 0;
        long id = NEXT.getAndIncrement();
        STREAMS.put(id, new Stream(sampleRate, channels, enc));
        return id;
    }

    static void nativeStart(long id) {
        Stream s = STREAMS.get(id);
        if (s != null) synchronized (s) { if (s.startedAt < 0) s.startedAt = System.nanoTime() - s.consumed * 1_000_000_000L / s.rate; }
    }

    static void nativeStop(long id) {
        Stream s = STREAMS.get(id);
        if (s != null) synchronized (s) { s.consumed = s.captured(); s.startedAt = -1; }
    }

    static void nativeRelease(long id) { STREAMS.remove(id); }

    static int nativeReadBytes(long id, byte[] out, int off, int maxFrames, int timeoutMs) {
        Stream s = STREAMS.get(id);
        if (s == null) return -1;
        int bytes = s.enc == ENCODING_PCM_8BIT ? 1 : s.enc == ENCODING_PCM_16BIT ? 2 : 4;
        long[] t = s.take(Math.min(maxFrames, (out.length - off) / (bytes * s.channels)), timeoutMs);
        int p = off;
        for (int i = 0; i < t[1]; i++) {
            double v = s.sample(t[0] + i);
            for (int c = 0; c < s.channels; c++) {
                if (bytes == 1) out[p++] = (byte) (128 + Math.round(v * 127));
                else if (bytes == 2) { short x = (short) Math.round(v * 32767); out[p++] = (byte) x; out[p++] = (byte) (x >> 8); }
                else { int x = Float.floatToIntBits((float) v); for (int k = 0; k < 4; k++) out[p++] = (byte) (x >> (8 * k)); }
            }
        }
        return (int) t[1];
    }

    static int nativeReadShorts(long id, short[] out, int off, int maxFrames, int timeoutMs) {
        Stream s = STREAMS.get(id);
        if (s == null) return -1;
        long[] t = s.take(Math.min(maxFrames, (out.length - off) / s.channels), timeoutMs);
        for (int i = 0, p = off; i < t[1]; i++)
            for (int c = 0; c < s.channels; c++) out[p++] = (short) Math.round(s.sample(t[0] + i) * 32767);
        return (int) t[1];
    }

    static int nativeReadFloats(long id, float[] out, int off, int maxFrames, int timeoutMs) {
        Stream s = STREAMS.get(id);
        if (s == null) return -1;
        long[] t = s.take(Math.min(maxFrames, (out.length - off) / s.channels), timeoutMs);
        for (int i = 0, p = off; i < t[1]; i++)
            for (int c = 0; c < s.channels; c++) out[p++] = (float) s.sample(t[0] + i);
        return (int) t[1];
    }

    static int nativeBufferedFrames(long id) {
        Stream s = STREAMS.get(id);
        return s == null ? 0 : (int) (s.captured() - s.consumed);
    }

    /**
     * This is a fixed 48000 whatever the device. Real CoreAudio input reports the sample rate of
     * the actual hardware format, which varies by device.
     */
    static int nativeHwSampleRate() { return 48000; }
}
