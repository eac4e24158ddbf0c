/*
 * Runs the broker's account sharing under Robolectric. Each test boots TestBroker, then calls
 * SystemAccounts directly as the app PKG, and sends raw binder transactions to AccountsService as
 * the peer package PEER. session turns the asynchronous authenticator call into a blocking call
 * that returns a Bundle. The first test follows one account through storage, tokens, rename and
 * authenticator sessions; the second checks what another package can see and read.
 */
package com.calvebex.loader;

import static com.calvebex.loader.TestBroker.PEER;
import static com.calvebex.loader.TestBroker.PKG;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Accounts shared through the broker: SystemAccounts -> AccountsService, and its authenticator sessions. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BrokerAccountsTest {
    /**
     * The authenticator type is PKG plus the suffix ".account"; both tests use it for every
     * account.
     */
    private static final String TYPE = PKG + ".account";

    @Before
    public void boot() throws Exception {
        // Runs before each test, so both tests start from a booted broker.
        TestBroker.boot();
    }

    /**
     * Blocks for at most 30 seconds. onError puts a "code message" string in the queue, so a
     * failure or a timeout (null) fails the instanceof check with that text as the message.
     */
    private static Bundle session(int op, Consumer<Parcel> args) throws Exception {
        LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<>();
        SystemAccounts.session(op, TYPE, args, new SystemAccounts.Result() {
            @Override public void onResult(Bundle b) { out.add(b); }
            @Override public void onError(int code, String message) { out.add(code + " " + message); }
        });
        Object r = out.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(r), r instanceof Bundle);
        return (Bundle) r;
    }

    @Test
    public void keepsAccountsAndRunsTheAuthenticator() throws Exception {
        assertTrue(SystemAccounts.active());
        Account ann = new Account("ann", TYPE);
        assertTrue(SystemAccounts.addAccountExplicitly(ann, "pw", null));
        assertArrayEquals(new Account[] {ann}, SystemAccounts.getAccounts(TYPE));
        assertEquals("pw", SystemAccounts.getPassword(ann));
        SystemAccounts.setUserData(ann, "k", "v");
        assertEquals("v", SystemAccounts.getUserData(ann, "k"));
        SystemAccounts.setAuthToken(ann, "short", "tok");
        assertEquals("tok", SystemAccounts.peekAuthToken(ann, "short"));
        // Invalidation goes by type and token value, not by account, and it removes the cached
        // token.
        SystemAccounts.invalidateAuthToken(TYPE, "tok");
        assertNull(SystemAccounts.peekAuthToken(ann, "short"));
        assertTrue(SystemAccounts.rename(ann, "bob"));
        Account bob = new Account("bob", TYPE);
        assertEquals("ann", SystemAccounts.getPreviousName(bob));
        // The app package is listed as the authenticator for TYPE.
        assertEquals(PKG, java.util.Arrays.stream(SystemAccounts.getAuthenticatorTypes())
                .filter(d -> d.type.equals(TYPE)).findFirst().orElseThrow().packageName);

        // getAuthToken against the app's stock AbstractAccountAuthenticator, with the caller added.
        Bundle token = session(AccountsService.AUTH_GET_AUTH_TOKEN, p -> {
            // Parcels are read by position, so these three values (account, token type, options
            // bundle) must keep this order and these types.
            p.writeTypedObject(bob, 0);
            p.writeString("full");
            p.writeBundle(new Bundle());
        });
        // The app's authenticator builds the token from the token type, the account name and the
        // caller package that was added.
        assertEquals("full:bob:" + PKG, token.getString(AccountManager.KEY_AUTHTOKEN));
        // The token the authenticator handed out is cached.
        assertEquals("full:bob:" + PKG, SystemAccounts.peekAuthToken(bob, "full"));
        // The stock authenticator allows the removal, and the account goes.
        Bundle removal = session(AccountsService.AUTH_REMOVAL_ALLOWED, p -> p.writeTypedObject(bob, 0));
        // Removal is allowed, so the account list for TYPE is empty afterwards.
        assertTrue(removal.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(0, SystemAccounts.getAccounts(TYPE).length);
    }

    @Test
    public void anotherPackageSeesOnlyVisibleAccountsAndManagesNone() throws Exception {
        Account cy = new Account("cy", TYPE);
        assertTrue(SystemAccounts.addAccountExplicitly(cy, "secret", null));
        // Reuses a peer host that is already running, or starts one.
        ServiceHost peer = ServiceHost.of(PEER) != null ? ServiceHost.of(PEER) : startPeer();
        IBinder accounts = peer.call(SystemServer.TX_GET_ACCOUNT_SERVICE, d -> {}).readStrongBinder();
        // Runs as the peer: the account is not yet visible to it, so it sees none.
        assertEquals(0, (int) peer.as(() -> accounts(accounts)));
        assertTrue(SystemAccounts.setAccountVisibility(cy, PEER, AccountManager.VISIBILITY_VISIBLE));
        assertEquals(AccountManager.VISIBILITY_VISIBLE, SystemAccounts.getAccountVisibility(cy, PEER));
        // After visibility is set to visible for PEER, the same call sees one account.
        assertEquals(1, (int) peer.as(() -> accounts(accounts)));
        // Even a visible account's password is refused to the peer. readException rethrows the
        // remote error, and peer.as wraps it, so the SecurityException is the cause.
        Exception refused = assertThrows(Exception.class, () -> peer.as(() -> {
            Parcel data = Parcel.obtain(), reply = Parcel.obtain();
            data.writeInterfaceToken(AccountsService.DESCRIPTOR);
            data.writeString("cy");
            data.writeString(TYPE);
            accounts.transact(AccountsService.TX_GET_PASSWORD, data, reply, 0);
            reply.readException();
            return reply.readString();
        }));
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof SecurityException);
        // Removes cy so the store is left as the test found it.
        assertTrue(SystemAccounts.removeAccountExplicitly(cy));
    }

    private static ServiceHost startPeer() throws Exception {
        // Asking for the peer's provider brings up its host; the assertion fails if the provider
        // cannot be reached.
        assertNotNull(SystemClient.remoteProvider(PEER + ".notes"));
        return ServiceHost.of(PEER);
    }

    /**
     * Sends the interface token and TYPE, rethrows any remote error through readException, and
     * returns the account count as written in the reply.
     */
    private static int accounts(IBinder service) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(AccountsService.DESCRIPTOR);
        data.writeString(TYPE);
        service.transact(AccountsService.TX_GET_ACCOUNTS, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }
}
