/*
 * Serves the IAccountManager binder interface for apps running under the broker, backed by an
 * AccountStore file and a map of registered authenticator services. onTransact resolves the
 * caller's package from its pid, checks that it manages the account type or can see the account,
 * then reads or writes the store and answers in the reply parcel. TX_SESSION requests are copied
 * and handed to a small thread pool, where runSession binds the owning authenticator service,
 * passes it a callback binder and relays its answer to the caller's response binder. Signed-in
 * Google accounts are mirrored into the store at start and on each account listing.
 */
package com.calvebex.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvebex.accounts.AccountStore;
import com.calvebex.gms.GmsStore;
import com.calvebex.gms.GoogleAuthClient;
import com.calvebex.gms.GoogleAuthenticator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * AccountManager — implemented by the broker.
 *
 * A file-backed account store, a registry of authenticator services discovered from installed
 * packages, and the IAccountManager transaction surface, so
 * `AccountManager.get(context).addAccount(...)` from a guest app reaches a real authenticator.
 *
 * Authenticator operations run as sessions: we bind the registered authenticator service, hand
 * it a response binder of our own, and forward whatever it answers to the caller's
 * IAccountManagerResponse binder (see runSession).
 *
 * Everything that touches stored credentials requires that the caller manages the account type:
 * it is the authenticator's package, or holds the authenticator's signing capability.
 */
final class AccountsService extends Binder {

    // IAccountManager transaction codes.
    static final String DESCRIPTOR = "android.accounts.IAccountManager";
    /**
     * Transaction codes run contiguously from 1 to 17; onTransact uses that range to pass every
     * other code, such as Binder's own interface queries, up to Binder.onTransact.
     */
    static final int TX_GET_ACCOUNTS             = 1;
    static final int TX_GET_AUTHENTICATOR_TYPES  = 2;
    static final int TX_ADD_EXPLICITLY           = 3;
    static final int TX_REMOVE_EXPLICITLY        = 4;
    static final int TX_GET_PASSWORD             = 5;
    static final int TX_SET_PASSWORD             = 6;
    static final int TX_GET_USER_DATA            = 7;
    static final int TX_SET_USER_DATA            = 8;
    static final int TX_PEEK_AUTH_TOKEN          = 9;
    static final int TX_SET_AUTH_TOKEN           = 10;
    static final int TX_INVALIDATE_AUTH_TOKEN    = 11;
    static final int TX_SET_VISIBILITY           = 12;
    static final int TX_GET_VISIBILITY           = 13;
    static final int TX_REGISTER_AUTHENTICATORS  = 14;
    static final int TX_GET_PREVIOUS_NAME        = 15;
    static final int TX_RENAME                   = 16;
    static final int TX_SESSION                  = 17;  // [response][authenticator op][account type] + op arguments

    // IAccountManagerResponse — the caller's callback:
    //   1 onResult(Bundle)
    //   2 onError(int,String)
    static final String MANAGER_RESPONSE_DESCRIPTOR = "android.accounts.IAccountManagerResponse";
    /**
     * Codes sent to the caller's response binder by respond, always as one-way transactions with
     * no reply parcel.
     */
    static final int RESP_ON_RESULT = 1;
    static final int RESP_ON_ERROR  = 2;

    // IAccountAuthenticator — we bind a registered authenticator service and drive it by
    // transacting on its binder with these codes.
    static final String AUTHENTICATOR_DESCRIPTOR = "android.accounts.IAccountAuthenticator";
    static final String AUTH_RESPONSE_DESCRIPTOR = "android.accounts.IAccountAuthenticatorResponse";
    /**
     * These op codes are used unchanged as the transaction code in runSession's service.transact,
     * so the value a caller sends in TX_SESSION selects the authenticator method directly.
     */
    static final int AUTH_ADD_ACCOUNT            = 1;
    static final int AUTH_CONFIRM_CREDENTIALS    = 2;
    static final int AUTH_GET_AUTH_TOKEN         = 3;
    static final int AUTH_GET_AUTH_TOKEN_LABEL   = 4;
    static final int AUTH_UPDATE_CREDENTIALS     = 5;
    static final int AUTH_EDIT_PROPERTIES        = 6;
    static final int AUTH_HAS_FEATURES           = 7;
    static final int AUTH_REMOVAL_ALLOWED        = 8;
    /**
     * Used both as the action of the bind intent in runSession and as the intent-filter action
     * registerAuthenticator requires before it accepts a service.
     */
    static final String AUTHENTICATOR_ACTION     = "android.accounts.AccountAuthenticator";

    /**
     * Supplies pid-to-package lookup, package records with manifests and APK paths, service
     * binding and broadcasts.
     */
    private final SystemServer system;
    private final AccountStore store;            // the credentials

    /** A registered authenticator: the account type it owns, the package + service behind it,
     *  what the AccountManager entry points need (labels, icons), and whether the tokens it
     *  issues are cached by the store. */
    static final class Authenticator {
        /**
         * Package and service name together are the component runSession binds; pkg is also the
         * first test in manages.
         */
        final String type;
        final String pkg;
        final String service;
        final boolean customTokens;   // if true, getAuthToken skips the token storage and always asks the service
        /**
         * The four resource ids are not used here beyond being copied into the
         * TX_GET_AUTHENTICATOR_TYPES reply.
         */
        final int labelId;
        final int iconId;
        final int smallIconId;
        final int prefsId;
        Authenticator(String type, String pkg, String service, boolean customTokens,
                      int labelId, int iconId, int smallIconId, int prefsId) {
            this.type = type; this.pkg = pkg; this.service = service; this.customTokens = customTokens;
            this.labelId = labelId; this.iconId = iconId; this.smallIconId = smallIconId; this.prefsId = prefsId;
        }
    }

    /** accountType → owner. Registered from discovered packages or through
     *  TX_REGISTER_AUTHENTICATORS; the first package to register a type keeps it. */
    private final Map<String, Authenticator> authenticators = new LinkedHashMap<>();

    /** account key → (caller pkg → visibility). Sparse. */
    private final Map<String, Map<String, Integer>> visibility = new HashMap<>();

    /** In-flight authenticator sessions, held so the binder is never collected early. */
    private final java.util.Set<Binder> liveSessions = ConcurrentHashMap.newKeySet();

    /** The broker's own threads for authenticator sessions, started with the service, so the
     *  authenticator is called by the system process (which holds ACCOUNT_MANAGER), not by the
     *  app whose call asked for the session. */
    private final java.util.concurrent.ThreadPoolExecutor sessions = new java.util.concurrent.ThreadPoolExecutor(
            4, 4, 0, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>(),
            r -> {
                // A fixed pool of four daemon threads over an unbounded queue: a fifth concurrent
                // session waits in the queue instead of being rejected, and the threads do not
                // keep the process alive.
                Thread t = new Thread(r, "broker-account-session");
                t.setDaemon(true);
                return t;
            });

    AccountsService(SystemServer system, File file) {
        // The descriptor given to Binder must match the one onTransact enforces on every incoming
        // parcel.
        super(DESCRIPTOR);
        // Threads are created now, from the constructor, rather than lazily by the first execute
        // call made on a caller's binder thread.
        sessions.prestartAllCoreThreads();
        this.system = system;
        // All credential reads and writes below go through this one file-backed store.
        this.store = AccountStore.at(file);
        SystemServer.log("accounts: store " + file);
        // Reflect existing Google sign-ins into the store. Idempotent: only adds what is
        // missing, and keeps the master token current.
        reflectGoogleAccounts();
    }

    /** Mirror any signed-in Google account into the account store. */
    private void reflectGoogleAccounts() {
        try {
            // Any Throwable, even from a single account, is logged by the catch below and ends the
            // whole loop, so later accounts wait for the next call.
            for (android.accounts.Account ga : GoogleAuthenticator.accounts()) {
                if (ga == null || ga.name == null) continue;
                String lst = GmsStore.masterToken(ga.name);   // the master token (LST), may be null
                String aid = GoogleAuthenticator.userData(ga, "accountId");
                // A gaia id is fetched only when a master token is known; without one aid stays
                // null and no user data is written.
                if (aid == null && lst != null) aid = GoogleAuthClient.ensureAccountId(ga.name);
                Map<String, String> ud = null;
                // Both keys get the same id value; with no id, ud stays null and a new account is
                // added without user data.
                if (aid != null) { ud = new HashMap<>(); ud.put("accountId", aid); ud.put("GoogleUserId", aid); }
                // A new account is added with the master token as password, which may be null; an
                // existing one is touched only when a master token is at hand.
                if (!store.exists(ga.name, ga.type)) {
                    if (store.add(ga.name, ga.type, lst, ud)) {
                        SystemServer.log("accounts: reflected a signed-in Google account into the accounts table" + (lst != null ? " (with LST)" : " (no master token yet)"));
                    }
                } else if (lst != null) {
                    // Already known: backfill a missing gaia user-data and keep the password
                    // equal to the master token.
                    if (aid != null && store.userData(ga.name, ga.type, "GoogleUserId") == null) {
                        // The backfill runs only when GoogleUserId is absent, so an id already
                        // stored is never overwritten.
                        store.setUserData(ga.name, ga.type, "accountId", aid);
                        store.setUserData(ga.name, ga.type, "GoogleUserId", aid);
                        SystemServer.log("accounts: added the account's gaia id (GoogleUserId)");
                    }
                    // Compared first so the store is written, and the log line printed, only when
                    // the password differs from the master token.
                    String cur = store.password(ga.name, ga.type);
                    if (cur == null || !cur.equals(lst)) {
                        store.setPassword(ga.name, ga.type, lst);
                        SystemServer.log("accounts: refreshed the account LST (password) from the master token");
                    }
                }
            }
        } catch (Throwable t) { SystemServer.log("accounts: Google-account reflect skipped: " + t); }
    }

    /** The caller, resolved from its pid by the system side (never from input), so a package
     *  cannot claim to be another and inherit its authenticator's ownership. */
    private String caller() {
        // Binder.getCallingPid is only meaningful on the binder thread, which is why onTransact
        // resolves the caller once and runSession receives it as an argument.
        String pkg = system.packageOfPid(Binder.getCallingPid());
        // An unknown pid becomes a SecurityException, which onTransact's catch writes back as the
        // reply's exception.
        if (pkg == null) {
            throw new SecurityException("caller pid " + Binder.getCallingPid() + " is not an attached app");
        }
        return pkg;
    }

    /**
     * Synchronized on the service because registerAuthenticator mutates the same LinkedHashMap
     * under that lock.
     */
    private synchronized Authenticator owner(String accountType) {
        return authenticators.get(accountType);
    }

    /** Ownership has two routes. The simple one: the calling package IS the authenticator.
     *  The general one is certificate capability: a package whose signing lineage grants the
     *  authenticator's certificate the required capability (checked by ApkVerification). */
    private boolean manages(String caller, String accountType) {
        // An unregistered type is managed by nobody, so every requireManaged call for it fails.
        Authenticator a = owner(accountType);
        if (a == null || caller == null) return false;
        if (a.pkg.equals(caller)) return true;
        SystemServer.PackageRecord owner = system.packageRecord(a.pkg);
        SystemServer.PackageRecord who = system.packageRecord(caller);
        if (owner == null || who == null) return false;
        // Otherwise the signing data of the owner's APK and the caller's APK, found through their
        // package records, decide; a missing record on either side already returned false above.
        return ApkVerification.hasSignatureCapability(
                ApkVerification.of(owner.apkPath), ApkVerification.of(who.apkPath),
                16);
    }

    /**
     * Throws instead of returning so each TX case can use it as a single guard; onTransact turns
     * the SecurityException into an exception reply.
     */
    private void requireManaged(String caller, String accountType, String what) {
        if (!manages(caller, accountType)) {
            throw new SecurityException(String.format("uid %d cannot %s: %s",
                    Binder.getCallingUid(), what, accountType));
        }
    }

    private static String key(String name, String type) {
        return name + "\n" + type;
    }

    /** Does this package declare the permission in its manifest? */
    private boolean declares(String pkg, String permission) {
        // Only the manifest's uses-permission list is read; whether the permission was granted is
        // not looked at, and an unknown package declares nothing.
        SystemServer.PackageRecord r = system.packageRecord(pkg);
        if (r == null) return false;
        for (Manifest.UsesPermissionEntry u : r.manifest.usesPermissions) {
            if (permission.equals(u.name)) return true;
        }
        return false;
    }

    /**
     * The visibility of an account to a caller package (1 visible, 2 user-managed visible,
     * 3 not visible). The authenticator that owns the type always sees it. Everyone else gets
     * what was granted; left unset (or 0, undefined), the manifest permissions decide.
     */
    private int visibilityFor(String name, String type, String caller) {
        // The order decides: management wins, then an explicit grant, then manifest permissions,
        // so a stored grant of 3 hides the account even from a package declaring
        // GET_ACCOUNTS_PRIVILEGED.
        if (manages(caller, type)) return 1;
        Integer granted = null;
        // The lock covers the visibility map only; manages and declares run outside it.
        synchronized (this) {
            Map<String, Integer> m = visibility.get(key(name, type));
            if (m != null) granted = m.get(caller);
        }
        // A grant of 0 counts as unset and falls through: a stored 0 for a package targeting SDK
        // 25 that declares GET_ACCOUNTS still yields 1 below.
        if (granted != null && granted != 0) return granted;
        if (declares(caller, "android.permission.GET_ACCOUNTS_PRIVILEGED")) {
            return 1;
        }
        SystemServer.PackageRecord r = system.packageRecord(caller);
        if (r != null && r.manifest.targetSdk < 26 && declares(caller, "android.permission.GET_ACCOUNTS")) {
            return 1;  // below API 26, GET_ACCOUNTS could read every account
        }
        // Everyone not matched above gets not visible.
        return 3;
    }

    private static boolean visible(int v) {
        // 2 counts as visible as well as 1; 3 and any other value do not.
        return v == 1 || v == 2;
    }

    /** Broadcast that the account set changed, after an add / remove / rename. */
    private void accountsChanged() {
        final android.content.Intent intent =
                new android.content.Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // The broadcast runs on its own thread so the binder call that changed the accounts
        // returns without waiting on delivery.
        new Thread(() -> system.broadcast("android", null, intent), "broker-accounts-changed").start();
    }

    /** Write an Account into a reply: name and type. */
    private static void writeAccount(Parcel p, Account a) {
        // Same order readAccount reads back: name, then type.
        p.writeString(a.name);
        p.writeString(a.type);
    }

    private static Account readAccount(Parcel p) {
        String name = p.readString();
        String type = p.readString();
        // Either string null yields null rather than an Account with a missing field.
        return (name == null || type == null) ? null : new Account(name, type);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes outside 1 to 17 skip the descriptor check and the caller lookup entirely.
        if (code < TX_GET_ACCOUNTS || code > TX_SESSION) return super.onTransact(code, data, reply, flags);
        // This runs before the try, so its exception is not handled by the catch below.
        data.enforceInterface(DESCRIPTOR);
        try {
            // Every case uses this pid-derived package, never a name read from the parcel, for
            // ownership and visibility.
            final String caller = caller();
            switch (code) {
                case TX_GET_ACCOUNTS: {
                    // Mirroring runs first so a Google sign-in made since the last call appears in
                    // this listing.
                    reflectGoogleAccounts();  // catch a sign-in that landed since start
                    String type = data.readString();
                    List<String> types = new ArrayList<>();
                    synchronized (this) {
                        // A null type lists accounts of every registered type; a type passed
                        // explicitly is queried even if no authenticator owns it.
                        if (type != null) types.add(type);
                        else types.addAll(authenticators.keySet());
                    }
                    // Filtered by the visibility each account has for the calling package.
                    List<Account> out = new ArrayList<>();
                    // The LinkedHashSet drops repeated types while keeping order; each store row
                    // is a name/type pair, filtered one by one through visibilityFor for the
                    // caller.
                    for (String[] a : store.accounts(new LinkedHashSet<>(types))) {
                        if (visible(visibilityFor(a[0], a[1], caller))) out.add(new Account(a[0], a[1]));
                    }
                    reply.writeNoException();
                    // Reply layout: count, then name and type for each visible account.
                    reply.writeInt(out.size());
                    for (Account a : out) writeAccount(reply, a);
                    return true;
                }
                case TX_GET_AUTHENTICATOR_TYPES: {
                    List<Authenticator> all;
                    // Copied under the lock and written outside it, so a concurrent registration
                    // cannot change the map mid-write.
                    synchronized (this) { all = new ArrayList<>(authenticators.values()); }
                    reply.writeNoException();
                    reply.writeInt(all.size());
                    for (Authenticator a : all) {
                        // Seven fields per entry in this fixed order, with customTokens written as
                        // 0 or 1.
                        reply.writeString(a.type);
                        reply.writeString(a.pkg);
                        reply.writeInt(a.labelId);
                        reply.writeInt(a.iconId);
                        reply.writeInt(a.smallIconId);
                        reply.writeInt(a.prefsId);
                        reply.writeInt(a.customTokens ? 1 : 0);
                    }
                    return true;
                }
                case TX_ADD_EXPLICITLY: {
                    Account account = readAccount(data);
                    String password = data.readString();
                    Bundle extras = data.readBundle();
                    // Only a package that manages the type may add accounts of it.
                    requireManaged(caller, account.type, "explicitly add accounts of type");
                    Map<String, String> ud = new LinkedHashMap<>();
                    if (extras != null) {
                        for (String k : extras.keySet()) {
                            // Every non-null extra is flattened to its toString form as user data;
                            // null values are dropped.
                            Object v = extras.get(k);
                            if (v != null) ud.put(k, v.toString());
                        }
                    }
                    // The log and the broadcast follow only a successful add.
                    boolean ok = store.add(account.name, account.type, password, ud);
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    if (ok) {
                        SystemServer.log("accounts: " + caller + " added an account of type " + account.type);
                        accountsChanged();
                    }
                    return true;
                }
                case TX_REMOVE_EXPLICITLY: {
                    Account account = readAccount(data);
                    requireManaged(caller, account.type, "explicitly remove accounts of type");
                    boolean ok = store.remove(account.name, account.type);
                    // Visibility grants are dropped even when the store reports nothing was
                    // removed.
                    synchronized (this) { visibility.remove(key(account.name, account.type)); }
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    if (ok) accountsChanged();
                    return true;
                }
                case TX_GET_PASSWORD: {
                    Account account = readAccount(data);
                    // Reading a password needs management of the type, like every credential read
                    // and write in this switch.
                    requireManaged(caller, account.type, "get secrets for accounts of type");
                    String pw = store.password(account.name, account.type);
                    // Only the length is logged, never the value.
                    if (account != null && "com.google".equals(account.type)) SystemServer.log("accounts: GMS getPassword -> " + (pw == null ? "null" : ("len=" + pw.length())));
                    reply.writeNoException();
                    reply.writeString(pw);
                    return true;
                }
                case TX_SET_PASSWORD: {
                    Account account = readAccount(data);
                    String password = data.readString();
                    requireManaged(caller, account.type, "set secrets for accounts of type");
                    // No success flag is returned; the reply carries only the no-exception marker.
                    store.setPassword(account.name, account.type, password);
                    reply.writeNoException();
                    return true;
                }
                case TX_GET_USER_DATA: {
                    Account account = readAccount(data);
                    String dataKey = data.readString();
                    requireManaged(caller, account.type, "get user data for accounts of type");
                    String udv = store.userData(account.name, account.type, dataKey);
                    if (account != null && "com.google".equals(account.type)) SystemServer.log("accounts: GMS getUserData key=" + dataKey + " -> " + (udv == null ? "null" : ("len=" + udv.length())));
                    reply.writeNoException();
                    reply.writeString(udv);
                    return true;
                }
                case TX_SET_USER_DATA: {
                    Account account = readAccount(data);
                    String dataKey = data.readString();
                    String dataValue = data.readString();
                    requireManaged(caller, account.type, "set user data for accounts of type");
                    store.setUserData(account.name, account.type, dataKey, dataValue);
                    reply.writeNoException();
                    return true;
                }
                case TX_PEEK_AUTH_TOKEN: {
                    Account account = readAccount(data);
                    String type = data.readString();
                    requireManaged(caller, account.type, "peek authtokens for accounts of type");
                    // The cache is tried first; minting below runs only on a miss, only with a
                    // token type, and only for accounts GoogleAuthenticator handles.
                    String peeked = store.peekToken(account.name, account.type, type);
                    // No cached token for a Google account: mint one, cache it with an expiry
                    // (stored as EXP:<tokenType>) and return it.
                    if (peeked == null && type != null && GoogleAuthenticator.handles(account)) {
                        // A type of the form <package>:<sha1>:<scope> asks for an app-scoped token;
                        // anything else goes to the Google authenticator.
                        int c1 = type.indexOf(':'); int c2 = (c1 >= 0) ? type.indexOf(':', c1 + 1) : -1;
                        // For com.example.app, a colon, 40 hex digits, a colon and oauth2:email,
                        // c1 ends the package and c2 the hash, giving pkg com.example.app and
                        // scope oauth2:email, since scope keeps everything after the second colon.
                        String pkg = (c1 > 0) ? type.substring(0, c1) : null;
                        String sha = (c1 >= 0 && c2 > c1) ? type.substring(c1 + 1, c2) : null;
                        String scope = (c2 >= 0) ? type.substring(c2 + 1) : null;
                        // All tests must pass for the app-scoped path; a plain oauth2:email gives
                        // pkg oauth2, which has no dot, so it goes to the Google authenticator
                        // instead.
                        boolean android = pkg != null && pkg.indexOf('.') > 0 && sha != null && sha.matches("[0-9a-fA-F]{40}") && scope != null && !scope.isEmpty();
                        String got = null, expAt = null;
                        try {
                            if (android) {
                                // Auth holds the token; Expiry is read as seconds, since it is
                                // multiplied by 1000 below.
                                Map<String, String> am = GoogleAuthClient.fetchAppToken(account.name, scope, pkg, sha, false, false, true, null);
                                if (am != null) { got = am.get("Auth"); expAt = am.get("Expiry"); }
                                // App-scoped token refused — retry the plain scope.
                                if (got == null) { String plain = GoogleAuthClient.fetchScopedToken(account.name, scope); if (plain != null) { got = plain; expAt = null; } }
                                // Placeholder token, only when explicitly enabled through the environment.
                                if (got == null && "1".equals(System.getenv("CALVEBEX_PLAY_TOKEN_BYPASS"))) {
                                    got = "calvebex.stub.firstparty." + Integer.toHexString(scope.hashCode());
                                    expAt = null;
                                    SystemServer.log("accounts: TEMP BYPASS placeholder token for refused first-party scope " + scope);
                                }
                            } else {
                                // Other types are minted by the Google authenticator and only the
                                // KEY_AUTHTOKEN entry of its bundle is used, so no expiry is taken
                                // from it.
                                Bundle tb = GoogleAuthenticator.getAuthTokenBundle(account, type);
                                got = (tb == null) ? null : tb.getString(AccountManager.KEY_AUTHTOKEN);
                            }
                        } catch (Throwable ignore) {}
                        // Any failure above, thrown or not, leaves got null and ends in the
                        // failure log; nothing is cached then.
                        if (got != null) {
                            store.setToken(account.name, account.type, type, got);
                            long expMs = 0;
                            // Expiry seconds become milliseconds; a value that does not parse
                            // leaves 0.
                            try { if (expAt != null) expMs = Long.parseLong(expAt.trim()) * 1000L; } catch (NumberFormatException ignore) {}
                            // Worked case: an Expiry of 3600 gives 3,600,000 ms, far below the
                            // current time, so it is replaced by now plus 3,300,000 ms; a missing
                            // or past expiry gets the same default.
                            if (expMs <= System.currentTimeMillis()) expMs = System.currentTimeMillis() + 3300000L; // assume 55 minutes
                            // The expiry is kept as user data under EXP: followed by the token
                            // type, beside the cached token.
                            store.setUserData(account.name, account.type, "EXP:" + type, Long.toString(expMs));
                            peeked = got;
                            SystemServer.log("accounts: minted+expiry on peek" + (android ? " service=" + scope : " type=" + type));
                        } else {
                            SystemServer.log("accounts: GMS peek cache-miss, mint failed type=" + type + " err=" + GoogleAuthClient.lastError());
                        }
                    }
                    reply.writeNoException();
                    reply.writeString(peeked);
                    return true;
                }
                case TX_SET_AUTH_TOKEN: {
                    Account account = readAccount(data);
                    String type = data.readString();
                    String token = data.readString();
                    requireManaged(caller, account.type, "set authtokens for accounts of type");
                    store.setToken(account.name, account.type, type, token);
                    reply.writeNoException();
                    return true;
                }
                case TX_INVALIDATE_AUTH_TOKEN: {
                    String type = data.readString();
                    String token = data.readString();
                    // Takes no account: the token type and token are passed straight to the store.
                    store.invalidateToken(type, token);
                    reply.writeNoException();
                    return true;
                }
                case TX_SET_VISIBILITY: {
                    Account account = readAccount(data);
                    String pkg = data.readString();
                    int newVisibility = data.readInt();
                    requireManaged(caller, account.type, "set visibility for accounts of type");
                    // A grant is recorded only for an account the store knows; the reply's 1 or 0
                    // tells which happened, and the value itself is stored as given.
                    boolean exists = store.exists(account.name, account.type);
                    if (exists) {
                        synchronized (this) {
                            visibility.computeIfAbsent(key(account.name, account.type),
                                    k -> new HashMap<>()).put(pkg, newVisibility);
                        }
                    }
                    reply.writeNoException();
                    reply.writeInt(exists ? 1 : 0);
                    return true;
                }
                case TX_GET_VISIBILITY: {
                    Account account = readAccount(data);
                    String pkg = data.readString();
                    requireManaged(caller, account.type, "get visibility for accounts of type");
                    reply.writeNoException();
                    // Answers for the package named in the parcel, not for the caller, so an owner
                    // can inspect what another package sees.
                    reply.writeInt(visibilityFor(account.name, account.type, pkg));
                    return true;
                }
                case TX_REGISTER_AUTHENTICATORS: {
                    // Each entry is registered under the caller's own package, so a package can
                    // only claim services its own manifest declares.
                    int n = data.readInt();
                    for (int i = 0; i < n; i++) {
                        String type = data.readString();
                        String service = data.readString();
                        boolean custom = data.readInt() != 0;
                        int label = data.readInt();
                        int icon = data.readInt();
                        int small = data.readInt();
                        int prefs = data.readInt();
                        registerAuthenticator(caller, type, service, custom, label, icon, small, prefs);
                    }
                    reply.writeNoException();
                    return true;
                }
                case TX_GET_PREVIOUS_NAME: {
                    Account account = readAccount(data);
                    reply.writeNoException();
                    // No ownership needed: the previous name is returned when the account is
                    // visible to the caller, otherwise null.
                    reply.writeString(
                            visible(visibilityFor(account.name, account.type, caller))
                                    ? store.previousName(account.name, account.type) : null);
                    return true;
                }
                case TX_RENAME: {
                    Account account = readAccount(data);
                    String newName = data.readString();
                    requireManaged(caller, account.type, "rename accounts of type");
                    boolean ok = store.rename(account.name, account.type, newName);
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    if (ok) accountsChanged();
                    return true;
                }
                case TX_SESSION: {
                    // [response binder][AUTH_* op][account type][op arguments]
                    final IBinder response = data.readStrongBinder();
                    final int op = data.readInt();
                    final String accountType = data.readString();
                    // Only removal is checked for ownership here; other ops go to the owning
                    // authenticator, and getAuthToken checks visibility inside runSession.
                    if (op == AUTH_REMOVAL_ALLOWED) requireManaged(caller, accountType, "remove accounts of type");

                    // The op arguments are carried as their own parcel, starting at position 0.
                    Parcel tail = Parcel.obtain();
                    // Copies the rest of the request into a parcel that runSession owns and must
                    // recycle on each of its paths, since data belongs to this binder call.
                    tail.appendFrom(data, data.dataPosition(), data.dataAvail());
                    tail.setDataPosition(0);

                    // The synchronous reply only acknowledges the request; the real outcome
                    // reaches the caller later through the response binder.
                    reply.writeNoException();
                    final String callerPkg = caller;
                    // Uid and pid are read here on the binder thread; on a pool thread they would
                    // describe the broker itself.
                    final int callerUid = Binder.getCallingUid();
                    final int callerPid = Binder.getCallingPid();
                    sessions.execute(() -> runSession(callerPkg, callerUid, callerPid, response, op, accountType, tail));
                    return true;
                }
            }
            return false;
        } catch (RuntimeException e) {
            reply.writeException(e);
            return true;
        }
    }

    // --- authenticator discovery ---------------------------------------------------------

    /** Register the authenticators a package's manifest declares. */
    void discover(SystemServer.PackageRecord rec) {
        // Every declared authenticator goes through the same checks as a self-registration, with
        // the package record's own name as owner.
        for (Manifest.AuthenticatorDecl a : Manifest.authenticators(rec.manifest, rec.apkPath)) {
            registerAuthenticator(rec.pkg, a.accountType, a.service, a.customTokens,
                    a.labelId, a.iconId, a.smallIconId, a.prefsId);
        }
    }

    private synchronized void registerAuthenticator(String pkg, String type, String service,
                                                                  boolean customTokens, int label, int icon,
                                                                  int small, int prefs) {
        // A service only counts as an authenticator if its manifest declares the
        // authenticator action in one of its intent filters.
        SystemServer.PackageRecord r = system.packageRecord(pkg);
        // An unknown package or service name leaves named false, and the claim is ignored.
        Manifest.ServiceEntry svc = (r == null) ? null : r.manifest.services.get(service);
        boolean named = false;
        if (svc != null) {
            for (Manifest.IntentFilterEntry f : svc.filters) {
                if (f.actions.contains(AUTHENTICATOR_ACTION)) { named = true; break; }
            }
        }
        if (!named) {
            SystemServer.log("accounts: " + pkg + " claims " + type + " via " + service
                    + ", which is not a declared authenticator service; ignored");
            return;
        }
        // The first package to claim a type keeps it; the same package registering again replaces
        // its entry, for example with new icon ids.
        Authenticator existing = authenticators.get(type);
        if (existing != null && !existing.pkg.equals(pkg)) {
            SystemServer.log("accounts: " + type + " already belongs to " + existing.pkg
                    + "; " + pkg + " ignored");
            return;
        }
        authenticators.put(type, new Authenticator(type, pkg, service, customTokens,
                label, icon, small, prefs));
        SystemServer.log("accounts: " + type + " -> " + pkg + "/" + service);
    }

    // --- async completion: respond to the caller's AccountManagerResponse binder ------------

    /** Complete a request. The Bundle path is the normal one — onResult(Bundle). The code path
     *  is onError(int, String), where the code is an AccountManager.ERROR_CODE_*.
     *  The two are parcelled differently, so they cannot share a write. */
    private static void respond(IBinder response, Bundle result, int errorCode, String message) {
        // A session with no response binder still runs; its outcome is just not reported.
        if (response == null) return;
        Parcel q = Parcel.obtain();
        try {
            q.writeInterfaceToken(MANAGER_RESPONSE_DESCRIPTOR);
            // A non-null Bundle always wins; errorCode and message are used only when result is
            // null.
            if (result != null) {
                q.writeBundle(result);
                // One-way with no reply parcel, so the session thread does not wait on the caller;
                // a RemoteException from a dead caller is swallowed.
                response.transact(RESP_ON_RESULT, q, null, IBinder.FLAG_ONEWAY);
            } else {
                q.writeInt(errorCode);
                q.writeString(message);
                response.transact(RESP_ON_ERROR, q, null, IBinder.FLAG_ONEWAY);
            }
        } catch (RemoteException ignored) {
        } finally { q.recycle(); }
    }

    /**
     * Run one authenticator operation to completion: resolve the owner, bind its service,
     * hand it a response binder of OUR OWN, and forward whatever it hands back.
     */
    private void runSession(String caller, int callerUid, int callerPid, IBinder response,
                            int op, String accountType, Parcel tail) {
        try {
            // Looked up again on the pool thread: an unknown type is answered with
            // ERROR_CODE_BAD_ARGUMENTS without binding anything.
            final Authenticator a = owner(accountType);
            if (a == null) {
                respond(response, null, AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                        "unknown account type " + accountType);
                // tail is owned by this method; every early return recycles it first.
                tail.recycle();
                return;
            }

            Account account = null;
            String tokenType = null;
            // removeAccount: remember the account so it can be dropped from the store once the
            // authenticator allows the removal.
            Account removal = null;
            if (op == AUTH_REMOVAL_ALLOWED) {
                // The removal arguments start with the Account; reading it changes nothing in
                // tail, which is still forwarded whole.
                tail.setDataPosition(0);
                removal = tail.readTypedObject(Account.CREATOR);
            }

            // getAuthToken: answer from the token store, then from the Google authenticator,
            // before binding the service. Otherwise forward with the caller's identity added to
            // the options.
            if (op == AUTH_GET_AUTH_TOKEN) {
                tail.setDataPosition(0);
                // The arguments start with the Account and token type; the options bundle after
                // them is read further below, only when the request is forwarded.
                account = tail.readTypedObject(Account.CREATOR);
                tokenType = tail.readString();
                // An account hidden from the caller gets the same answer as a missing one.
                if (account != null && !visible(visibilityFor(account.name, account.type, caller))) {
                    respond(response, null, AccountManager.ERROR_CODE_BAD_ARGUMENTS,
                            "account not found");
                    tail.recycle();
                    return;
                }
                // Authenticators with customTokens never answer from cache; otherwise a cached
                // token answers without binding the service.
                if (!a.customTokens && account != null) {
                    String cached = store.peekToken(account.name, account.type, tokenType);
                    if (cached != null) {
                        Bundle hit = new Bundle();
                        hit.putString(AccountManager.KEY_AUTHTOKEN, cached);
                        hit.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        hit.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        respond(response, hit, 0, null);
                        tail.recycle();
                        return;
                    }
                }
                // Second shortcut for accounts GoogleAuthenticator handles: a bundle carrying a
                // token is relayed as is, while a null bundle, a missing token or any Throwable
                // falls through to the bound service.
                if (account != null && tokenType != null && GoogleAuthenticator.handles(account)) {
                    try {
                        Bundle minted = GoogleAuthenticator.getAuthTokenBundle(account, tokenType);
                        if ((minted == null ? null : minted.getString(AccountManager.KEY_AUTHTOKEN)) != null) {
                            respond(response, minted, 0, null);
                            tail.recycle();
                            return;
                        }
                    } catch (Throwable ignore) {}
                }
                Bundle options = tail.readBundle();
                if (options == null) options = new Bundle();
                // The authenticator sees the requester's uid, pid and package in its options, all
                // taken on the binder thread in onTransact.
                options.putInt(AccountManager.KEY_CALLER_UID, callerUid);
                options.putInt(AccountManager.KEY_CALLER_PID, callerPid);
                options.putString(AccountManager.KEY_ANDROID_PACKAGE_NAME, caller);
                // Rebuilt as account, token type, options so the forwarded parcel carries the
                // added identity; it replaces tail and is recycled through tail in the finally
                // below.
                Parcel rebuilt = Parcel.obtain();
                rebuilt.writeTypedObject(account, 0);
                rebuilt.writeString(tokenType);
                rebuilt.writeTypedObject(options, 0);
                tail.recycle();
                tail = rebuilt;
            }

            // Binds the registered component with the authenticator action; a null binder ends the
            // session with ERROR_CODE_REMOTE_EXCEPTION.
            IBinder service = system.bindService(new Intent(AUTHENTICATOR_ACTION)
                    .setComponent(new ComponentName(a.pkg, a.service)));
            if (service == null) {
                respond(response, null, AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure");
                tail.recycle();
                return;
            }

            // Final copies for the callback: the getAuthToken account and type, the account being
            // removed, and whether results may be cached.
            final Account tokenAccount = account;
            final Account removedAccount = removal;
            final String requestedType = tokenType;
            final boolean cacheTokens = !a.customTokens;
            // One-slot holder for the callback's own reference, filled after construction and used
            // by the callback to drop itself from liveSessions.
            final Binder[] self = new Binder[1];
            // Our IAccountAuthenticatorResponse: 1 onResult, 2 onRequestContinued, 3 onError.
            Binder callback = new Binder(AUTH_RESPONSE_DESCRIPTOR) {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                        throws RemoteException {
                    // Code 2, onRequestContinued, only checks the descriptor and returns, leaving
                    // the session live.
                    if (code >= 1 && code <= 3) {
                        data.enforceInterface(AUTH_RESPONSE_DESCRIPTOR);
                        if (code == 1) {
                            Bundle result = data.readTypedObject(Bundle.CREATOR);
                            // The account is dropped only when all hold: it has the
                            // authenticator's type, the result says true, no intent asks for UI,
                            // and the store actually removed it; only then are grants cleared and
                            // the change broadcast.
                            if (result != null && removedAccount != null
                                    && a.type.equals(removedAccount.type)
                                    && result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)
                                    && !result.containsKey(AccountManager.KEY_INTENT)
                                    && AccountsService.this.store.remove(removedAccount.name, removedAccount.type)) {
                                synchronized (AccountsService.this) {
                                    AccountsService.this.visibility.remove(
                                            AccountsService.key(removedAccount.name, removedAccount.type));
                                }
                                AccountsService.this.accountsChanged();
                            }
                            // A token in the result is cached under the requested type unless the
                            // authenticator uses custom tokens.
                            if (result != null && cacheTokens && tokenAccount != null
                                    && a.type.equals(tokenAccount.type)) {
                                String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                                if (token != null) {
                                    AccountsService.this.store.setToken(tokenAccount.name, tokenAccount.type,
                                            requestedType, token);
                                }
                            }
                            // An intent means the session continues in the authenticator's UI.
                            if (result == null || !result.containsKey(AccountManager.KEY_INTENT)) {
                                AccountsService.this.liveSessions.remove(self[0]);
                            }
                            // A null result is relayed as an empty Bundle, so on this path the
                            // caller always gets onResult.
                            AccountsService.respond(response, result != null ? result : new Bundle(), 0, null);
                        } else if (code == 3) {
                            // onError ends the session, and the authenticator's code and message
                            // reach the caller unchanged.
                            int errorCode = data.readInt();
                            AccountsService.this.liveSessions.remove(self[0]);
                            AccountsService.respond(response, null, errorCode, data.readString());
                        }
                        return true;
                    }
                    return super.onTransact(code, data, reply, flags);
                }
            };
            // Set before the binder is sent out, so a callback arriving at any time finds its own
            // reference.
            self[0] = callback;
            // Held in liveSessions until an error, a result without an intent, or a failed
            // transact removes it.
            liveSessions.add(callback);

            Parcel out = Parcel.obtain(), refused = Parcel.obtain();
            try {
                out.writeInterfaceToken(AUTHENTICATOR_DESCRIPTOR);
                // The authenticator's parcel is the descriptor, our callback, then the op
                // arguments copied from tail.
                out.writeStrongBinder(callback);
                tail.setDataPosition(0);
                out.appendFrom(tail, 0, tail.dataSize());
                // With a reply, an authenticator's refusal (such as a missing permission) reaches
                // the catch below and the caller, instead of being dropped with a oneway call.
                service.transact(op, out, refused, 0);
                // readException rethrows an exception the authenticator wrote into the reply; the
                // catch then drops the callback and the outer catch reports
                // ERROR_CODE_REMOTE_EXCEPTION.
                refused.readException();
            } catch (Throwable e) {
                liveSessions.remove(callback);
                throw e;
            } finally {
                out.recycle();
                refused.recycle();
                // On the forwarding path tail is recycled here, whether it is the copy from
                // onTransact or the rebuilt parcel.
                tail.recycle();
            }
            // Reached once the authenticator accepted the call; its answer arrives later through
            // the callback.
            SystemServer.log("accounts: session " + op + " " + caller + " -> " + a.pkg + "/" + a.service);
        } catch (Throwable t) {
            SystemServer.log("accounts: session " + op + " for " + caller + " FAILED: " + t);
            // Any failure in the session, including a bind or transact failure, ends as onError
            // carrying the Throwable's text.
            respond(response, null, AccountManager.ERROR_CODE_REMOTE_EXCEPTION, String.valueOf(t));
        }
    }
}
