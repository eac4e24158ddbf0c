package com.calvebex.loader;

import android.app.ServiceRegistry;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

/**
 * Google Play services as the apps see them: the shims in com.calvebex.gms, run in the app's own
 * process. availability() is the ConnectionResult code the shims gate on; bind() is where the
 * host's bindService hands an app's bind of a Google-services action: the matching shim service
 * is created in the app's process and its binder returned.
 */
public final class PlayServices {
    private PlayServices() {}

    public static final String GMS_PACKAGE = "com.google.android.gms";
    /** ConnectionResult.SUCCESS / SERVICE_MISSING. */
    static final int SUCCESS = 0, SERVICE_MISSING = 1;

    /** Bind action → {shim service class, class whose static enabled() gates it, or null}. */
    private static final Map<String, String[]> SHIMS = Map.of(
            "com.google.android.location.internal.GoogleLocationManagerService.START",
            new String[] {"com.calvebex.gms.GmsLocationService", "com.calvebex.gms.GmsLocationService"},
            "com.google.android.gms.auth.api.identity.service.signin.START",
            new String[] {"com.calvebex.gms.IdentitySignInService", "com.calvebex.gms.GoogleSignInBroker"},
            "com.google.android.gms.auth.api.signin.service.START",
            new String[] {"com.calvebex.gms.LegacySignInService", "com.calvebex.gms.GoogleSignInBroker"},
            "com.google.android.gms.measurement.START",
            new String[] {"com.calvebex.gms.MeasurementBrokerService", null},
            "com.google.android.c2dm.intent.REGISTER",
            new String[] {"com.calvebex.gms.PushRegisterService", null});

    /** 0 (SUCCESS) while the shims serve; CALVEBEX_GMS_SHIMS=0 turns them off (SERVICE_MISSING). */
    public static int availability() {
        return "0".equals(System.getenv("CALVEBEX_GMS_SHIMS")) ? SERVICE_MISSING : SUCCESS;
    }

    /**
     * The shim service (in the app's package) that serves this bind, or null when the intent is
     * not a bind of a Google-services action or that shim is off.
     */
    public static ComponentName shimFor(Context app, Intent intent) {
        if (app == null || intent == null || availability() != SUCCESS) return null;
        String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        String[] shim = intent.getAction() != null ? SHIMS.get(intent.getAction()) : null;
        if (!GMS_PACKAGE.equals(pkg) || shim == null) return null;
        if (shim[1] != null) {
            try {
                if (!(Boolean) Class.forName(shim[1]).getMethod("enabled").invoke(null)) return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }
        return new ComponentName(app.getPackageName(), shim[0]);
    }

    /** Create the shim for this bind in the app's process and return its binder; null if none. */
    public static IBinder bind(Context app, Intent intent) {
        ComponentName shim = shimFor(app, intent);
        if (shim == null) return null;
        try {
            return ServiceRegistry.bind(app, new Intent(intent).setComponent(shim));
        } catch (Throwable t) {
            NativeLog.w("Mac.apk.GMS", "bind of " + intent.getAction() + " -> " + shim.getClassName() + " failed: " + t);
            return null;
        }
    }
}
