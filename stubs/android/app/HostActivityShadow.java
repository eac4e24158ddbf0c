package android.app;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the host framework's Activity.finish: an activity that the runtime started for a
 * result hands its setResult to the caller's onActivityResult, and goes away
 * ({@link MacApkFramework#calvebexActivityFinished}). Everything else stays Robolectric's.
 * Install it with {@code @Config(shadows = HostActivityShadow.class)}.
 */
@Implements(Activity.class)
public class HostActivityShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void finish() {
        boolean first = !realActivity.isFinishing();
        super.finish();
        if (first) MacApkFramework.calvebexActivityFinished(realActivity, getResultCode(), getResultIntent());
    }
}
