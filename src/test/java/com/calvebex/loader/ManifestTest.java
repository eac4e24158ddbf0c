/*
 * Parses the example APK's manifest and checks its package and application names, relative class
 * names resolved against the package, the component maps, exported flags, provider authorities and
 * per-component process names. The second test checks that SystemServer resolves an intent action
 * to one service name, or to null when no service declares the action.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private static final String P = TestBroker.PKG + ".";

    @Test
    public void parsesComponentsProcessesAndNames() throws Exception {
        Manifest m = Manifest.parse(new File(""), TestBroker.APK);
        assertEquals(TestBroker.PKG, m.packageName);
        assertEquals(P + "ExampleApp", m.applicationClass);
        // The dot-less "Main" is relative to the package, and the launcher is among the activities.
        assertEquals(P + "Main", m.launchableActivity);
        assertTrue(m.activities.containsKey(m.launchableActivity));
        assertEquals(5, m.services.size());
        assertFalse(m.services.get(P + "PrivateService").exported);
        assertEquals(TestBroker.PKG + ".notes", m.providers.get(0).authorities);
        assertTrue(m.receivers.containsKey(P + "BootReceiver"));
        // EchoService is expected to run in the default process, which is the package name itself.
        assertEquals(TestBroker.PKG, m.defaultProcessName());
        // A ":remote" process attribute is expected to come back joined to the package name.
        assertEquals(TestBroker.PKG + ":remote", m.processNameOf(P + "RemoteEchoService"));
        assertEquals(TestBroker.PKG, m.processNameOf(P + "EchoService"));
    }

    @Test
    public void actionResolvesToTheHighestPriorityService() throws Exception {
        Manifest m = Manifest.parse(new File(""), TestBroker.APK);
        // RemoteEchoService is the expected winner for the ECHO action, and an action that no
        // filter declares yields null rather than an exception.
        assertEquals(P + "RemoteEchoService", SystemServer.serviceForAction(m, "org.calvebex.example.ECHO"));
        assertEquals(null, SystemServer.serviceForAction(m, "org.calvebex.example.NONE"));
    }
}
