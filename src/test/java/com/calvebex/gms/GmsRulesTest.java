/*
 * Unit tests, run under Robolectric at SDK 35, for the Google-services rules that need no running
 * app: the account store, token fetching and caching, grant probing with its backoff, account
 * eligibility, a protobuf bound check and authenticator XML parsing. Each test gets an empty data
 * directory through winapk.data and a new FakeGoogle whose base URL is set as
 * calvebex.gms.endpoint. tearDown closes the server and clears every property the tests set, so no
 * stored state carries into the next test.
 */
package com.calvebex.gms;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.util.Xml;

import com.calvebex.accounts.AppAuthenticators;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GmsRulesTest {
    static final String ADA = "ada@example.com", BOB = "bob@other.org", PKG = "com.example.app";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    FakeGoogle google;

    @Before public void setUp() throws Exception {
        // The store follows this property at each call, as storePersistsAndNullDeletes shows by
        // repointing it mid-test.
        System.setProperty("winapk.data", tmp.getRoot().getPath());
        google = new FakeGoogle();
        System.setProperty("calvebex.gms.endpoint", google.base());
        // Grant backoff is static state that outlives a test, so it is reset before each one.
        GoogleSignInBroker.clearGrantBackoff();
    }

    @After public void tearDown() {
        google.close();
        for (String p : new String[] {"winapk.data", "calvebex.gms.endpoint", "calvebex.gms.signin.code", "calvebex.gms.signin.photo"})
            System.clearProperty(p);
    }

    /**
     * A Google ID request for PKG, with the server client id and the filter-by-authorized flag set
     * as given.
     */
    static GoogleSignInBroker.Request idRequest(String clientId, boolean filter) {
        GoogleSignInBroker.Request r = IdentitySignInService.idRequest(GoogleSignInBroker.Kind.GOOGLE_ID, PKG);
        r.serverClientId = clientId;
        r.filterByAuthorized = filter;
        return r;
    }

    @Test
    @Config(instrumentedPackages = "com.calvebex.gms.NativeSignIn", shadows = NativeSignInWindowShadow.class)
    public void nativeSignInTurnsTheWindowsCodeIntoAnAccountWithPhoto() {
        // With NativeSignInWindowShadow standing in for the sign-in window, this code is what the
        // window yields.
        System.setProperty("calvebex.gms.signin.code", "abc");
        System.setProperty("calvebex.gms.signin.photo", "http://127.0.0.1/p.png");
        // The window's code "abc" comes back as the master token "master-abc". FakeGoogle's
        // profile supplies the account id 4242 and the first name Ada.
        assertEquals("master-abc", NativeSignIn.signInInteractive());
        assertEquals(List.of(ADA), GmsStore.accountNames());
        assertEquals("4242", GoogleAuthenticator.userData(GoogleAuthenticator.accounts()[0], "accountId"));
        assertEquals("4242", GoogleAuthClient.ensureAccountId(ADA));
        assertEquals("Ada", GmsStore.accountData(ADA, "firstName"));
        assertEquals("http://127.0.0.1/p.png", GmsStore.accountData(ADA, "photoUrl"));
        // The stored photo URL is kept; saveIfMissing writes only when none is stored.
        AccountPhoto.saveIfMissing(ADA, "http://elsewhere/q.png");
        assertEquals("http://127.0.0.1/p.png", GmsStore.accountData(ADA, "photoUrl"));
    }

    @Test public void storePersistsAndNullDeletes() {
        GmsStore.putAccount(ADA, "master-x");
        GmsStore.putAccountData(ADA, "k", "v");
        // BOB was never added with putAccount, so this write has no effect.
        GmsStore.putAccountData(BOB, "k", "v");   // unknown account: ignored
        // Under another data directory no accounts exist; switching back shows the data persisted
        // on disk under the first one.
        System.setProperty("winapk.data", tmp.getRoot().getPath() + "/elsewhere");
        assertTrue(GmsStore.accountNames().isEmpty());
        System.setProperty("winapk.data", tmp.getRoot().getPath());
        assertEquals("v", GmsStore.accountData(ADA, "k"));
        assertEquals(List.of(ADA), GmsStore.accountNames());
        // A null value deletes just that key; the account and its master token remain.
        GmsStore.putAccountData(ADA, "k", null);
        assertNull(GmsStore.accountData(ADA, "k"));
        assertEquals("master-x", GmsStore.masterToken(ADA));
    }

    @Test public void authErrorsAndTheTokenCacheExpire() throws Exception {
        GmsStore.putAccount(ADA, "master-x");
        // FakeGoogle refuses the master token "revoked" with HTTP 403 BadAuthentication, and
        // lastError() reports it.
        GmsStore.putAccount(BOB, "revoked");
        assertNull(GoogleAuthClient.fetchAppToken(BOB, "oauth2:email", PKG, "ab", true, true, false, null));
        assertTrue(GoogleAuthClient.lastError(), GoogleAuthClient.lastError().startsWith("HTTP 403 Error=BadAuthentication"));

        Account ada = new Account(ADA, "com.google");
        String tok = GoogleAuthenticator.getAuthTokenBundle(ada, "oauth2:email").getString(AccountManager.KEY_AUTHTOKEN);
        assertEquals(tok, GoogleAuthenticator.getAuthTokenBundle(ada, "oauth2:email").getString(AccountManager.KEY_AUTHTOKEN));
        // The second getAuthTokenBundle is served from the token cache, so only one request
        // follows the refused one.
        assertEquals(2, google.forms.size());   // the refused one, then one for both calls
        // Accounts of any type other than com.google are not handled.
        assertFalse(GoogleAuthenticator.handles(new Account(ADA, "com.example")));

        // The token is gone within the 1.1 s sleep, so the last argument is a lifetime of about
        // one second.
        GmsStore.putAuthToken(ADA, "k", "t", 1);
        assertEquals("t", GmsStore.authToken(ADA, "k"));
        Thread.sleep(1100);
        assertNull(GmsStore.authToken(ADA, "k"));

        // forms.get(2) is the third request. The nonce options travel unchanged as
        // token_request_options, with include_profile "0".
        String nonce = GoogleAuthClient.nonceRequestOptions("n1");
        GoogleAuthClient.fetchAppToken(ADA, "audience:server:client_id:c", PKG, "ab", true, false, false, nonce);
        assertEquals(nonce, google.forms.get(2).get("token_request_options"));
        assertEquals("0", google.forms.get(2).get("include_profile"));
        assertNull(google.forms.get(2).get("has_permission"));   // non-interactive: no consent

        // With the server closed, the request can't connect and lastError() starts with "network".
        google.close();
        assertNull(GoogleAuthClient.fetchAppToken(ADA, "oauth2:x", PKG, "ab", true, true, true, null, null, 500, 500));
        assertTrue(GoogleAuthClient.lastError().startsWith("network"));
        assertTrue(GoogleAuthClient.parse(null).isEmpty());
        // This is form encoding: '=' becomes %3D, the space '+' and '&' %26.
        assertEquals("a%3Db+%26", GoogleAuthClient.uriEncode("a=b &"));
    }

    @Test public void grantProbeCachesAnswersAndBacksOffOnFailure() {
        GmsStore.putAccount(ADA, "master-x");
        GoogleSignInBroker.Request yes = idRequest("cid", true);
        // With filtering on, an account with no stored grant isn't eligible until a probe has
        // answered.
        assertTrue(GoogleSignInBroker.eligibleAccounts(yes).isEmpty());
        assertTrue(GoogleSignInBroker.needsGrantProbe(yes));
        // A granted probe makes ADA eligible and is cached, so no further probe is needed for this
        // request.
        GoogleSignInBroker.probeGrants(yes, "ab");
        assertEquals(List.of(ADA), GoogleSignInBroker.eligibleAccounts(yes));
        assertFalse(GoogleSignInBroker.needsGrantProbe(yes));

        // A refusal is cached as FALSE and keeps the account ineligible.
        google.grant = false;
        GoogleSignInBroker.Request no = idRequest("cid2", true);
        GoogleSignInBroker.probeGrants(no, "ab");
        assertEquals(Boolean.FALSE, GoogleSignInBroker.cachedGrant(ADA, no));
        assertTrue(GoogleSignInBroker.eligibleAccounts(no).isEmpty());

        // With the server down there's no answer to cache. The failure starts a backoff, and while
        // it lasts needsGrantProbe reports false, so no retry happens at once.
        google.close();
        GoogleSignInBroker.Request down = idRequest("cid3", true);
        GoogleSignInBroker.probeGrants(down, "ab");
        assertNull(GoogleSignInBroker.cachedGrant(ADA, down));
        assertTrue(GoogleSignInBroker.inGrantBackoff(ADA, down));
        assertFalse(GoogleSignInBroker.needsGrantProbe(down));
    }

    @Test public void eligibilityFollowsTheStampAndTheHostedDomain() {
        GmsStore.putAccount(ADA, "master-x");
        GmsStore.putAccount(BOB, "master-y");
        // The stamp key signin.authorized.<package> makes BOB eligible when filtering by
        // authorized accounts.
        GmsStore.putAccountData(BOB, "signin.authorized." + PKG, "5");
        assertEquals(List.of(BOB), GoogleSignInBroker.eligibleAccounts(idRequest("cid", true)));
        GoogleSignInBroker.Request domain = idRequest("cid", false);
        domain.hostedDomain = "EXAMPLE.com";
        assertEquals(List.of(ADA), GoogleSignInBroker.eligibleAccounts(domain));
        domain.hostedDomain = "*";
        assertEquals(List.of(ADA, BOB), GoogleSignInBroker.eligibleAccounts(domain));
        // Redaction keeps the first character of the local part and the whole domain.
        assertEquals("a***@example.com", GoogleAuthenticator.redact(ADA));
    }

    @Test public void protobufLengthNearTheIntMaximumReadsAsMalformed() {
        // field 1 = 1, then field 2 (length-delimited) whose length is 2^31-1
        byte[] data = {0x08, 0x01, 0x12, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x07};
        // path() gives null for the oversized length instead of throwing, while scalar() still
        // reads field 1, which comes before it.
        assertNull(Protobuf.path(data, 2));
        assertEquals(1, Protobuf.scalar(data, 1, -1));
    }

    static AuthenticatorDescription parse(String xml) throws Exception {
        XmlPullParser p = Xml.newPullParser();
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        p.setInput(new StringReader(xml));
        // Namespace processing must be on for the android: attributes to resolve.
        return AppAuthenticators.parse(p, null, PKG);
    }

    @Test public void authenticatorXmlGivesTheTypeAndCustomTokens() throws Exception {
        String ns = "xmlns:android=\"http://schemas.android.com/apk/res/android\"";
        AuthenticatorDescription d = parse("<account-authenticator " + ns
                + " android:accountType=\"com.example.acct\" android:customTokens=\"true\"/>");
        assertEquals("com.example.acct", d.type);
        assertEquals(PKG, d.packageName);
        assertTrue(d.customTokens);
        // A resource reference as the account type and a root element other than
        // account-authenticator both give null.
        assertNull(parse("<account-authenticator " + ns + " android:accountType=\"@string/t\"/>"));
        assertNull(parse("<sync-adapter " + ns + " android:accountType=\"x\"/>"));
    }
}
