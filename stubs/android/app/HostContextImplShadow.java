package android.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.calvebex.loader.SystemClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the host framework's ContextImpl.startService/stopService/sendBroadcast, which
 * hand a service of another process (another package's, or another process of this app's) to
 * the broker (SystemClient.startRemote/stopRemote) and forward each broadcast to the broker for
 * the other processes (SystemClient.forwardBroadcast) after this process's own receivers got it;
 * and its checkPermission, which grants the system process every permission.
 * It keeps the bindService routing of {@link HostBindServiceShadow}. Install it with
 * {@code @Config(shadows = HostContextImplShadow.class)}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImplShadow extends HostBindServiceShadow {

    /** The system process (and root) holds every permission, as on a device. */
    @Implementation
    @Override
    protected int checkPermission(String permission, int pid, int uid) {
        return uid == android.os.Process.SYSTEM_UID || uid == android.os.Process.ROOT_UID
                ? android.content.pm.PackageManager.PERMISSION_GRANTED : super.checkPermission(permission, pid, uid);
    }

    private static boolean elsewhere(Intent service) {
        return SystemClient.bindsRemotely(RuntimeEnvironment.getApplication(), service);
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        return elsewhere(service) ? SystemClient.startRemote(service) : super.startService(service);
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        return elsewhere(service) ? SystemClient.startRemote(service) : super.startForegroundService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        return elsewhere(service) ? SystemClient.stopRemote(service) : super.stopService(service);
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        SystemClient.forwardBroadcast(intent);
    }

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent, String receiverPermission) {
        super.sendBroadcast(intent, receiverPermission);
        SystemClient.forwardBroadcast(intent);
    }

    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        super.sendOrderedBroadcast(intent, receiverPermission);
        SystemClient.forwardBroadcast(intent);
    }

    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver,
            Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode, initialData,
                initialExtras);
        SystemClient.forwardBroadcast(intent);
    }
}
