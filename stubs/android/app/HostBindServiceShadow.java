package android.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calvebex.loader.PlayServices;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.Executor;

/**
 * Stand-in for the host framework's ContextImpl.bindService, which hands an app's bind of a
 * Google-services action to PlayServices: the shim service is created in the app's process and
 * the connection gets its binder. Every other bind goes on as Robolectric's. Install it with
 * {@code @Config(shadows = HostBindServiceShadow.class)}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostBindServiceShadow extends ShadowContextImpl {

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        return routed(intent, null, conn) || super.bindService(intent, conn, flags);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection conn) {
        return routed(intent, executor, conn) || super.bindService(intent, flags, executor, conn);
    }

    private static boolean routed(Intent intent, Executor executor, ServiceConnection conn) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName shim = PlayServices.shimFor(app, intent);
        IBinder binder = shim == null ? null : PlayServices.bind(app, intent);
        if (binder == null) return false;
        Runnable connected = () -> conn.onServiceConnected(shim, binder);
        if (executor != null) executor.execute(connected);
        else new Handler(Looper.getMainLooper()).post(connected);
        return true;
    }
}
