package android.app;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the host framework's Activity.finish: an activity that the runtime started for a
 * result hands its setResult to the caller's onActivityResult, and goes away
 * ({@link MacApkFramework#calvebexActivityFinished}); an activity PendingIntent it starts for a
 * result is its start, with its request code. Everything else stays Robolectric's.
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

    /**
     * The PendingIntent is sent as Robolectric sends it, through the Application; its activity
     * start is this activity's, as the framework starts it on the activity's token.
     */
    @Implementation
    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {
        HostInstrumentationShadow.SENDING_FOR.set(realActivity);
        try {
            super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options);
        } finally {
            HostInstrumentationShadow.SENDING_FOR.remove();
        }
    }
}
