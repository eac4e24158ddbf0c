package android.app;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.calvebex.loader.SharedPrefsImpl;
import com.calvebex.loader.SharedStorage;
import com.calvebex.loader.SystemClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * Stand-in for the host framework's ContextImpl.startService/stopService/sendBroadcast, which
 * hand a service of another process (another package's, or another process of this app's) to
 * the broker (SystemClient.startRemote/stopRemote) and forward each broadcast to the broker for
 * the other processes (SystemClient.forwardBroadcast) after this process's own receivers got it;
 * and its checkPermission, which grants the system process every permission. An app's shared
 * preferences are the runtime's ({@link SharedPrefsImpl}, in its data folder) and its external
 * folders lie on the shared storage ({@link SharedStorage}) under {@code Android/<data|obb>/<package>}.
 * It keeps the bindService routing of {@link HostBindServiceShadow}. Install it with
 * {@code @Config(shadows = HostContextImplShadow.class)}.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImplShadow extends HostBindServiceShadow {
    @RealObject private Context real;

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

    @Implementation
    @Override
    protected SharedPreferences getSharedPreferences(String name, int mode) {
        return SharedPrefsImpl.calvebexGet(real, name == null ? "null" : name);
    }

    private File[] appDirs(String kind, String... sub) {
        File dir = new File(SharedStorage.externalStorageRoot(), "Android/" + kind + "/" + real.getPackageName());
        for (String s : sub) if (s != null) dir = new File(dir, s);
        dir.mkdirs();
        return new File[] {dir};
    }

    @Implementation
    @Override
    protected File getExternalFilesDir(String type) {
        return getExternalFilesDirs(type)[0];
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        return appDirs("data", "files", type);
    }

    @Implementation
    protected File[] getExternalCacheDirs() {
        return appDirs("data", "cache");
    }

    @Implementation
    protected File[] getObbDirs() {
        return appDirs("obb");
    }
}
