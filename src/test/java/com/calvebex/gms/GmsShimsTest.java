/*
 * Drives the Google Play services shims from the app's side inside Robolectric. Tests bind GMS
 * actions, write Binder transactions in the SafeParcel layout the shims read and decode the
 * callbacks the shims send back. The Cb binder records each callback, and its latch lets a test
 * wait for shims that answer from other threads. getService reaches each service binder through
 * the broker's transaction 46. Besides sign-in (Identity, legacy, the chooser activity and
 * Credential Manager), the tests cover push registration through a Messenger, GCM error mapping,
 * the measurement broker and the fused location service.
 */
package com.calvebex.gms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.HostBindServiceShadow;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.credentials.HostCredentialManagerShadow;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.OutcomeReceiver;
import android.os.Parcel;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calvebex.loader.PlayServices;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;
import com.google.android.gms.location.LocationResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {HostBindServiceShadow.class, HostCredentialManagerShadow.class})
public class GmsShimsTest {
    static final String ADA = "ada@example.com", GMS = PlayServices.GMS_PACKAGE;
    static final String LEGACY_CB = "com.google.android.gms.auth.api.signin.internal.ISignInCallbacks";
    static final String SIGNIN_DESC = "com.google.android.gms.auth.api.identity.internal.ISignInService";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    FakeGoogle google;
    Application app;

    @Before public void setUp() throws Exception {
        System.setProperty("winapk.data", tmp.getRoot().getPath());
        google = new FakeGoogle();
        System.setProperty("calvebex.gms.endpoint", google.base());
        System.setProperty("calvebex.gms.mcs", "127.0.0.1:1");   // no MCS server: the channel only retries
        // Grant backoff is static and survives between tests, so it is reset here.
        GoogleSignInBroker.clearGrantBackoff();
        app = RuntimeEnvironment.getApplication();
        // The app's package is installed again with one signature, so the package the shims see as
        // the caller has a signing certificate.
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        pi.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    @After public void tearDown() {
        google.close();
        for (String p : new String[] {"winapk.data", "calvebex.gms.endpoint", "calvebex.gms.mcs"}) System.clearProperty(p);
    }

    static void seed(String account) {
        GmsStore.putAccount(account, "master-code");
        GmsStore.putAccountData(account, "firstName", "Ada");
    }

    /** A callback binder: records the first call's code and what {@code parse} reads from it. */
    static final class Cb extends Binder {
        final String desc;
        final Function<Parcel, Object> parse;
        /**
         * Only the first call opens the latch. Later calls overwrite code and got, but await() no
         * longer blocks.
         */
        final CountDownLatch called = new CountDownLatch(1);
        /**
         * Volatile, because the binder call may arrive on another thread than the test thread that
         * reads these fields.
         */
        volatile int code;
        volatile Object got;
        Cb(String desc, Function<Parcel, Object> parse) { this.desc = desc; this.parse = parse; }
        @Override protected boolean onTransact(int c, Parcel data, Parcel reply, int flags) {
            code = c;
            // A transaction with another descriptor throws here before the latch opens, so await()
            // then fails after 10 seconds.
            data.enforceInterface(desc);
            got = parse.apply(data);
            called.countDown();
            return true;
        }
        Object await() throws InterruptedException {
            assertTrue("no callback", called.await(10, TimeUnit.SECONDS));
            return got;
        }
    }

    /** The status code of an "int 1, SP Status{1 code}" callback. */
    static Object status(Parcel p) {
        // The leading int is the presence flag; field 1 of the Status object that follows is
        // returned, or -1 if it is absent.
        p.readInt();
        return SafeParcel.readInt(p, SafeParcel.readObject(p), 1, -1);
    }

    /** The app binds the GMS action; the host routes it to the shim. Returns the bound binder. */
    IBinder bindGms(String action) {
        // bindService must succeed. Idling the main looper then delivers onServiceConnected, which
        // fills the reference.
        AtomicReference<IBinder> bound = new AtomicReference<>();
        assertTrue(app.bindService(new Intent(action).setPackage(GMS), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) { bound.set(b); }
            public void onServiceDisconnected(ComponentName n) {}
        }, Context.BIND_AUTO_CREATE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(bound.get());
        return bound.get();
    }

    /** The broker's getService (46): the service binder the IGmsCallbacks call hands back. */
    IBinder getService(String action, int callbackCode) throws Exception {
        // The IGmsCallbacks call carries an int before the service binder; that int is skipped.
        Cb cb = new Cb("com.google.android.gms.common.internal.IGmsCallbacks", p -> { p.readInt(); return p.readStrongBinder(); });
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        d.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
        d.writeStrongBinder(cb);
        // cb.code is checked before await(), so the broker's callback must arrive during transact
        // itself.
        bindGms(action).transact(46, d, r, 0);
        // readException rethrows any exception the service wrote into the reply.
        r.readException();
        assertEquals(callbackCode, cb.code);
        return (IBinder) cb.await();
    }

    // Writes the sign-in service descriptor, the callback binder and any further arguments, then
    // waits for the callback's parsed result.
    Object call(IBinder svc, int code, Cb cb, java.util.function.Consumer<Parcel> rest) throws Exception {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        d.writeInterfaceToken(SIGNIN_DESC);
        d.writeStrongBinder(cb);
        if (rest != null) rest.accept(d);
        svc.transact(code, d, r, 0);
        r.readException();
        return cb.await();
    }

    // Writes the presence flag and an outer object. Its field 2 is a nested object: field 1 true,
    // field 2 the client id "cid" and field 4 the filter flag.
    static void beginRequest(Parcel d, boolean filter) {
        d.writeInt(1);
        int t = SafeParcel.beginObject(d);
        SafeParcel.writeObject(d, 2, o -> { int h = SafeParcel.beginObject(o); SafeParcel.writeBoolean(o, 1, true);
            SafeParcel.writeString(o, 2, "cid"); SafeParcel.writeBoolean(o, 4, filter); SafeParcel.finishObject(o, h); });
        SafeParcel.finishObject(d, t);
    }

    static Object beginResult(Parcel p) {
        int code = (Integer) status(p);
        // A non-zero flag after the status means a result object follows; readResultBody positions
        // the parcel at the PendingIntent it holds.
        PendingIntent pi = p.readInt() != 0 ? PendingIntent.readPendingIntentOrNullFromParcel(
                readResultBody(p)) : null;
        return new Object[] {code, pi};
    }

    /** BeginSignInResult{1: PendingIntent}: positions the parcel at the PendingIntent. */
    static Parcel readResultBody(Parcel p) {
        Map<Integer, SafeParcel.Field> m = SafeParcel.readObject(p);
        // start is the offset of field 1's data, where the PendingIntent's parcel form begins.
        p.setDataPosition(m.get(1).start);
        return p;
    }

    @Test public void identitySignInWithAndWithoutAccountsAndSignOut() throws Exception {
        IBinder svc = getService(IdentitySignInService.ACTION, 3);
        Object[] none = (Object[]) call(svc, 1, new Cb(IdentitySignInService.BEGIN_CB_DESC, GmsShimsTest::beginResult), d -> beginRequest(d, false));
        // With no accounts the status is 16 and no PendingIntent follows.
        assertEquals(16, none[0]);
        assertNull(none[1]);

        seed(ADA);
        Object[] one = (Object[]) call(svc, 1, new Cb(IdentitySignInService.BEGIN_CB_DESC, GmsShimsTest::beginResult), d -> beginRequest(d, false));
        assertEquals(0, one[0]);
        // With one account the status is 0. The PendingIntent opens the chooser activity and
        // carries the same request, with its client id.
        Intent chooser = shadowOf((PendingIntent) one[1]).getSavedIntent();
        assertEquals(GoogleSignInBroker.ACTIVITY_CLASS, chooser.getComponent().getClassName());
        assertEquals("cid", IdentitySignInService.requestFrom(chooser).serverClientId);

        // A status followed by an intent returns its code; without one it returns -code-1. A 0
        // with no intent would therefore read as -1, and only 0 passes.
        Object intent = call(svc, 3, new Cb(IdentitySignInService.INTENT_CB_DESC, p -> { int c = (Integer) status(p); return p.readInt() != 0 ? c : -c - 1; }), d -> {
            d.writeInt(1);
            int t = SafeParcel.beginObject(d);
            SafeParcel.writeString(d, 1, "cid");
            SafeParcel.finishObject(d, t);
        });
        assertEquals(0, intent);

        // Transaction 2 signs out, answering status 0, and leaves a signin.noauto.<package> marker
        // on the account.
        assertEquals(0, call(svc, 2, new Cb(IdentitySignInService.STATUS_CB_DESC, GmsShimsTest::status), null));
        assertNotNull(GmsStore.accountData(ADA, "signin.noauto." + app.getPackageName()));
    }

    @Test public void chooserCompletesAnIdentitySignInWithAnIdToken() throws Exception {
        seed(ADA);
        GoogleSignInBroker.Request req = IdentitySignInService.idRequest(GoogleSignInBroker.Kind.GOOGLE_ID, app.getPackageName());
        req.serverClientId = "cid";
        Intent in = new Intent().setClassName(app, GoogleSignInBroker.ACTIVITY_CLASS);
        IdentitySignInService.putRequest(in, req);
        ActivityController<GoogleSignInActivity> c = Robolectric.buildActivity(GoogleSignInActivity.class, in).setup();
        LinearLayout list = (LinearLayout) shadowOf(c.get()).getContentView();
        // Child 1 of the content list must be the button for the seeded account.
        assertTrue(((Button) list.getChildAt(1)).getText().toString().contains(ADA));
        list.getChildAt(1).performClick();
        // The click's work finishes asynchronously. Polls of up to 100 × 50 ms (5 s) each drain
        // the main looper until the activity is finishing.
        for (int i = 0; i < 100 && !c.get().isFinishing(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue(c.get().isFinishing());
        // The result extra holds a marshalled SafeParcel whose field 7 is the ID token; its email
        // claim must be the chosen account.
        byte[] cred = shadowOf(c.get()).getResultIntent().getByteArrayExtra("sign_in_credential");
        Parcel p = Parcel.obtain();
        p.unmarshall(cred, 0, cred.length);
        p.setDataPosition(0);
        String idToken = SafeParcel.readString(p, SafeParcel.readObject(p), 7);
        assertEquals(ADA, GoogleSignInBroker.jwtClaim(idToken, "email"));
        // The last request to FakeGoogle asked for a token for the audience "cid".
        assertEquals("audience:server:client_id:cid", google.forms.get(google.forms.size() - 1).get("service"));
        assertTrue(GoogleSignInBroker.usedOnThisDevice(ADA, app.getPackageName()));
    }

    /** The chooser's answer once it finishes: the ID token's email. */
    static String chosenEmail(ActivityController<GoogleSignInActivity> c) throws Exception {
        // 200 polls of 50 ms allow up to 10 seconds for the chooser to finish.
        for (int i = 0; i < 200 && !c.get().isFinishing(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
        byte[] cred = shadowOf(c.get()).getResultIntent().getByteArrayExtra("sign_in_credential");
        Parcel p = Parcel.obtain();
        p.unmarshall(cred, 0, cred.length);
        p.setDataPosition(0);
        return GoogleSignInBroker.jwtClaim(SafeParcel.readString(p, SafeParcel.readObject(p), 7), "email");
    }

    @Test
    @Config(instrumentedPackages = "com.calvebex.gms.NativeSignIn", shadows = NativeSignInWindowShadow.class)
    public void chooserAddsAnAccountThroughTheSignInWindow() throws Exception {
        // tearDown doesn't clear this property, so the finally block below does.
        System.setProperty("calvebex.gms.signin.code", "abc");
        try {
            GoogleSignInBroker.Request req = IdentitySignInService.idRequest(GoogleSignInBroker.Kind.GOOGLE_ID, app.getPackageName());
            req.serverClientId = "cid";
            Intent in = new Intent().setClassName(app, GoogleSignInBroker.ACTIVITY_CLASS);
            IdentitySignInService.putRequest(in, req);
            // No account: the window opens at once and the chooser signs in with the account it added.
            assertEquals(ADA, chosenEmail(Robolectric.buildActivity(GoogleSignInActivity.class, in).setup()));
            assertEquals("master-abc", GmsStore.masterToken(ADA));
            // The add-account choice beside the accounts opens it again.
            GmsStore.putAccount(ADA, "master-old");
            ActivityController<GoogleSignInActivity> c = Robolectric.buildActivity(GoogleSignInActivity.class, in).setup();
            LinearLayout list = (LinearLayout) shadowOf(c.get()).getContentView();
            // With one account listed, child 2 is the add-account button that follows it.
            assertEquals("Add account", ((Button) list.getChildAt(2)).getText().toString());
            list.getChildAt(2).performClick();
            assertEquals(ADA, chosenEmail(c));
            assertEquals("master-abc", GmsStore.masterToken(ADA));
        } finally {
            System.clearProperty("calvebex.gms.signin.code");
        }
    }

    @Test public void legacySignInIsSilentlyRequiredAndSignsOut() throws Exception {
        seed(ADA);
        IBinder svc = getService(LegacySignInService.ACTION, 3);
        // One int before the status is skipped.
        Function<Parcel, Object> skipAccount = p -> { p.readInt(); return status(p); };
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        Cb silent = new Cb(LEGACY_CB, skipAccount);
        d.writeInterfaceToken("com.google.android.gms.auth.api.signin.internal.ISignInService");
        d.writeStrongBinder(silent);
        // Transaction 101 is the silent sign-in; its callback's status must be 4.
        svc.transact(101, d, r, 0);
        assertEquals(4, silent.await());
        // Transactions 102 and 103 each answer status 0 on a callback whose code equals the
        // transaction code.
        for (int code : new int[] {102, 103}) {
            Parcel d2 = Parcel.obtain(), r2 = Parcel.obtain();
            Cb cb = new Cb(LEGACY_CB, GmsShimsTest::status);
            d2.writeInterfaceToken("com.google.android.gms.auth.api.signin.internal.ISignInService");
            d2.writeStrongBinder(cb);
            svc.transact(code, d2, r2, 0);
            assertEquals(0, cb.await());
            assertEquals(code, cb.code);
        }
        // After these calls, silent sign-in is no longer allowed for the account in this app.
        assertFalse(GoogleSignInBroker.autoSignInAllowed(ADA, app.getPackageName()));
    }

    @Test public void measurementBrokerBindsTheAppsMeasurementService() throws Exception {
        // The broker must hand back exactly the MARKER binder object, not a wrapper.
        assertSame(com.google.android.gms.measurement.AppMeasurementService.MARKER,
                getService(MeasurementBrokerService.ACTION, 1));
    }

    @Test public void pushRegisterAndUnregisterThroughTheMessenger() throws Exception {
        Messenger m = new Messenger(bindGms("com.google.android.c2dm.intent.REGISTER"));
        for (boolean delete : new boolean[] {false, true}) {
            AtomicReference<Bundle> got = new AtomicReference<>();
            // The reply arrives through replyTo on a main-looper handler. Polls of up to 200 × 25
            // ms idle that looper until the reply is set.
            Message msg = Message.obtain(null, 1);
            msg.arg1 = 42;
            msg.replyTo = new Messenger(new Handler(Looper.getMainLooper(), r -> { got.set(r.getData()); return true; }));
            Bundle in = new Bundle();
            in.putString("sender", "123456");
            // The second pass adds delete=1 to unregister; only the absence of an error is checked
            // for it.
            if (delete) in.putString("delete", "1");
            Bundle out = new Bundle();
            out.putString("pkg", app.getPackageName());
            out.putBundle("data", in);
            msg.setData(out);
            m.send(msg);
            for (int i = 0; i < 200 && got.get() == null; i++) { Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle(); }
            Bundle data = got.get().getBundle("data");
            assertNull(data.getString("error"));
            if (!delete) assertEquals("fake-" + app.getPackageName() + "-123456", data.getString("registration_id"));
        }
        // The first request to FakeGoogle is the checkin. The second number in its header, 22136,
        // is 0x5678, the security token the store then holds.
        assertEquals("AidLogin 4660:22136", google.auths.get(0));   // from the checkin
        assertEquals(0x5678L, GmsStore.securityToken());
    }

    @Test public void gcmErrorsMapAndHonourRetryAfter() {
        // With a checkin already stored, both registrations skip a new checkin.
        GmsStore.putCheckin(7, 8);
        GcmRegisterClient.Result bad = GcmRegisterClient.register("p", "bad", null, 1, 34, null, false);
        assertEquals("INVALID_SENDER", bad.error);
        // The sender "busy" maps to the error "try later" with a 30-second retry-after.
        GcmRegisterClient.Result busy = GcmRegisterClient.register("p", "busy", null, 1, 34, null, false);
        assertEquals("try later", busy.error);
        assertEquals(30, busy.retryAfterSeconds);
        assertEquals(2, google.auths.size());   // a stored checkin is not redone
        // With the server closed and an empty data directory that holds no checkin, registration
        // ends as PHONE_REGISTRATION_ERROR.
        google.close();
        System.setProperty("winapk.data", tmp.getRoot().getPath() + "/other");
        assertEquals("PHONE_REGISTRATION_ERROR", GcmRegisterClient.register("p", "s", null, 1, 34, null, false).error);
    }

    // Records either outcome of a getCredential call and opens the latch once either arrives.
    static final class Receiver implements OutcomeReceiver<GetCredentialResponse, GetCredentialException> {
        final CountDownLatch done = new CountDownLatch(1);
        volatile Object outcome;
        public void onResult(GetCredentialResponse r) { outcome = r; done.countDown(); }
        public void onError(GetCredentialException e) { outcome = e; done.countDown(); }
        Object await() throws InterruptedException { assertTrue(done.await(10, TimeUnit.SECONDS)); return outcome; }
    }

    // One Google ID token option, with the same bundle as request data and candidate query data,
    // carrying the client id, filter-by-authorized and auto-select.
    static GetCredentialRequest googleIdRequest() {
        Bundle b = new Bundle();
        b.putString(GoogleSignInBroker.KEY_SERVER_CLIENT_ID, "cid");
        b.putBoolean(GoogleSignInBroker.KEY_FILTER_BY_AUTHORIZED, true);
        b.putBoolean(GoogleSignInBroker.KEY_AUTO_SELECT, true);
        return new GetCredentialRequest.Builder(new Bundle()).addCredentialOption(new CredentialOption.Builder(
                GoogleSignInBroker.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, b, b).build()).build();
    }

    @Test public void credentialManagerAutoSelectsAndFailsWithoutCredential() throws Exception {
        // The manager is built by reflection with no service binder, so getCredential runs through
        // the class-level HostCredentialManagerShadow.
        CredentialManager cm = ReflectionHelpers.callConstructor(CredentialManager.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(Class.forName("android.credentials.ICredentialManager"), null));
        Receiver none = new Receiver();
        // Runnable::run delivers the outcome on the calling thread.
        cm.getCredential(app, googleIdRequest(), null, Runnable::run, none);
        assertEquals(GetCredentialException.TYPE_NO_CREDENTIAL, ((GetCredentialException) none.await()).getType());

        seed(ADA);
        // The stamp makes ADA eligible under filtering, and auto-select returns the one eligible
        // account without a chooser.
        GmsStore.putAccountData(ADA, "signin.authorized." + app.getPackageName(), "1");
        Receiver auto = new Receiver();
        cm.getCredential(app, googleIdRequest(), null, Runnable::run, auto);
        Bundle data = ((GetCredentialResponse) auto.await()).getCredential().getData();
        assertEquals(ADA, data.getString(GoogleSignInBroker.KEY_ID));
        assertNotNull(data.getString(GoogleSignInBroker.KEY_ID_TOKEN));
    }

    static final String LOC_DESC = GmsLocationService.SERVICE_DESC;

    // A fix at the given latitude and longitude 2.29, stamped with the current wall-clock and
    // elapsed times.
    static Location fix(String provider, double lat) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(2.29);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return l;
    }

    static Parcel locCall(IBinder svc, int code, java.util.function.Consumer<Parcel> args) throws Exception {
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        d.writeInterfaceToken(LOC_DESC);
        args.accept(d);
        assertTrue(svc.transact(code, d, r, 0));
        // The reply's position is at its end after the service writes, so it is rewound before the
        // exception header is read.
        r.setDataPosition(0);
        r.readException();
        return r;
    }

    /** opt SP LocationRequest{1 priority}. */
    static void request(Parcel d, int priority) {
        d.writeInt(1);
        int t = SafeParcel.beginObject(d);
        SafeParcel.writeInt(d, 1, priority);
        SafeParcel.finishObject(d, t);
    }

    /** opt SP LocationReceiver{1 type, 3 binder} (null binder: no receiver object at all). */
    static void receiver(Parcel d, int type, IBinder b) {
        if (b == null) { d.writeInt(0); return; }
        d.writeInt(1);
        int t = SafeParcel.beginObject(d);
        SafeParcel.writeInt(d, 1, type);
        // Field 3 is opened as a variable-length field; finishVariable fills in its length once
        // the binder is written.
        int f = SafeParcel.beginVariable(d, 3);
        d.writeStrongBinder(b);
        SafeParcel.finishVariable(d, f);
        SafeParcel.finishObject(d, t);
    }

    static Object statusAndLocation(Parcel p) {
        int code = (Integer) status(p);
        // Returns the Location when the flag after the status is set, otherwise the status code.
        return p.readInt() != 0 ? Location.CREATOR.createFromParcel(p) : code;
    }

    @Test public void fusedLocationThroughTheBroker() throws Exception {
        com.calvebex.loader.MediaNatives.load();   // the host location bridge gates the shim
        ShadowLocationManager slm = shadowOf(app.getSystemService(LocationManager.class));
        slm.setLocationEnabled(true);
        slm.setProviderEnabled(LocationManager.FUSED_PROVIDER, true);
        // The location service binder arrives on callback code 3.
        IBinder svc = getService(GmsLocationService.ACTION, 3);

        // Current location, cancelled before any fix.
        Cb cancelled = new Cb(GmsLocationService.STATUS_LOC_DESC, GmsShimsTest::statusAndLocation);
        // Transaction 87 with no request returns a cancel-token binder. Transaction 1 on that
        // token cancels the pending request, whose callback then gets STATUS_CANCELED.
        IBinder token = locCall(svc, 87, d -> { d.writeInt(0); d.writeStrongBinder(cancelled); }).readStrongBinder();
        Parcel c = Parcel.obtain();
        c.writeInterfaceToken(GmsLocationService.CANCEL_DESC);
        token.transact(1, c, Parcel.obtain(), 0);
        assertEquals(GmsLocationService.STATUS_CANCELED, cancelled.await());
        Cb current = new Cb(GmsLocationService.STATUS_LOC_DESC, GmsShimsTest::statusAndLocation);
        // This second current-location request stays pending until the 48.2 fix below answers it.
        locCall(svc, 87, d -> { d.writeInt(0); d.writeStrongBinder(current); });

        slm.setLastKnownLocation(LocationManager.FUSED_PROVIDER, fix(LocationManager.FUSED_PROVIDER, 48.1));
        // Transaction 21 returns the last known fix after a presence flag.
        Parcel last = locCall(svc, 21, d -> {});
        assertEquals(1, last.readInt());
        assertEquals(48.1, Location.CREATOR.createFromParcel(last).getLatitude(), 1e-9);
        // Transaction 34 returns availability as an object whose field 1 must be 0.
        Parcel avail = locCall(svc, 34, d -> {});
        assertEquals(1, avail.readInt());
        assertEquals(0, SafeParcel.readInt(avail, SafeParcel.readObject(avail), 1, -1));

        // Updates: a listener (20), a PendingIntent (9), a callback receiver (88); the current location (87) waits for the fix.
        Cb listener = new Cb(GmsLocationService.LISTENER_DESC, p -> { p.readInt(); return Location.CREATOR.createFromParcel(p); });
        locCall(svc, 20, d -> { d.writeInt(0); d.writeStrongBinder(listener); });
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("fix"), PendingIntent.FLAG_MUTABLE);
        // Transaction 9 takes an absent request, then a present PendingIntent.
        locCall(svc, 9, d -> { d.writeInt(0); d.writeInt(1); pi.writeToParcel(d, 0); });
        // The callback result is the number of fields in the object it receives; it must be 1.
        Cb callback = new Cb(GmsLocationService.CALLBACK_DESC, p -> { p.readInt(); return SafeParcel.readObject(p).size(); });
        Cb subscribed = new Cb("com.google.android.gms.common.api.internal.IStatusCallback", GmsShimsTest::status);
        // Receiver type 2 wraps the callback binder, the request is absent and the status callback
        // confirms the subscription with 0.
        locCall(svc, 88, d -> { receiver(d, 2, callback); d.writeInt(0); d.writeStrongBinder(subscribed); });
        assertEquals(0, subscribed.await());
        // One simulated fix must reach all four subscribers: the listener, the callback, the
        // pending current request and the PendingIntent broadcast.
        slm.simulateLocation(fix(LocationManager.FUSED_PROVIDER, 48.2));
        assertEquals(48.2, ((Location) listener.await()).getLatitude(), 1e-9);
        assertEquals(1, callback.await());
        assertEquals(48.2, ((Location) current.await()).getLatitude(), 1e-9);
        Intent sent = null;
        // Polls of up to 200 × 25 ms wait for the "fix" broadcast, whose extra holds a
        // LocationResult with the new fix as last.
        for (int i = 0; i < 200 && sent == null; i++) {
            Thread.sleep(25);
            for (Intent b : shadowOf(app).getBroadcastIntents()) if ("fix".equals(b.getAction())) sent = b;
        }
        LocationResult lr = sent.getParcelableExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.class);
        assertEquals(48.2, lr.last.getLatitude(), 1e-9);

        // Settings check answers from the host switch.
        slm.setLocationEnabled(false);
        // The settings callback's result is field 1 of the nested object in field 1. With location
        // switched off it must be SETTINGS_CHANGE_UNAVAILABLE.
        Cb settings = new Cb(GmsLocationService.SETTINGS_DESC, p -> { p.readInt(); Parcel q = p;
            return SafeParcel.readInt(q, SafeParcel.readNestedObject(q, SafeParcel.readObject(q), 1), 1, -1); });
        locCall(svc, 63, d -> { d.writeInt(0); d.writeStrongBinder(settings); });
        assertEquals(GmsLocationService.SETTINGS_CHANGE_UNAVAILABLE, settings.await());
    }

    @Test public void passiveRequestsUseThePassiveProviderAndAMissingReceiverIsAnError() throws Exception {
        ShadowLocationManager slm = shadowOf(app.getSystemService(LocationManager.class));
        slm.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, true);
        // The service is created directly, without the broker bind.
        IBinder svc = GmsLocationService.newLocationService(app);
        Cb none = new Cb("com.google.android.gms.common.api.internal.IStatusCallback", GmsShimsTest::status);
        // Receiver type 1 with no receiver object is answered with STATUS_ERROR on the status
        // callback.
        locCall(svc, 88, d -> { receiver(d, 1, null); d.writeInt(0); d.writeStrongBinder(none); });
        assertEquals(GmsLocationService.STATUS_ERROR, none.await());
        Cb ok = new Cb("com.google.android.gms.common.api.internal.IStatusCallback", GmsShimsTest::status);
        Cb listener = new Cb(GmsLocationService.LISTENER_DESC, p -> { p.readInt(); return Location.CREATOR.createFromParcel(p).getProvider(); });
        // With passive priority, fixes come from the passive provider, which the listener returns
        // as the provider name.
        locCall(svc, 88, d -> { receiver(d, 1, listener); request(d, GmsLocationService.PRIORITY_PASSIVE); d.writeStrongBinder(ok); });
        assertEquals(0, ok.await());
        slm.simulateLocation(fix(LocationManager.PASSIVE_PROVIDER, 1.0));
        assertEquals(LocationManager.PASSIVE_PROVIDER, listener.await());
    }
}
