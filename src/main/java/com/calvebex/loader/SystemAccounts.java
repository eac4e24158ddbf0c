package com.calvebex.loader;

import android.accounts.Account;
import android.accounts.AuthenticatorDescription;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvebex.accounts.AppAuthenticators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The client side of the broker's account service.
 *
 * <p>The service binder is obtained from the broker over the
 * {@code android.app.ICalveBexSystem} interface and is then spoken to under the
 * {@code "android.accounts.IAccountManager"} interface token. Each accessor
 * writes its own argument layout and reads its own reply.
 *
 * <p>Without a broker there is no account service, and {@link #service()}
 * reports null.
 */
public final class SystemAccounts {

    private SystemAccounts() {}

    // Transaction codes of the broker's account service.
    private static final int GET_PASSWORD = 5;
    private static final int SET_PASSWORD = 6;
    private static final int GET_USER_DATA = 7;
    private static final int PEEK_AUTH_TOKEN = 9;
    private static final int SET_AUTH_TOKEN = 10;
    private static final int INVALIDATE_AUTH_TOKEN = 11;
    private static final int SET_ACCOUNT_VISIBILITY = 12;
    private static final int GET_ACCOUNT_VISIBILITY = 13;
    private static final int SET_USER_DATA = 8;
    private static final int GET_AUTHENTICATOR_TYPES = 2;
    private static final int GET_ACCOUNTS = 1;
    private static final int ADD_ACCOUNT_EXPLICITLY = 3;
    private static final int REMOVE_ACCOUNT_EXPLICITLY = 4;

    private static volatile IBinder sService;

    /** True when a broker is attached and vends the account service. */
    public static boolean active() {
        return service() != null;
    }

    /** The broker's account binder, cached while alive, or null. */
    static IBinder service() {
        // A cached binder is reused only while its remote side is alive. A dead one falls through
        // to a fresh fetch from the broker.
        IBinder b = sService;
        if (b != null && b.isBinderAlive()) {
            return b;
        }
        // With no broker client this returns null and leaves the cache as it is.
        IBinder system = SystemClient.system();
        if (system == null) {
            return null;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("android.app.ICalveBexSystem");
            system.transact(SystemServer.TX_GET_ACCOUNT_SERVICE, data, reply, 0);   // GET_ACCOUNT_SERVICE
            // readException runs before readStrongBinder, so a remote failure lands in the catch
            // instead of being read as a binder.
            reply.readException();
            b = reply.readStrongBinder();
        } catch (Throwable t) {
            // Any failure, including a RuntimeException rethrown by readException, yields null.
            NativeLog.w("SystemAccounts", "no account service from the broker: " + t);
            b = null;
        } finally {
            data.recycle();
            reply.recycle();
        }
        // Null is stored too, so a failed fetch is tried again on the next call. The fetch is not
        // synchronized: concurrent callers may each fetch, and the last write wins. The volatile
        // field makes the stored binder visible to other threads.
        sService = b;
        return b;
    }

    /** Interface token of the account service. */
    private static final String DESCRIPTOR = "android.accounts.IAccountManager";

    /**
     * Runs one account-service call and returns its reply, or throws if
     * the broker is gone. {@code write} fills the argument parcel, and
     * {@code read} lifts the reply, so each accessor states only its own
     * parcel layout rather than carrying the Binder plumbing.
     */
    private static <T> T call(int code, Consumer<Parcel> write, Function<Parcel, T> read) {
        // A missing broker surfaces as IllegalStateException, not as a null result, so every
        // public accessor throws while active() is false.
        IBinder service = service();
        if (service == null) {
            throw new IllegalStateException("account service unavailable");
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must lead the parcel, and write appends its arguments after it.
            data.writeInterfaceToken(DESCRIPTOR);
            if (write != null) {
                write.accept(data);
            }
            service.transact(code, data, reply, 0);
            // Remote exceptions are rethrown here, before read sees the reply.
            reply.readException();
            // A null read gives null, which the void setters use. Both parcels are recycled in
            // finally, so read must lift everything it needs before it returns.
            return read == null ? null : read.apply(reply);
        } catch (RemoteException e) {
            // Only RemoteException is wrapped. Runtime exceptions from write, readException or
            // read pass through unchanged.
            throw new RuntimeException(e);
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Writes an account as writeString(name), writeString(type). */
    private static void writeAccount(Parcel p, Account a) {
        // Null is rejected inside the write step, before transact. Nothing reaches the broker, and
        // call still recycles both parcels.
        if (a == null) {
            throw new IllegalArgumentException("account is null");
        }
        // The name comes before the type, and getAccounts reads them back in that same order.
        p.writeString(a.name);
        p.writeString(a.type);
    }

    /** Advertises this process's authenticators to the broker. */
    static void registerOwnAuthenticators(Context ctx) {
        // Returns quietly without a broker, when the authenticator scan throws, or when the app
        // declares no authenticators.
        if (service() == null) {
            return;
        }
        Map<?, AppAuthenticators.Entry> map;
        try {
            map = AppAuthenticators.of(ctx);
        } catch (Throwable ignored) {
            return;
        }
        if (map.isEmpty()) {
            return;
        }
        // Snapshotting the values ties the count written first to the entries that follow it.
        List<AppAuthenticators.Entry> entries = new ArrayList<>(map.values());
        try {
            // Each entry is written as type, service class name,
            // customTokens as 0/1, then the label, icon, small-icon and preferences ids. The
            // custom flag sits after the type and class name here, but last in the
            // getAuthenticatorTypes reply.
            call(AccountsService.TX_REGISTER_AUTHENTICATORS, p -> {
                p.writeInt(entries.size());
                for (AppAuthenticators.Entry e : entries) {
                    android.accounts.AuthenticatorDescription d = e.description;
                    p.writeString(d.type);
                    p.writeString(e.service.getClassName());
                    p.writeInt(d.customTokens ? 1 : 0);
                    p.writeInt(d.labelId);
                    p.writeInt(d.iconId);
                    p.writeInt(d.smallIconId);
                    p.writeInt(d.accountPreferencesId);
                }
            }, null);
            NativeLog.i("SystemAccounts", "registered " + entries.size()
                    + " authenticator(s) with the broker");
        } catch (Throwable t) {
            // Registration failure is only logged, and the process carries on.
            NativeLog.w("SystemAccounts",
                    "authenticator registration failed: " + t);
        }
    }

    // Reply: a count, then name and type of each account.
    public static Account[] getAccounts(String type) {
        return call(GET_ACCOUNTS, p -> p.writeString(type), p -> {
            // A negative count would throw NegativeArraySizeException out of call.
            int n = p.readInt();
            Account[] out = new Account[n];
            for (int i = 0; i < n; i++) {
                // Java evaluates arguments left to right, so the first string read is the name and
                // the second the type.
                out[i] = new Account(p.readString(), p.readString());
            }
            return out;
        });
    }

    // Reply: a count, then the fields of each authenticator description.
    public static AuthenticatorDescription[] getAuthenticatorTypes() {
        return call(GET_AUTHENTICATOR_TYPES, null, p -> {
            int n = p.readInt();
            AuthenticatorDescription[] out = new AuthenticatorDescription[n];
            for (int i = 0; i < n; i++) {
                String type = p.readString();
                String pkg = p.readString();
                int labelId = p.readInt();
                int iconId = p.readInt();
                int smallIconId = p.readInt();
                int prefId = p.readInt();
                // Here the custom-token flag comes last, after the four resource ids. Any nonzero
                // int reads as true.
                boolean custom = p.readInt() != 0;
                out[i] = new AuthenticatorDescription(
                        type, pkg, labelId, iconId, smallIconId, prefId, custom);
            }
            return out;
        });
    }

    public static boolean addAccountExplicitly(Account a, String pw, Bundle userData) {
        // The reply is a single int, and nonzero means success.
        return call(ADD_ACCOUNT_EXPLICITLY, p -> {
            writeAccount(p, a);
            p.writeString(pw);
            p.writeBundle(userData);
        }, p -> p.readInt() != 0);
    }

    public static boolean removeAccountExplicitly(Account a) {
        return call(REMOVE_ACCOUNT_EXPLICITLY, p -> writeAccount(p, a),
                p -> p.readInt() != 0);
    }

    public static String getPassword(Account account) {
        return call(GET_PASSWORD, p -> writeAccount(p, account), Parcel::readString);
    }

    public static void setPassword(Account account, String password) {
        call(SET_PASSWORD, p -> {
            writeAccount(p, account);
            p.writeString(password);
        }, null);
    }

    public static String getUserData(Account account, String key) {
        return call(GET_USER_DATA, p -> {
            writeAccount(p, account);
            p.writeString(key);
        }, Parcel::readString);
    }

    public static void setUserData(Account account, String key, String value) {
        call(SET_USER_DATA, p -> {
            writeAccount(p, account);
            p.writeString(key);
            p.writeString(value);
        }, null);
    }

    public static String peekAuthToken(Account account, String authTokenType) {
        return call(PEEK_AUTH_TOKEN, p -> {
            writeAccount(p, account);
            p.writeString(authTokenType);
        }, Parcel::readString);
    }

    public static void setAuthToken(Account account, String authTokenType, String authToken) {
        call(SET_AUTH_TOKEN, p -> {
            writeAccount(p, account);
            p.writeString(authTokenType);
            p.writeString(authToken);
        }, null);
    }

    public static void invalidateAuthToken(String accountType, String authToken) {
        // Unlike the other calls, this sends only the account type, not a full account.
        call(INVALIDATE_AUTH_TOKEN, p -> {
            p.writeString(accountType);
            p.writeString(authToken);
        }, null);
    }

    public static boolean setAccountVisibility(Account a, String packageName, int visibility) {
        return call(SET_ACCOUNT_VISIBILITY, p -> {
            writeAccount(p, a);
            p.writeString(packageName);
            p.writeInt(visibility);
        }, p -> p.readInt() != 0);
    }

    public static int getAccountVisibility(Account a, String packageName) {
        // The reply int is returned as is, with no mapping.
        return call(GET_ACCOUNT_VISIBILITY, p -> {
            writeAccount(p, a);
            p.writeString(packageName);
        }, Parcel::readInt);
    }

    private static final int GET_PREVIOUS_NAME = 15;
    private static final int RENAME_ACCOUNT = 16;
    private static final int SESSION = 17;

    /** The account's previous name, as the broker reports it. */
    public static String getPreviousName(Account a) {
        return call(GET_PREVIOUS_NAME, p -> writeAccount(p, a), Parcel::readString);
    }

    /** Renames {@code a} to {@code newName}; true when updated. */
    public static boolean rename(Account a, String newName) {
        return call(RENAME_ACCOUNT, p -> {
            writeAccount(p, a);
            p.writeString(newName);
        }, p -> p.readInt() != 0);
    }

    /** Outcome of a session request. */
    public interface Result {
        void onResult(Bundle bundle);
        void onError(int code, String message);
    }

    /** Response binders still awaiting an answer, kept referenced until it arrives. */
    private static final Set<Binder> HELD = ConcurrentHashMap.newKeySet();

    /**
     * A session request, answered through an {@code IAccountManagerResponse}
     * binder rather than a return value. Sends the binder, the request code and
     * the account type, then the arguments filled by {@code write}.
     */
    public static void session(int code, String accountType,
            java.util.function.Consumer<Parcel> write, Result result) {
        // The response binder lives in this process and is called back by the broker on a binder
        // thread. result's callbacks run there, not on the caller's thread.
        Binder response = new Binder("android.accounts.IAccountManagerResponse") {
            @Override
            protected boolean onTransact(int transactionCode, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                switch (transactionCode) {
                    case 1: // onResult(Bundle): success, or an intent to run
                        data.enforceInterface("android.accounts.IAccountManagerResponse");
                        Bundle bundle = data.readBundle();
                        // A bundle carrying an intent means a further answer
                        // follows, so the hold stays until then.
                        if (bundle == null || !bundle.containsKey("intent")) HELD.remove(this);
                        // The hold is dropped before the callback, so a throwing callback still
                        // releases it.
                        result.onResult(bundle);
                        return true;
                    case 2: // onError(int code, String message)
                        data.enforceInterface("android.accounts.IAccountManagerResponse");
                        int errorCode = data.readInt();
                        // An error always ends the request, so the hold goes before the callback
                        // runs.
                        HELD.remove(this);
                        result.onError(errorCode, data.readString());
                        return true;
                    default:
                        // Unknown codes go to the default Binder handling.
                        return super.onTransact(transactionCode, data, reply, flags);
                }
            }
        };
        // The binder is held before it is sent, so it stays reachable from the first moment the
        // broker can answer.
        HELD.add(response);
        try {
            call(SESSION, p -> {
                // Layout: the response binder, the request code, the account type, then the
                // caller's arguments.
                p.writeStrongBinder(response);
                p.writeInt(code);
                p.writeString(accountType);
                if (write != null) {
                    write.accept(p);
                }
            }, null);
        } catch (RuntimeException e) {
            // A RuntimeException while sending, including a missing broker or a null account, is
            // reported as error code 1 with the exception text rather than thrown.
            HELD.remove(response);
            result.onError(1, String.valueOf(e));
        }
    }
}
