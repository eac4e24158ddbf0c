package android.view;

import android.app.MacApkFramework;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the patched framework's video surfaces: a SurfaceView attached to the window gets
 * a host surface (MacApkFramework.calvebexSurfaceCreated) that its holder hands out, and its
 * holder's callbacks hear of it; a TextureView gets a SurfaceTexture that consumes decoded video
 * (calvebexSetVideoTarget), and its listener hears of it. WindowDraw shows their frames. Install
 * the nested shadows with {@code @Config(shadows = ...)}.
 */
public final class HostSurfaceShadows {
    private HostSurfaceShadows() {}

    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        @RealObject private SurfaceView view;
        private Surface surface;

        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() { return holder; }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            surface = new Surface();
            MacApkFramework.calvebexSurfaceCreated(view, surface);
            // After the first layout, as the stock view reports its surface.
            view.post(() -> {
                for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            });
        }

        @Implementation
        protected void onDetachedFromWindow() {
            Shadow.directlyOn(view, SurfaceView.class, "onDetachedFromWindow");
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceDestroyed(holder);
        }
    }

    @Implements(TextureView.class)
    public static class Textures extends ShadowTextureView {
        @RealObject private TextureView view;

        @Implementation
        protected void onAttachedToWindow() {
            Shadow.directlyOn(view, TextureView.class, "onAttachedToWindow");
            view.post(() -> {
                if (view.getSurfaceTexture() != null) return;
                SurfaceTexture st = new SurfaceTexture(false);
                MacApkFramework.calvebexSetDefaultBufferSize(st, view.getWidth(), view.getHeight());
                ReflectionHelpers.setField(view, "mSurface", st);
                MacApkFramework.calvebexSetVideoTarget(st);
                TextureView.SurfaceTextureListener l = view.getSurfaceTextureListener();
                if (l != null) l.onSurfaceTextureAvailable(st, view.getWidth(), view.getHeight());
            });
        }
    }
}
