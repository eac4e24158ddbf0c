/*
 * Opened clips are composited frame by frame onto one ARGB canvas sized from the first frame, kept
 * as whole pixel arrays with their start times, and stored in a static map under a handle from a
 * counter, which every other call looks up (an unknown handle gives 0, false or -1, or is
 * ignored). Playback state is per clip and changes only under the clip's monitor: the position is
 * playedMs plus the time since resumedAt, wrapped or clamped to the duration. nativeAwaitFrame
 * re-checks that position at least every 5 ms and hands out a frame only when its index differs
 * from the last one delivered; it returns 2 with the needed size when the caller's array is too
 * small. nativeRelease removes the handle and wakes any waiter.
 */
package com.calvebex.loader;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the host's video decoder (AVFoundation/VideoToolbox on macOS, Media Foundation on
 * Windows) behind HostVideo's natives. It decodes animated GIF clips with javax.imageio (a file,
 * an http(s) URL or in-memory bytes) and plays them on the wall clock: frames come out at their
 * own delays, position, pause, seek and looping work on that clock. No libvpx is built in.
 */
final class HostVideoDecoder {
    private HostVideoDecoder() {}

    private static final class Clip {
        final int w, h;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> startsMs = new ArrayList<>();
        int durationMs;
        boolean playing, looping;
        long playedMs, resumedAt;
        int delivered = -1;

        Clip(int w, int h) { this.w = w; this.h = h; }

        synchronized int positionMs() {
            long p = playedMs + (playing ? (System.nanoTime() - resumedAt) / 1_000_000L : 0);
            if (durationMs <= 0) return 0;
            return (int) (looping ? p % durationMs : Math.min(p, durationMs));
        }
    }

    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Clip> CLIPS = new ConcurrentHashMap<>();

    static boolean nativeVpxBuiltIn() { return false; }

    static long nativeOpen(String path, byte[] data) {
        try (InputStream in = data != null ? new ByteArrayInputStream(data)
                : path.startsWith("http://") || path.startsWith("https://")
                        ? java.net.URI.create(path).toURL().openStream() : new java.io.FileInputStream(path);
             ImageInputStream iis = ImageIO.createImageInputStream(in)) {
            java.util.Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return 0;
            ImageReader r = readers.next();
            r.setInput(iis);
            int n = r.getNumImages(true);
            BufferedImage canvas = null;
            Clip clip = null;
            int at = 0;
            for (int i = 0; i < n; i++) {
                BufferedImage part = r.read(i);
                int x = 0, y = 0, delay = 100;
                IIOMetadataNode root = (IIOMetadataNode) r.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                for (org.w3c.dom.Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
                    IIOMetadataNode e = (IIOMetadataNode) c;
                    if (c.getNodeName().equals("ImageDescriptor")) {
                        x = Integer.parseInt(e.getAttribute("imageLeftPosition"));
                        y = Integer.parseInt(e.getAttribute("imageTopPosition"));
                    } else if (c.getNodeName().equals("GraphicControlExtension")) {
                        int d = Integer.parseInt(e.getAttribute("delayTime")) * 10;
                        if (d > 0) delay = d;
                    }
                }
                if (canvas == null) {
                    canvas = new BufferedImage(part.getWidth() + x, part.getHeight() + y, BufferedImage.TYPE_INT_ARGB);
                    clip = new Clip(canvas.getWidth(), canvas.getHeight());
                }
                Graphics2D g = canvas.createGraphics();
                g.drawImage(part, x, y, null);
                g.dispose();
                clip.frames.add(canvas.getRGB(0, 0, clip.w, clip.h, null, 0, clip.w));
                clip.startsMs.add(at);
                at += delay;
            }
            if (clip == null) return 0;
            clip.durationMs = at;
            long h = NEXT.getAndIncrement();
            CLIPS.put(h, clip);
            return h;
        } catch (Exception e) {
            return 0;
        }
    }

    static int nativeWidth(long h) { Clip c = CLIPS.get(h); return c == null ? 0 : c.w; }

    static int nativeHeight(long h) { Clip c = CLIPS.get(h); return c == null ? 0 : c.h; }

    static int nativeDurationMs(long h) { Clip c = CLIPS.get(h); return c == null ? 0 : c.durationMs; }

    static void nativeStart(long h) {
        Clip c = CLIPS.get(h);
        if (c == null) return;
        synchronized (c) {
            if (!c.playing && c.positionMs() >= c.durationMs && !c.looping) c.playedMs = 0;
            if (!c.playing) { c.playing = true; c.resumedAt = System.nanoTime(); }
            c.notifyAll();
        }
    }

    static void nativePause(long h) {
        Clip c = CLIPS.get(h);
        if (c == null) return;
        synchronized (c) { if (c.playing) { c.playedMs = c.positionMs(); c.playing = false; } }
    }

    static void nativeStop(long h) {
        Clip c = CLIPS.get(h);
        if (c == null) return;
        synchronized (c) { c.playing = false; c.playedMs = 0; c.delivered = -1; }
    }

    static void nativeSeek(long h, int ms) {
        Clip c = CLIPS.get(h);
        if (c == null) return;
        synchronized (c) { c.playedMs = Math.max(0, Math.min(ms, c.durationMs)); c.resumedAt = System.nanoTime(); c.delivered = -1; }
    }

    static void nativeSetLooping(long h, boolean looping) {
        Clip c = CLIPS.get(h);
        if (c != null) synchronized (c) { c.playedMs = c.positionMs(); c.resumedAt = System.nanoTime(); c.looping = looping; }
    }

    static void nativeSetVolume(long h, float left, float right) {}

    static int nativePositionMs(long h) { Clip c = CLIPS.get(h); return c == null ? 0 : c.positionMs(); }

    static boolean nativeIsPlaying(long h) {
        Clip c = CLIPS.get(h);
        if (c == null) return false;
        synchronized (c) { return c.playing && (c.looping || c.positionMs() < c.durationMs); }
    }

    /** 1: a frame is in {@code frame} ({@code meta} = w, h); 0: none within the wait; -1: released or ended. */
    static int nativeAwaitFrame(long h, int[] frame, int[] meta, int waitMs) {
        Clip c = CLIPS.get(h);
        if (c == null) return -1;
        long deadline = System.currentTimeMillis() + waitMs;
        synchronized (c) {
            while (true) {
                if (!CLIPS.containsKey(h)) return -1;
                int pos = c.positionMs();
                if (c.playing && !c.looping && pos >= c.durationMs && c.delivered == c.frames.size() - 1) {
                    c.playing = false;
                    return -1;
                }
                int idx = 0;
                while (idx + 1 < c.startsMs.size() && c.startsMs.get(idx + 1) <= pos) idx++;
                if (c.playing && idx != c.delivered) {
                    if (frame.length < c.w * c.h) { meta[0] = c.w; meta[1] = c.h; return 2; }
                    System.arraycopy(c.frames.get(idx), 0, frame, 0, c.w * c.h);
                    meta[0] = c.w; meta[1] = c.h;
                    c.delivered = idx;
                    return 1;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return 0;
                try { c.wait(Math.min(left, 5)); } catch (InterruptedException e) { return -1; }
            }
        }
    }

    static void nativeRelease(long h) {
        Clip c = CLIPS.remove(h);
        if (c != null) synchronized (c) { c.playing = false; c.notifyAll(); }
    }
}
