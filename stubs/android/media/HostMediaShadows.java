package android.media;

import android.app.MacApkFramework;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Parcel;
import android.view.Surface;

import com.calvebex.loader.AudioInputBridge;
import com.calvebex.loader.AudioTrace;
import com.calvebex.loader.HostVideo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the patched framework's routing of the stock media classes to the host: the
 * natives behind AudioRecord go to AudioInputBridge (the host microphone), a MediaPlayer whose
 * source the host's decoder opens plays through HostVideo.Player onto the Surface it is given
 * (the rest of its state machine stays Robolectric's), and SurfaceTexture.setDefaultBufferSize is
 * recorded by the host (MacApkFramework.calvebexSetDefaultBufferSize) for the video crop; AudioTrace
 * counts the audio calls. Install
 * the nested shadows with {@code @Config(shadows = ...)}.
 */
public final class HostMediaShadows {
    private HostMediaShadows() {}

    /** Replaces Robolectric's AudioRecord shadow: every native the stock class calls is the host's. */
    @Implements(AudioRecord.class)
    public static class Record {
        private long handle;
        private int channels = 1, sampleBytes = 2;

        private interface Reader { int read(long h, int off, int frames, int timeoutMs); }

        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
            // 20 ms of the host's input at this format.
            return sampleRate / 50 * channels * AudioFormat.getBytesPerSample(format);
        }

        @Implementation
        protected int native_setup(Object weakThis, Object attributes, int[] sampleRate, int channelMask,
                int channelIndexMask, int format, int bufferBytes, int[] session, Parcel attribution,
                long nativeRecord, int sharedHistoryMs, int halFlags) {
            channels = Integer.bitCount(channelMask != 0 ? channelMask : channelIndexMask);
            sampleBytes = AudioFormat.getBytesPerSample(format);
            handle = AudioInputBridge.open(sampleRate[0], channels, format, bufferBytes / (channels * sampleBytes));
            return handle == 0 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            AudioTrace.hit("AudioRecord.start");
            AudioInputBridge.nativeStart(handle);
            return AudioRecord.SUCCESS;
        }

        @Implementation
        protected void native_stop() { AudioInputBridge.nativeStop(handle); }

        @Implementation
        protected void native_release() {
            if (handle != 0) AudioInputBridge.nativeRelease(handle);
            handle = 0;
        }

        @Implementation
        protected int native_read_in_byte_array(byte[] out, int off, int bytes, boolean blocking) {
            return read((h, o, n, t) -> AudioInputBridge.nativeReadBytes(h, out, o, n, t), off, bytes, blocking, channels * sampleBytes);
        }

        @Implementation
        protected int native_read_in_short_array(short[] out, int off, int shorts, boolean blocking) {
            return read((h, o, n, t) -> AudioInputBridge.nativeReadShorts(h, out, o, n, t), off, shorts, blocking, channels);
        }

        @Implementation
        protected int native_read_in_float_array(float[] out, int off, int floats, boolean blocking) {
            return read((h, o, n, t) -> AudioInputBridge.nativeReadFloats(h, out, o, n, t), off, floats, blocking, channels);
        }

        /** Whole frames into {@code units} array slots; a blocking read waits until all are read or the source stalls. */
        private int read(Reader reader, int off, int units, boolean blocking, int perFrame) {
            int want = units / perFrame, got = 0, n;
            AudioTrace.hit("AudioRecord.read", want + " frames");
            do {
                n = reader.read(handle, off + got * perFrame, want - got, blocking ? 1000 : 0);
                if (n < 0) return got > 0 ? got * perFrame : AudioRecord.ERROR_INVALID_OPERATION;
                got += n;
            } while (blocking && n > 0 && got < want);
            return got * perFrame;
        }
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private HostVideo.Player video;
        private Surface surface;
        private int scalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
        private boolean looping;

        @Implementation
        @Override
        protected void setDataSource(String path) throws IOException {
            open(path, DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected void setDataSource(Context c, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
            open("file".equals(uri.getScheme()) ? uri.getPath() : uri.toString(), DataSource.toDataSource(c, uri, headers, cookies));
            super.setDataSource(c, uri, headers, cookies);
        }

        /** The host's decoder opens the source; Robolectric's player then knows its duration. */
        private void open(String path, DataSource source) {
            video = HostVideo.Player.open(path, null);
            if (video == null) return;
            addMediaInfo(source, new MediaInfo(video.getDuration(), 0));
            video.setVideoScalingMode(scalingMode);
            video.setLooping(looping);
            if (surface != null) video.setSurface(surface);
        }

        /** The host's decoder loops the clip; Robolectric's own looping, restarted at each end, is not run. */
        @Implementation
        @Override
        protected void setLooping(boolean looping) {
            this.looping = looping;
            if (video != null) video.setLooping(looping);
        }

        @Implementation
        protected void setVideoScalingMode(int mode) {
            scalingMode = mode;
            if (video != null) video.setVideoScalingMode(mode);
        }

        @Implementation
        protected void _setVideoSurface(Surface s) {
            surface = s;
            if (video != null) video.setSurface(s);
        }

        @Implementation
        @Override
        protected void start() {
            AudioTrace.hit("MediaPlayer.start");
            super.start();
            if (video != null) video.start();
        }

        @Implementation
        @Override
        protected void _pause() {
            super._pause();
            if (video != null) video.pause();
        }

        @Implementation
        @Override
        protected void _stop() {
            super._stop();
            if (video != null) video.stop();
        }

        @Implementation
        @Override
        protected void seekTo(int ms) {
            super.seekTo(ms);
            if (video != null) video.seekTo(ms);
        }

        @Implementation
        @Override
        protected int getVideoWidth() { return video != null ? video.getVideoWidth() : super.getVideoWidth(); }

        @Implementation
        @Override
        protected int getVideoHeight() { return video != null ? video.getVideoHeight() : super.getVideoHeight(); }

        @Implementation
        @Override
        protected void _release() {
            if (video != null) video.release();
            video = null;
            super._release();
        }
    }

    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        @RealObject private SurfaceTexture texture;
        private boolean recording;

        /** The host records the size, and its call back into this method is the stock (no-op) native. */
        @Implementation
        protected void setDefaultBufferSize(int width, int height) {
            if (recording) return;
            recording = true;
            try {
                MacApkFramework.calvebexSetDefaultBufferSize(texture, width, height);
            } finally {
                recording = false;
            }
        }
    }
}
