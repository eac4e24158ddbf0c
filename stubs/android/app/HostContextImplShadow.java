package android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvebex.loader.SharedPrefsImpl;
import com.calvebex.loader.SharedStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;

/**
 * Stand-in for the host framework's ContextImpl: an app's shared preferences are the runtime's
 * ({@link SharedPrefsImpl}, in its data folder) and its external folders lie on the shared
 * storage ({@link SharedStorage}) under {@code Android/<data|obb>/<package>}. It extends the
 * bindService routing ({@link HostBindServiceShadow}), the other shadow of ContextImpl.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class HostContextImplShadow extends HostBindServiceShadow {
    @RealObject private Context real;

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
