package android.app;

import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvebex.loader.CalveBexPackageManager;
import com.calvebex.loader.InstallerOfRecord;
import com.calvebex.loader.Manifest;
import com.calvebex.loader.SpecialAccessStore;
import com.calvebex.loader.TvMode;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the host framework's ApplicationPackageManager: a package installed into the
 * installed-package registry (by the install helper) is known as installed; canRequestPackageInstalls
 * answers what the user granted the app on the install-unknown-apps screen (SpecialAccessStore),
 * undecided, as Robolectric's. A package's installer is the one of record ({@link InstallerOfRecord});
 * without a record Robolectric's answer stays, and an installed package has none. In TV mode the
 * device has the TV features ({@link TvMode#FEATURES}).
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

    @Implementation
    @Override
    protected boolean canRequestPackageInstalls() {
        Boolean allowed = SpecialAccessStore.allowed("REQUEST_INSTALL_PACKAGES");
        return allowed != null ? allowed : super.canRequestPackageInstalls();
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        try {
            return super.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            CalveBexPackageManager.InstalledRegistry.Row row = CalveBexPackageManager.InstalledRegistry.lookup(packageName);
            if (row == null || row.apkPath == null || !new java.io.File(row.apkPath).isFile()) throw e;
            try {
                HostPackages.install(Manifest.parse(new java.io.File(""), row.apkPath), row.apkPath);
            } catch (Exception unreadable) {
                throw e;
            }
            return super.getPackageInfo(packageName, flags);
        }
    }
}
