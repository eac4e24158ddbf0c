/*
 * Four tests of the loader's web-facing helpers. They cover a URL dropped into the host-urls
 * folder becoming the launch intent, and App Links statement and domain checks. They also cover
 * the Custom Tabs service and browser tab reporting session events to a Binder callback, and the
 * default user agent with user verification and trust-store setup. The first test points the
 * loader at a temp root through the calvebex.android.root system property and clears it again in
 * finally.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Host URLs, App Links, browser tabs with Custom Tabs sessions, the user agent and user verification. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
    @Test public void handedOverUrlBecomesTheRootIntent() throws Exception {
        // The root is a B.app/Contents/android path inside a fresh temp directory.
        File root = new File(Files.createTempDirectory("b").toFile(), "B.app/Contents/android");
        File drop = new File(root, ".calvebex/host-urls");
        drop.mkdirs();
        // The file name is a millisecond timestamp plus "-1.url", and its content is the URL to
        // hand over.
        Files.writeString(new File(drop, System.currentTimeMillis() + "-1.url").toPath(), "myapp://x/y");
        System.setProperty("calvebex.android.root", root.getPath());
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ComponentName c = new ComponentName(pkg, "app.Links");
        var spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an exported activity with a VIEW, BROWSABLE and DEFAULT filter for scheme
        // myapp, which the dropped URL must resolve to.
        spm.addActivityIfNotPresent(c).exported = true;
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("myapp");
        spm.addIntentFilterForActivity(c, f);
        try {
            Intent in = HostUrlIntake.bootTakeRoot(pkg, RuntimeEnvironment.getApplication().getPackageManager());
            assertEquals(c, in.getComponent());
            assertEquals("myapp://x/y", in.getDataString());
            // The dropped file is consumed, so the folder is empty afterwards.
            assertEquals(0, drop.list().length);
        } finally {
            // Cleared in finally so later tests never see this root.
            System.clearProperty("calvebex.android.root");
        }
    }

    @Test public void appLinksGrantOnlyMatchingStatements() throws Exception {
        // Fingerprint of a three-byte certificate, used both inside the statement and as the
        // allowed set.
        String fp = AppLinks.fingerprint(new byte[] {1, 2, 3});
        String ok = "[{\"relation\":[\"delegate_permission/common.handle_all_urls\"],\"target\":{\"namespace\":\"android_app\","
                + "\"package_name\":\"p\",\"sha256_cert_fingerprints\":[\"" + fp + "\"]}}]";
        assertTrue(AppLinks.grants(ok, "p", Set.of(fp)));
        // Each failing case changes one thing from the granting statement: the package, the
        // relation, or valid JSON.
        assertFalse(AppLinks.grants(ok, "q", Set.of(fp)));
        assertFalse(AppLinks.grants(ok.replace("handle_all_urls", "get_login_creds"), "p", Set.of(fp)));
        assertFalse(AppLinks.grants("not json", "p", Set.of(fp)));
        // A wildcard domain is verified at its base host, and a host under a wildcard entry counts
        // as verified while an unrelated one does not.
        assertEquals("example.com", AppLinks.verifyDomain("*.example.com"));
        assertTrue(AppLinks.hostVerified("a.example.com", Map.of("*.example.com", 2)));
        assertFalse(AppLinks.hostVerified("example.org", Map.of("example.com", 2)));
    }

    @Test public void browserTabReportsToItsCustomTabsSession() throws Exception {
        HostNativeStubs.load();
        IBinder service = Robolectric.buildService(HostCustomTabsService.class).create().get()
                .onBind(new Intent("android.support.customtabs.action.CustomTabsService"));
        List<Integer> events = new ArrayList<>();
        // Plays the client's callback: it checks the callback interface token and records the
        // first int of each call, so events collects what the session reports.
        Binder cb = new Binder() {
            @Override protected boolean onTransact(int code, Parcel d, Parcel r, int flags) {
                d.enforceInterface("android.support.customtabs.ICustomTabsCallback");
                events.add(d.readInt());
                return true;
            }
        };
        Parcel d = Parcel.obtain(), r = Parcel.obtain();
        d.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
        d.writeStrongBinder(cb);
        // Call FIRST_CALL_TRANSACTION + 2 carries the callback binder; the reply must hold no
        // exception and then 1.
        assertTrue(service.transact(IBinder.FIRST_CALL_TRANSACTION + 2, d, r, 0));
        r.readException();
        assertEquals(1, r.readInt());
        Parcel foreign = Parcel.obtain();
        foreign.writeInterfaceToken("other");
        // A parcel with another interface token is refused, so transact returns false.
        assertFalse(service.transact(IBinder.FIRST_CALL_TRANSACTION + 1, foreign, Parcel.obtain(), 0));
        Intent view = new Intent(Intent.ACTION_VIEW);
        android.os.Bundle b = new android.os.Bundle();
        b.putBinder(HostBrowserTab.EXTRA_SESSION, cb);
        view.putExtras(b);
        assertTrue(HostBrowserTab.handles("https://example.com/", view));
        assertTrue(HostBrowserTab.open("https://example.com/", view));
        assertTrue(new File(HostBrowserTab.calvebexUserDataFolderPath()).isDirectory());
        // An intent: URL with S.browser_fallback_url yields the URL-decoded https fallback.
        assertEquals("https://example.com/f", HostBrowserTab.calvebexExternal(
                "intent://x#Intent;scheme=app;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Ff;end", true));
        HostBrowserTab.calvebexTabClosed(1, false);
        // The callback saw exactly 5 then 6, in that order, and nothing from the earlier calls.
        assertEquals(List.of(5, 6), events);
    }

    @Test public void userAgentAndUserVerification() {
        // The agent is the assertion message, so a mismatch prints it.
        assertTrue(HttpAgent.defaultUserAgent(), HttpAgent.defaultUserAgent().matches("Dalvik/2\\.1\\.0 \\(Linux; U; Android .+ Build/.+\\)"));
        // 12 is expected both from canAuthenticate and as the code passed to the authenticate
        // callback.
        assertEquals(12, UserVerificationBridge.canAuthenticate(UserVerificationBridge.DEVICE_CREDENTIAL));
        List<Integer> codes = new ArrayList<>();
        // Runnable::run as the executor makes the callback run inline, so codes is filled before
        // the assert.
        UserVerificationBridge.authenticate(UserVerificationBridge.DEVICE_CREDENTIAL, "t", null, Runnable::run,
                (ok, who, code, msg) -> codes.add(code));
        assertEquals(List.of(12), codes);
        HostTrust.install();
        // After install, the trustStoreType system property stays unset.
        assertNull(System.getProperty("javax.net.ssl.trustStoreType"));
    }
}
