package android.app;

import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;

import com.calvebex.loader.InstallerOfRecord;
import com.calvebex.loader.TvMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the host framework's ApplicationPackageManager: a package's installer is the one of
 * record ({@link InstallerOfRecord}); without a record Robolectric's answer stays, and an
 * installed package has none. In TV mode the device has the TV features ({@link TvMode#FEATURES}).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManagerShadow extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected String getInstallerPackageName(String packageName) {
        String installer = InstallerOfRecord.get(packageName);
        return installer != null ? installer : super.getInstallerPackageName(packageName);
    }

    @Implementation
    @Override
    protected Object getInstallSourceInfo(String packageName) throws PackageManager.NameNotFoundException {
        String installer = InstallerOfRecord.get(packageName);
        if (installer != null) return new InstallSourceInfo(installer, null, null, installer);
        try {
            return super.getInstallSourceInfo(packageName);
        } catch (PackageManager.NameNotFoundException unset) {
            // An installed package with no installer of record has none; an unknown one throws.
            RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
            return new InstallSourceInfo(null, null, null, null);
        }
    }

    @Implementation
    @Override
    protected boolean hasSystemFeature(String name) {
        return TvMode.isEnabled() && java.util.Arrays.asList(TvMode.FEATURES).contains(name) || super.hasSystemFeature(name);
    }
}
