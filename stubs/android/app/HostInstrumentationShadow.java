package android.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.UserHandle;

import com.calvebex.loader.ActivityHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Stand-in for the host framework's routing of Instrumentation.execStartActivity, the one way
 * an app's startActivity, startActivityForResult and requestPermissions go: the runtime's
 * handlers take the start (its own activities, other apps, pickers, installs, browser tabs,
 * special access, permission prompts), with the caller's result slot held on the intent
 * ({@link MacApkFramework#calvebexHoldHostResult}). A start no handler takes goes on as
 * Robolectric's. Install it with {@code @Config(shadows = HostInstrumentationShadow.class)}.
 */
@Implements(Instrumentation.class)
public class HostInstrumentationShadow extends ShadowInstrumentation {
    /** The activity whose startIntentSenderForResult is sending on this thread, or null. */
    static final ThreadLocal<Activity> SENDING_FOR = new ThreadLocal<>();

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options) {
        return ActivityHost.calvebexRouteStart(target != null ? target : SENDING_FOR.get(), null, intent, requestCode) ? null
                : super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    /** The start of a fragment or of the permission request ({@code target}: the result's who). */
    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            String target, Intent intent, int requestCode, Bundle options) {
        return ActivityHost.calvebexRouteStart(who instanceof Activity a ? a : null, target, intent, requestCode) ? null
                : super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
    }

    @Implementation
    @Override
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
            Activity target, Intent intent, int requestCode, Bundle options, UserHandle user) {
        return ActivityHost.calvebexRouteStart(target, null, intent, requestCode) ? null
                : super.execStartActivity(who, contextThread, token, target, intent, requestCode, options, user);
    }
}
