/*
 * Implements an Android account authenticator that answers every request on the spot and never
 * shows a sign-in screen. Each bind creates a fresh Authenticator whose binder the system calls
 * into. Tokens are built from the request itself, not stored, so the same inputs always give the
 * same token. Credential and property screens are not offered.
 */
package org.calvebex.example;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/** The account authenticator of accounts of type org.calvebex.example.account. */
public class AuthenticatorService extends Service {
    /**
     * A new Authenticator is created per bind and holds no state, so separate binds behave
     * identically.
     */
    @Override public IBinder onBind(Intent intent) { return new Authenticator(this).getIBinder(); }

    static final class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) { super(context); }

        /**
         * The token is derived from the request alone. For tokenType "read", account name "n" and
         * calling package "p", the token is "read:n:p".
         */
        @Override public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String tokenType, Bundle options) {
            Bundle b = new Bundle();
            b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // If options has no package name, getString returns null and string concatenation
            // writes "null" as the last part.
            b.putString(AccountManager.KEY_AUTHTOKEN, tokenType + ":" + account.name + ":"
                    + options.getString(AccountManager.KEY_ANDROID_PACKAGE_NAME));
            return b;
        }

        @Override public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] features) {
            Bundle b = new Bundle();
            // The answer is true only when no features are asked for. Any non-empty feature list
            // gets false.
            b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features.length == 0);
            return b;
        }

        /**
         * Returning null from these overrides sends no result bundle back for the request.
         */
        @Override public Bundle editProperties(AccountAuthenticatorResponse r, String accountType) { return null; }
        /** Answers the account the options name (no sign-in screen). */
        @Override public Bundle addAccount(AccountAuthenticatorResponse r, String accountType, String tokenType, String[] features, Bundle options) {
            Bundle b = new Bundle();
            // The account name comes from the "name" option and falls back to "new". The account
            // type is echoed back from the request.
            b.putString(AccountManager.KEY_ACCOUNT_NAME, options.getString("name", "new"));
            b.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            return b;
        }
        @Override public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle options) { return null; }
        @Override public String getAuthTokenLabel(String tokenType) { return tokenType; }
        @Override public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String tokenType, Bundle options) { return null; }
    }
}
