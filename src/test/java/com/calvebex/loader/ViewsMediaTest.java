/*
 * Plays a two-frame GIF through HostVideo.Player onto a SurfaceTexture and checks the frame the
 * texture shows. The test builds the clip with gifClip, opens it and gives it a Surface over an
 * 8x8 texture in crop-to-fit mode. It waits for playback to stop, idles the main looper and reads
 * the shown bitmap through MacApkFramework. Last, it checks that opening a missing file gives
 * null.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.MacApkFramework;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Video through HostVideo to a texture. */
@RunWith(RobolectricTestRunner.class)
public class ViewsMediaTest {

    @Test
    public void videoFramesAreDecodedAndQueuedOnTheTexture() throws Exception {
        MediaNatives.load();
        // Frames are 16x8, red then blue, so the 16 asserted as the video width comes from here.
        File clip = gifClip(16, 8, 0xFF0000, 0x0000FF);
        HostVideo.Player p = HostVideo.Player.open(clip.getPath(), null);
        assertEquals(16, p.getVideoWidth());
        SurfaceTexture st = new SurfaceTexture(0);
        // A square 8x8 texture against the 16x8 clip makes the crop visible: the shown frame is
        // asserted 8 wide below.
        MacApkFramework.calvebexSetDefaultBufferSize(st, 8, 8);
        int[] available = new int[1];
        st.setOnFrameAvailableListener(t -> available[0]++);
        p.setSurface(new Surface(st));
        p.setVideoScalingMode(android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        p.start();
        // Polls at most 100 times at 20 ms, about two seconds, and stops early once playback ends.
        for (int i = 0; i < 100 && p.isPlaying(); i++) Thread.sleep(20);
        // Runs pending main-looper tasks before the shown frame and the listener count are read.
        shadowOf(Looper.getMainLooper()).idle();
        android.graphics.Bitmap shown = MacApkFramework.calvebexShownFrame(st);
        // Cropped to the texture's square, and the clip's last (blue) frame is the newest.
        assertEquals(8, shown.getWidth());
        // Opaque blue in ARGB, the last frame's 0x0000FF with full alpha, taken at the centre
        // pixel.
        assertEquals(0xFF0000FF, shown.getPixel(4, 4));
        assertTrue(available[0] >= 1);
        p.release();
        // Opening a file that isn't there is expected to return null rather than throw.
        assertNull(HostVideo.Player.open(new File(clip.getParent(), "missing.gif").getPath(), null));
    }

    /** A GIF clip of {@code w} x {@code h} frames, one solid colour each. */
    static File gifClip(int w, int h, int... rgbs) throws Exception {
        File clip = File.createTempFile("clip", ".gif");
        // Removed when the JVM exits.
        clip.deleteOnExit();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(clip)) {
            writer.setOutput(out);
            // Null stream metadata; each colour below becomes one frame of the sequence.
            writer.prepareWriteSequence(null);
            for (int rgb : rgbs) {
                BufferedImage f = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) f.setRGB(x, y, rgb);
                writer.writeToSequence(new IIOImage(f, null, null), null);
            }
            writer.endWriteSequence();
        }
        return clip;
    }
}
