/*
 * Routes AccountManager calls to SystemAccounts only while SystemAccounts.active() is true and
 * otherwise to ShadowAccountManager. Visibility calls and renameAccount skip that check and always
 * go to SystemAccounts.
 */
package android.accounts;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.calvebex.loader.SystemAccounts;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

/**
 * Stand-in for the host framework's AccountManager routing: while the broker vends the shared
 * account service, the app's accounts, passwords, user data, auth tokens, visibility and renames
 * go to it (SystemAccounts), and addAccount and getAuthToken run as sessions with the account
 * type's authenticator. Without a broker the calls go on as Robolectric's.
 */
@Implements(AccountManager.class)
public class HostAccountManagerShadow extends ShadowAccountManager {
    private static boolean shared() { return SystemAccounts.active(); }

    @Implementation
    @Override
    protected Account[] getAccounts() {
        return shared() ? SystemAccounts.getAccounts(null) : super.getAccounts();
    }

    @Implementation
    @Override
    protected Account[] getAccountsByType(String type) {
        return shared() ? SystemAccounts.getAccounts(type) : super.getAccountsByType(type);
    }

    @Implementation
    @Override
    protected AuthenticatorDescription[] getAuthenticatorTypes() {
        return shared() ? SystemAccounts.getAuthenticatorTypes() : super.getAuthenticatorTypes();
    }

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        return shared() ? SystemAccounts.addAccountExplicitly(account, password, userdata)
                : super.addAccountExplicitly(account, password, userdata);
    }

    @Implementation
    @Override
    protected boolean removeAccountExplicitly(Account account) {
        return shared() ? SystemAccounts.removeAccountExplicitly(account) : super.removeAccountExplicitly(account);
    }

    @Implementation
    @Override
    protected String getPassword(Account account) {
        return shared() ? SystemAccounts.getPassword(account) : super.getPassword(account);
    }

    @Implementation
    @Override
    protected void setPassword(Account account, String password) {
        if (shared()) SystemAccounts.setPassword(account, password);
        else super.setPassword(account, password);
    }

    @Implementation
    @Override
    protected void clearPassword(Account account) {
        if (shared()) SystemAccounts.setPassword(account, null);
        else super.clearPassword(account);
    }

    @Implementation
    @Override
    protected String getUserData(Account account, String key) {
        return shared() ? SystemAccounts.getUserData(account, key) : super.getUserData(account, key);
    }

    @Implementation
    @Override
    protected void setUserData(Account account, String key, String value) {
        if (shared()) SystemAccounts.setUserData(account, key, value);
        else super.setUserData(account, key, value);
    }

    @Implementation
    @Override
    protected String peekAuthToken(Account account, String authTokenType) {
        return shared() ? SystemAccounts.peekAuthToken(account, authTokenType) : super.peekAuthToken(account, authTokenType);
    }

    @Implementation
    @Override
    protected synchronized void setAuthToken(Account account, String authTokenType, String authToken) {
        if (shared()) SystemAccounts.setAuthToken(account, authTokenType, authToken);
        else super.setAuthToken(account, authTokenType, authToken);
    }

    @Implementation
    @Override
    protected void invalidateAuthToken(String accountType, String authToken) {
        if (shared()) SystemAccounts.invalidateAuthToken(accountType, authToken);
        else super.invalidateAuthToken(accountType, authToken);
    }

    @Implementation
    @Override
    protected String getPreviousName(Account account) {
        return shared() ? SystemAccounts.getPreviousName(account) : super.getPreviousName(account);
    }

    @Implementation
    protected boolean setAccountVisibility(Account account, String packageName, int visibility) {
        return SystemAccounts.setAccountVisibility(account, packageName, visibility);
    }

    @Implementation
    protected int getAccountVisibility(Account account, String packageName) {
        return SystemAccounts.getAccountVisibility(account, packageName);
    }

    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
            AccountManagerCallback<Account> callback, Handler handler) {
        Pending<Account> f = new Pending<>(callback, handler);
        try {
            f.done(SystemAccounts.rename(account, newName) ? new Account(newName, account.type) : account);
        } catch (RuntimeException e) {
            f.fail(new AuthenticatorException(e));
        }
        return f;
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!shared()) return super.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions,
                activity, callback, handler);
        return session(AUTH_ADD_ACCOUNT, accountType, p -> {
            p.writeString(accountType);
            p.writeString(authTokenType);
            p.writeStringArray(requiredFeatures);
            p.writeTypedObject(addAccountOptions != null ? addAccountOptions : new Bundle(), 0);
        }, callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!shared()) return super.getAuthToken(account, authTokenType, options, activity, callback, handler);
        return authToken(account, authTokenType, options, callback, handler);
    }

    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
        if (!shared()) return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        return authToken(account, authTokenType, options, callback, handler);
    }

    /** The authenticator operation codes the broker's sessions take (AccountsService.AUTH_*). */
    private static final int AUTH_ADD_ACCOUNT = 1, AUTH_GET_AUTH_TOKEN = 3;

    private static AccountManagerFuture<Bundle> authToken(Account account, String authTokenType, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return session(AUTH_GET_AUTH_TOKEN, account.type, p -> {
            p.writeTypedObject(account, 0);
            p.writeString(authTokenType);
            p.writeBundle(options != null ? options : new Bundle());
        }, callback, handler);
    }

    private static AccountManagerFuture<Bundle> session(int op, String accountType, Consumer<Parcel> args,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Pending<Bundle> f = new Pending<>(callback, handler);
        SystemAccounts.session(op, accountType, args, new SystemAccounts.Result() {
            @Override public void onResult(Bundle bundle) { f.done(bundle); }

            @Override public void onError(int code, String message) {
                f.fail(code == AccountManager.ERROR_CODE_CANCELED ? new OperationCanceledException(message)
                        : new AuthenticatorException(code + ": " + message));
            }
        });
        return f;
    }

    /** A result the broker answers later; the callback runs on the handler's thread (else the main one). */
    private static final class Pending<T> implements AccountManagerFuture<T> {
        private final CompletableFuture<T> result = new CompletableFuture<>();
        private final AccountManagerCallback<T> callback;
        private final Handler handler;

        Pending(AccountManagerCallback<T> callback, Handler handler) {
            this.callback = callback;
            this.handler = handler;
        }

        void done(T value) {
            if (result.complete(value)) called();
        }

        void fail(Exception e) {
            if (result.completeExceptionally(e)) called();
        }

        private void called() {
            if (callback != null) (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(this));
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) { return result.cancel(mayInterruptIfRunning); }
        @Override public boolean isCancelled() { return result.isCancelled(); }
        @Override public boolean isDone() { return result.isDone(); }

        @Override public T getResult() throws OperationCanceledException, IOException, AuthenticatorException {
            return getResult(0, null);
        }

        /**
         * No check of the calling thread is made here, unlike Android's AccountManager futures,
         * whose getResult throws IllegalStateException on the main thread while the result is
         * still pending.
         */
        @Override public T getResult(long timeout, TimeUnit unit)
                throws OperationCanceledException, IOException, AuthenticatorException {
            try {
                return unit == null ? result.get() : result.get(timeout, unit);
            } catch (ExecutionException e) {
                if (e.getCause() instanceof OperationCanceledException c) throw c;
                if (e.getCause() instanceof AuthenticatorException a) throw a;
                throw new AuthenticatorException(e.getCause());
            } catch (InterruptedException | TimeoutException | java.util.concurrent.CancellationException e) {
                throw new OperationCanceledException(e);
            }
        }
    }
}
