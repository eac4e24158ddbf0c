package android.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calvebex.loader.CalveBexPackageManager;
import com.calvebex.loader.Manifest;
import com.calvebex.loader.SpecialAccessStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Stand-in for the host framework's ApplicationPackageManager: a package installed into the
 * installed-package registry (by the install helper) is known as installed; canRequestPackageInstalls
 * answers what the user granted the app on the install-unknown-apps screen (SpecialAccessStore),
 * undecided, as Robolectric's. Install it with {@code @Config(shadows = HostPackageManagerShadow.class)}.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class HostPackageManagerShadow extends ShadowApplicationPackageManager {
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
