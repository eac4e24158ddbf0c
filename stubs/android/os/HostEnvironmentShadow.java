package android.os;

import com.calvebex.loader.SharedStorage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Stand-in for the host framework's Environment: the external storage is the runtime's shared
 * storage ({@link SharedStorage#externalStorageRoot()}, {@code <android root>/sdcard} or the
 * adopted one-path volume), emulated and mounted while its folder is there.
 */
@Implements(Environment.class)
public class HostEnvironmentShadow extends ShadowEnvironment {
    @Implementation
    protected static File getExternalStorageDirectory() {
        return SharedStorage.externalStorageRoot();
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
    }

    @Implementation
    protected static String getExternalStorageState() {
        return getExternalStorageState(getExternalStorageDirectory());
    }

    @Implementation
    protected static String getExternalStorageState(File path) {
        return getStorageState(path);
    }

    /** Mounted for a path on the shared storage while its folder is there, else unknown. */
    @Implementation
    protected static String getStorageState(File path) {
        File root = getExternalStorageDirectory();
        if (path == null || !path.getAbsolutePath().startsWith(root.getAbsolutePath())) return Environment.MEDIA_UNKNOWN;
        return root.isDirectory() ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED;
    }

    @Implementation
    protected static boolean isExternalStorageEmulated() {
        return true;
    }

    @Implementation
    protected static boolean isExternalStorageRemovable() {
        return false;
    }
}
