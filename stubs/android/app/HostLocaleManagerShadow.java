package android.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocaleManager;

/**
 * Stand-in for the host framework's LocaleManager: setting an app's own application locales (from
 * the app, or from the host's language menu through {@code AppLanguages.select}) makes them its
 * configuration's locales; clearing them gives it the system's again.
 */
@Implements(value = LocaleManager.class, isInAndroidSdk = false)
public class HostLocaleManagerShadow extends ShadowLocaleManager {
    @Implementation
    @Override
    protected void setApplicationLocales(String packageName, LocaleList locales, boolean fromDelegate) {
        super.setApplicationLocales(packageName, locales, fromDelegate);
        Application app = ActivityThread.currentApplication();
        if (app == null || !packageName.equals(app.getPackageName())) return;
        Resources res = app.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocales(locales.isEmpty() ? getSystemLocales() : locales);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
