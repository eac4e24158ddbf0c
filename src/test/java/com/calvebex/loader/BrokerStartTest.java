/*
 * Starts the test broker inside this JVM and checks that it is reachable. The broker writes its
 * pid to the ready file named by CALVEBEX_BROKER_READY_FILE and registers under
 * SystemServer.DEFAULT_NAME. It answers TX_HAS_PACKAGE with 1 and the APK path for the example
 * package, and with 0 for an unknown one.
 */
package com.calvebex.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.IBinder;
import android.os.MacApkBinderTransport;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class BrokerStartTest {
    @Test
    public void brokerPublishesAndKnowsTheExamplePackage() throws Exception {
        TestBroker.start();
        String ready = Files.readString(Path.of(System.getenv("CALVEBEX_BROKER_READY_FILE")));
        assertEquals(String.valueOf(ProcessHandle.current().pid()), ready.lines().findFirst().orElse(""));
        IBinder broker = MacApkBinderTransport.lookUp(SystemServer.DEFAULT_NAME);
        assertNotNull(broker);
        assertNull(MacApkBinderTransport.lookUp("no.such.name"));
        Parcel reply = hasPackage(broker, TestBroker.PKG);
        assertEquals(1, reply.readInt());
        assertEquals(TestBroker.APK, reply.readString());
        assertEquals(0, hasPackage(broker, "org.calvebex.unknown").readInt());
    }

    /**
     * Sends a raw TX_HAS_PACKAGE call; readException rethrows any error the broker wrote and
     * leaves the reply positioned at the result.
     */
    private static Parcel hasPackage(IBinder broker, String pkg) throws Exception {
        Parcel data = Parcel.obtain(), reply = Parcel.obtain();
        data.writeInterfaceToken(SystemServer.DESCRIPTOR);
        data.writeString(pkg);
        broker.transact(SystemServer.TX_HAS_PACKAGE, data, reply, 0);
        reply.readException();
        return reply;
    }
}
