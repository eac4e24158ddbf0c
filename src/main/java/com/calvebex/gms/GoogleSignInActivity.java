/*
 * Shows a list of Google accounts for one sign-in request and answers whichever caller launched
 * it. onCreate reads the request from one of three intent shapes, puts the app's last signed-in
 * account first and builds one button per account. pick and addAccount do their slow work on
 * daemon threads and come back to the UI thread. finishWith is the single exit for every path:
 * mDone blocks a second pick once a choice or cancel is made, and mAnswered lets only the first
 * result through.
 */
package com.calvebex.gms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The Google account chooser, run in the calling app's process. It serves three callers:
 * a pending CredentialManager request (EXTRA_PENDING: the result settles the request), the
 * Identity sign-in PendingIntent (result Intent from IdentitySignInService.resultIntent), and the
 * legacy sign-in hub (GOOGLE_SIGN_IN with a SignInConfiguration under "config": the app's own
 * SignInAccount under "signInAccount", or "errorCode").
 */
public final class GoogleSignInActivity extends Activity {
    /** GetCredentialException.TYPE_USER_CANCELED. */
    static final String TYPE_USER_CANCELED = "android.credentials.GetCredentialException.TYPE_USER_CANCELED";

    /**
     * Non-null only on the CredentialManager route; finishWith uses that to choose how to answer.
     */
    private GoogleSignInBroker.Pending mPending;
    private GoogleSignInBroker.Request mRequest;
    /**
     * mIdentity picks the Identity result path. mDone is set by a pick or a cancel, so later
     * clicks, or a pick from the add-account thread, do nothing. mAnswered lets finishWith answer
     * only once.
     */
    private boolean mIdentity, mDone, mAnswered;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        // Parcelable extras are read with this activity's class loader, so their classes can be
        // found when the request is read.
        in.setExtrasClassLoader(getClassLoader());
        try {
            if (in.hasExtra(GoogleSignInBroker.EXTRA_PENDING)) {
                // An unknown id leaves mPending, and so mRequest, null; the chooser then answers
                // with a developer error.
                mPending = GoogleSignInBroker.pending(in.getLongExtra(GoogleSignInBroker.EXTRA_PENDING, -1));
                if (mPending != null) mRequest = mPending.request;
            } else if (in.hasExtra(IdentitySignInService.EXTRA_IDENTITY)) {
                mIdentity = true;
                mRequest = IdentitySignInService.requestFrom(in);
            } else {
                // The configuration may sit directly under EXTRA_CONFIG or inside a Bundle under
                // the same key. The inner Bundle gets this class loader before its value is read.
                Object cfg = in.getExtras() == null ? null : in.getExtras().get(GoogleSignInBroker.EXTRA_CONFIG);
                if (cfg instanceof Bundle b) { b.setClassLoader(getClassLoader()); cfg = b.get(GoogleSignInBroker.EXTRA_CONFIG); }
                if (cfg instanceof Parcelable p) mRequest = GoogleSignInBroker.parseSignInConfiguration(p);
            }
        } catch (RuntimeException bad) {
            // A malformed parcel is logged and treated as no request at all.
            GoogleSignInBroker.log("chooser: unreadable request: " + bad);
        }
        if (mRequest == null) {
            finishWith(null, GoogleSignInBroker.STATUS_DEVELOPER_ERROR, "no sign-in request");
            return;
        }
        List<String> accounts = GoogleSignInBroker.eligibleAccounts(mRequest);
        String last = GoogleSignInBroker.lastSignedIn(mRequest.callerPkg);
        // Example: eligible [a, b, c] with last b gives [b, a, c]. If the last account is not
        // eligible, remove returns false and the order stays as it was.
        if (last != null && accounts.remove(last)) accounts.add(0, last);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(accounts.isEmpty() ? "No Google account to sign in with" : "Choose an account");
        list.addView(title);
        for (String account : accounts) {
            Button b = new Button(this);
            String name = GoogleSignInBroker.displayName(account);
            // The display name, when known, goes above the address.
            b.setText(name == null ? account : name + "\n" + account);
            b.setOnClickListener(v -> pick(account));
            list.addView(b);
        }
        if (NativeSignIn.available()) {
            Button add = new Button(this);
            add.setText("Add account");
            add.setOnClickListener(v -> addAccount(false));
            list.addView(add);
        }
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> userCancelled());
        list.addView(cancel);
        setContentView(list);
        // With no account to offer, the host's sign-in window opens at once.
        if (accounts.isEmpty()) addAccount(true);
    }

    /** Open the host's sign-in window off the main thread, then sign in with the added account. */
    void addAccount(boolean once) {
        if (mDone || !NativeSignIn.available()) return;
        Thread t = new Thread(() -> {
            String account = GoogleSignInBroker.addAccount(once);
            // Runs on the UI thread. If the user has already picked or cancelled, pick returns at
            // once because mDone is set.
            if (account != null) runOnUiThread(() -> pick(account));
        }, "gms-signin-window");
        t.setDaemon(true);
        t.start();
    }

    /** Sign in with the chosen account off the main thread, then answer. */
    void pick(String account) {
        if (mDone) return;
        // Set before the thread starts, so a double tap signs in only once.
        mDone = true;
        // The certificate is read here on the UI thread with this Context, before the worker
        // thread starts.
        String cert = GoogleSignInBroker.appCertSha1(this, mRequest.callerPkg);
        Thread t = new Thread(() -> {
            GoogleSignInBroker.Result r = GoogleSignInBroker.signIn(mRequest, account, cert, true);
            // The answer is given on the UI thread with the result's own status and error.
            runOnUiThread(() -> finishWith(r, r.status, r.error));
        }, "gms-signin-chooser");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void onBackPressed() {
        userCancelled();
    }

    private void userCancelled() {
        // Also stops a later pick from a running add-account thread.
        mDone = true;
        finishWith(null, GoogleSignInBroker.STATUS_HUB_CANCELLED, "cancelled by the user");
    }

    /** Hand the result to whichever caller started this chooser, then close. */
    private void finishWith(GoogleSignInBroker.Result r, int status, String message) {
        if (mAnswered) return;
        mAnswered = true;
        boolean ok = r != null && r.ok();
        if (mPending != null) {
            // Success completes the pending request. Only a user cancel (no result, hub-cancelled
            // status) becomes TYPE_USER_CANCELED; every other failure, including a missing
            // request, becomes TYPE_UNKNOWN.
            if (ok) GoogleSignInBroker.complete(mPending, r);
            else if (r == null && status == GoogleSignInBroker.STATUS_HUB_CANCELLED)
                GoogleSignInBroker.fail(mPending, TYPE_USER_CANCELED, message);
            else GoogleSignInBroker.fail(mPending, "android.credentials.GetCredentialException.TYPE_UNKNOWN", message);
        } else if (mIdentity) {
            // r may be null here. The hub-cancelled status is turned into the Identity service's
            // own cancel status, and any other status is passed on unchanged.
            setResult(ok ? RESULT_OK : RESULT_CANCELED, IdentitySignInService.resultIntent(r,
                    status == GoogleSignInBroker.STATUS_HUB_CANCELLED ? IdentitySignInService.STATUS_CANCELED : status, message));
        } else {
            Intent out = new Intent();
            try {
                // If building the app's account object fails, the result switches to an
                // internal-error code and RESULT_CANCELED.
                if (ok) out.putExtra(GoogleSignInBroker.EXTRA_SIGN_IN_ACCOUNT,
                        GoogleSignInBroker.buildAppSignInAccount(getClassLoader(), mRequest, r));
                else out.putExtra(GoogleSignInBroker.EXTRA_ERROR_CODE, status);
            } catch (ReflectiveOperationException | RuntimeException e) {
                ok = false;
                out.putExtra(GoogleSignInBroker.EXTRA_ERROR_CODE, GoogleSignInBroker.STATUS_INTERNAL_ERROR);
            }
            setResult(ok ? RESULT_OK : RESULT_CANCELED, out);
        }
        finish();
    }
}
