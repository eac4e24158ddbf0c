package android.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.calvebex.loader.LocationBridge;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Stand-in for the patched framework's routing of the stock LocationManager to the host's
 * location (LocationBridge): a request for updates first asks the host for consent while it is
 * undetermined (the macOS prompt, requestAuthorizationAndWait), then starts the host's fixes
 * (fine when the app holds ACCESS_FINE_LOCATION); each fix is given the provider the app asked
 * for and delivered to its listeners on the main thread. removeUpdates of the last listener stops
 * the fixes, and getLastKnownLocation answers with the host's latest fix. The fused provider is
 * enabled beside the others, as Google services provide it. Install it with
 * {@code @Config(shadows = HostLocationManagerShadow.class)}.
 */
@Implements(LocationManager.class)
public class HostLocationManagerShadow extends ShadowLocationManager {
    /** How long a request waits for the user to answer the host's consent prompt. */
    private static final long PROMPT_MS = 30_000;
    private final Set<String> providers = ConcurrentHashMap.newKeySet();
    @RealObject private LocationManager real;

    @Implementation
    protected void __constructor__(Context context, ILocationManager service) {
        Shadow.invokeConstructor(LocationManager.class, real, ClassParameter.from(Context.class, context),
                ClassParameter.from(ILocationManager.class, service));
        setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener l) {
        super.requestLocationUpdates(provider, minTime, minDistance, l);
        hostStart(provider);
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener l, Looper looper) {
        super.requestLocationUpdates(provider, minTime, minDistance, l, looper);
        hostStart(provider);
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, long minTime, float minDistance, Executor e, LocationListener l) {
        super.requestLocationUpdates(provider, minTime, minDistance, e, l);
        hostStart(provider);
    }

    @Implementation
    @Override
    protected void requestLocationUpdates(String provider, LocationRequest request, Executor e, LocationListener l) {
        super.requestLocationUpdates(provider, request, e, l);
        hostStart(provider);
    }

    @Implementation
    @Override
    protected void removeUpdates(LocationListener l) {
        super.removeUpdates(l);
        if (getLocationUpdateListeners().isEmpty()) {
            providers.clear();
            LocationBridge.stop();
        }
    }

    @Implementation
    @Override
    protected Location getLastKnownLocation(String provider) {
        Location fix = LocationBridge.cachedFix();
        if (fix == null) return super.getLastKnownLocation(provider);
        fix.setProvider(provider);
        return fix;
    }

    private void hostStart(String provider) {
        if (LocationBridge.requestAuthorizationAndWait(PROMPT_MS) != LocationBridge.AUTH_AUTHORIZED) return;
        providers.add(provider);
        Handler main = new Handler(Looper.getMainLooper());
        LocationBridge.setSink(new LocationBridge.Sink() {
            @Override public void onHostLocation(Location fix) {
                for (String p : providers) {
                    Location l = new Location(fix);
                    l.setProvider(p);
                    main.post(() -> simulateLocation(l));
                }
            }
            @Override public void onHostAuthorization(int status, boolean reducedAccuracy) {}
        });
        LocationBridge.start(RuntimeEnvironment.getApplication().checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
