package android.credentials;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.calvebex.gms.GoogleSignInBroker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Stand-in for the host framework's CredentialManager hooks: a getCredential request holding a
 * Google ID option goes to GoogleSignInBroker.startCredentialRequest; any other request ends in
 * TYPE_NO_CREDENTIAL, as on a device with no credential provider. clearCredentialState goes to
 * GoogleSignInBroker.onClearCredentialState and then succeeds. Install it with
 * {@code @Config(shadows = HostCredentialManagerShadow.class)}.
 */
@Implements(CredentialManager.class)
public class HostCredentialManagerShadow {

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (GoogleSignInBroker.startCredentialRequest(context, request, cancel, executor, callback)) return;
        executor.execute(() -> callback.onError(new GetCredentialException(
                GetCredentialException.TYPE_NO_CREDENTIAL, "no credential provider answered")));
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        GoogleSignInBroker.onClearCredentialState();
        executor.execute(() -> callback.onResult(null));
    }
}
