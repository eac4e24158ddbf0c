/*
 * Exercises the host bridges for Bluetooth, location and audio input against simulated host sides:
 * the SimBleDevice peripheral and central, a host location source and a host tone. Each test
 * starts from setUp's grants of the Bluetooth, fine location and audio permissions and may deny
 * some at the end to check the refusal path. Bridge calls hand out tokens or handles that later
 * calls take. Asynchronous results come back through callbacks or polled queues with short time
 * limits.
 */
package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.location.Location;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;


import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bluetooth, location and audio input through the bridges, as the patched framework calls them. */
@RunWith(RobolectricTestRunner.class)
public class HostBridgesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        MediaNatives.load();
        app = org.robolectric.RuntimeEnvironment.getApplication();
        // The app targets 24, so Bluetooth also takes the legacy BLUETOOTH/BLUETOOTH_ADMIN pair.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void centralScansConnectsReadsWritesAndGetsNotified() throws Exception {
        BlockingQueue<BluetoothDevice> found = new LinkedBlockingQueue<>();
        // The scan is filtered to the simulated device's service; the sink only queues found
        // devices, and a failure shows as the poll below timing out.
        assertTrue(BluetoothBridge.startScan(new String[] {SimBleDevice.SERVICE}, new BluetoothBridge.ScanSink() {
            @Override public void found(BluetoothDevice d, byte[] adv, int rssi, boolean connectable) { found.add(d); }
            @Override public void failed(int error) {}
        }));
        // The first device found within 2 s is used, and scanning stops once it is in hand.
        BluetoothDevice dev = found.poll(2, TimeUnit.SECONDS);
        BluetoothBridge.stopScan();
        assertEquals(SimBleDevice.NAME, BluetoothBridge.name(dev));
        // The low two bits of the first address octet must read 10, which in a MAC address marks a
        // locally administered unicast address.
        assertEquals(0x02, Integer.parseInt(dev.getAddress().substring(0, 2), 16) & 0x03);
        BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
        // Each event is stored as kind, second string, status, value and data, so index 2 is the
        // status and index 4 the data.
        long token = BluetoothBridge.connect(dev, (kind, uuid, s2, s3, status, value, data) ->
                events.add(new Object[] {kind, s2, status, value, data}));
        assertTrue(token > 0);
        assertEquals(CoreBluetoothCentral.KIND_CONNECTION, events.poll(2, TimeUnit.SECONDS)[0]);
        // Writing kitchen to the label characteristic yields a status of 0, and reading it back
        // returns the same bytes.
        assertTrue(BluetoothBridge.operation(token, CoreBluetoothCentral.OP_WRITE, SimBleDevice.SERVICE, SimBleDevice.LABEL, null, "kitchen".getBytes(), 1));
        assertEquals(0, events.poll(2, TimeUnit.SECONDS)[2]);
        assertTrue(BluetoothBridge.operation(token, CoreBluetoothCentral.OP_READ, SimBleDevice.SERVICE, SimBleDevice.LABEL, null, null, 0));
        assertEquals("kitchen", new String((byte[]) events.poll(2, TimeUnit.SECONDS)[4]));
        // After notifications are enabled on temperature, events are skipped until a KIND_CHANGED
        // one arrives; a null after 2 s fails the check.
        assertTrue(BluetoothBridge.operation(token, CoreBluetoothCentral.OP_NOTIFY, SimBleDevice.SERVICE, SimBleDevice.TEMPERATURE, null, null, 1));
        Object[] e;
        do e = events.poll(2, TimeUnit.SECONDS); while (e != null && (int) e[0] != CoreBluetoothCentral.KIND_CHANGED);
        assertNotNull(e);
        BluetoothBridge.disconnect(token, true);
        // Below target 31 a scan also needs location: without it the scan is refused.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(BluetoothBridge.startScan(null, null));
    }

    @Test
    public void gattServerAdvertisesAndServesACentral() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // A one-element array lets the callback, built before the server exists, reach it once
        // openServer returns.
        BluetoothGattServer[] server = new BluetoothGattServer[1];
        BluetoothGattServerCallback cb = new BluetoothGattServerCallback() {
            @Override public void onServiceAdded(int status, BluetoothGattService s) { calls.add("added " + status); }
            @Override public void onConnectionStateChange(BluetoothDevice d, int status, int state) { calls.add("state " + state); }
            @Override public void onCharacteristicReadRequest(BluetoothDevice d, int req, int off, BluetoothGattCharacteristic c) {
                // Each read request is answered through the server's session with status 0, offset
                // 0 and the bytes "42".
                android.app.MacApkFramework.calvebexSession(server[0]).respond(d, req, 0, 0, "42".getBytes());
            }
            @Override public void onCharacteristicWriteRequest(BluetoothDevice d, int req, BluetoothGattCharacteristic c,
                    boolean prep, boolean needResp, int off, byte[] v) {
                calls.add("write " + new String(v));
                android.app.MacApkFramework.calvebexSession(server[0]).respond(d, req, 0, 0, null);
            }
        };
        // calvebexSession gives the bridge session behind the framework's server object, used here
        // to add services and by the callback to respond.
        server[0] = BluetoothPeripheralBridge.openServer(cb);
        BluetoothPeripheralBridge.Session session = android.app.MacApkFramework.calvebexSession(server[0]);
        UUID svc = UUID.randomUUID(), chr = UUID.randomUUID();
        BluetoothGattService service = new BluetoothGattService(svc, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(chr, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        assertTrue(session.addService(service));
        List<String> adv = new CopyOnWriteArrayList<>();
        AdvertiseCallback acb = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings s) { adv.add("ok"); }
            @Override public void onStartFailure(int code) { adv.add("fail " + code); }
        };
        // A connectable advertisement of the service UUID is expected to succeed.
        BluetoothPeripheralBridge.startAdvertising(new AdvertiseSettings.Builder().setConnectable(true).build(),
                new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(svc)).build(), null, acb);
        // Manufacturer data cannot be advertised.
        AdvertiseCallback other = new AdvertiseCallback() { @Override public void onStartFailure(int code) { adv.add("fail " + code); } };
        BluetoothPeripheralBridge.startAdvertising(new AdvertiseSettings.Builder().build(),
                new AdvertiseData.Builder().addManufacturerData(1, new byte[] {1}).build(), null, other);
        // Advertising results are posted to the main looper, so after a short wait idling it runs
        // the callbacks.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adv.toString(), adv.contains("ok") && adv.contains("fail " + AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED));
        // The peripheral host lists the service UUID among what it advertises.
        assertTrue(CoreBluetoothPeripheral.ADVERTISING.values().contains(svc.toString()));
        // The simulated device visits as a central: it reads (the app answers) and writes.
        for (int i = 0; i < 100 && !calls.contains("write " + SimBleDevice.NAME); i++) Thread.sleep(20);
        // The loop above waits up to 100 × 20 ms = 2 s for the simulated central's write, which
        // carries its name; exactly one central is then connected.
        assertEquals(1, BluetoothPeripheralBridge.connectedDevices().size());
        // The check is containment only, so other calls may appear too; state 2 is
        // BluetoothProfile.STATE_CONNECTED.
        assertTrue(calls.toString(), calls.containsAll(List.of("added 0", "state 2", "write " + SimBleDevice.NAME)));
        BluetoothPeripheralBridge.stopAdvertising(acb);
        // Closing the server and its session disconnects the central.
        server[0].close();
        session.close();
        assertTrue(BluetoothPeripheralBridge.connectedDevices().isEmpty());
    }

    @Test
    public void rfcommLinksLoopbackAndEcho() throws Exception {
        String uuid = UUID.randomUUID().toString();
        // A listener on a random UUID, a client connecting to the local address, and the end
        // accepted within 1000 ms form a loopback link.
        long server = HostBluetooth.rfcommListen("chat", uuid, true);
        long client = HostBluetooth.rfcommConnect(IOBluetoothHost.LOCAL_ADDRESS, uuid, true);
        long accepted = HostBluetooth.rfcommAccept(server, 1000);
        HostBluetooth.rfcommWrite(client, "ping".getBytes(), 0, 4);
        byte[] buf = new byte[8];
        // The read returns only the 4 bytes sent, though the buffer holds 8.
        assertEquals(4, HostBluetooth.rfcommRead(accepted, buf, 0, 8));
        assertEquals("ping", new String(buf, 0, 4));
        // The simulated device echoes on the SPP UUID, so 3 bytes written come back as 3 read.
        long echo = HostBluetooth.rfcommConnect(SimBleDevice.ADDRESS, IOBluetoothHost.SPP, false);
        HostBluetooth.rfcommWrite(echo, "abc".getBytes(), 0, 3);
        assertEquals(3, HostBluetooth.rfcommRead(echo, buf, 0, 8));
        assertEquals(SimBleDevice.ADDRESS, HostBluetooth.rfcommRemoteAddress(echo));
        // With all four closed, the listener included, nobody accepts on that UUID any more, so
        // the next connect throws IOException.
        for (long h : new long[] {client, accepted, server, echo}) HostBluetooth.rfcommClose(h);
        try {
            HostBluetooth.rfcommConnect(IOBluetoothHost.LOCAL_ADDRESS, uuid, true);
            fail("nobody listens any more");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void locationPromptTimesOutUnansweredThenAuthorizesAndDeliversFixes() throws Exception {
        assertTrue(LocationBridge.available());
        // -1 leaves the simulated prompt unanswered.
        CoreLocationHost.sUserAnswer = -1;
        // After 300 ms this thread moves SystemClock 60 s ahead, past the 1000 ms wait, so the
        // unanswered request ends as not determined.
        Thread clock = new Thread(() -> {
            try { Thread.sleep(300); } catch (InterruptedException e) { return; }
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60_000);
        });
        clock.start();
        assertEquals(LocationBridge.AUTH_NOT_DETERMINED, LocationBridge.requestAuthorizationAndWait(1000));
        clock.join();
        // Now the simulated user authorizes, and the wait returns authorized well within 5 s.
        CoreLocationHost.sUserAnswer = LocationBridge.AUTH_AUTHORIZED;
        BlockingQueue<Location> fixes = new LinkedBlockingQueue<>();
        // The sink queues every host location; authorization changes are ignored.
        LocationBridge.setSink(new LocationBridge.Sink() {
            @Override public void onHostLocation(Location l) { fixes.add(l); }
            @Override public void onHostAuthorization(int status, boolean reduced) {}
        });
        assertEquals(LocationBridge.AUTH_AUTHORIZED, LocationBridge.requestAuthorizationAndWait(5000));
        LocationBridge.start(true);
        // Two locations, each within 2 s: the first near latitude 48.8584, the next further north,
        // and the cached one keeps an accuracy of 5.
        Location a = fixes.poll(2, TimeUnit.SECONDS), b = fixes.poll(2, TimeUnit.SECONDS);
        LocationBridge.stop();
        assertEquals(48.8584, a.getLatitude(), 0.001);
        assertTrue(b.getLatitude() > a.getLatitude());
        assertEquals(5f, LocationBridge.cachedFix().getAccuracy(), 0f);
    }

    @Test
    public void audioInputRecordsTheHostToneAndRefusesWithoutPermission() {
        // A nonzero handle means the input opened while RECORD_AUDIO is granted.
        long h = AudioInputBridge.open(8000, 1, 2, 1024);
        assertTrue(h != 0);
        AudioInputBridge.nativeStart(h);
        // 800 samples at 8000 Hz is 0.1 s; a read may return fewer, so the loop keeps reading from
        // the offset reached.
        short[] pcm = new short[800];
        int got = 0;
        while (got < 800) got += AudioInputBridge.nativeReadShorts(h, pcm, got, 800 - got, 500);
        AudioInputBridge.nativeRelease(h);
        // A 440 Hz tone over 0.1 s has 44 cycles with two sign changes each, 88 crossings; the
        // check allows 86 to 90.
        int crossings = 0;
        for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        assertTrue("440 Hz over 0.1 s: " + crossings, crossings >= 86 && crossings <= 90);
        // Without RECORD_AUDIO the same open returns the handle 0.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(0, AudioInputBridge.open(8000, 1, 2, 1024));
    }

    @Test
    public void lePollingScansConnectsAndServesGattWithPermissionChecks() throws Exception {
        assertFalse(HostBluetooth.leAvailable());   // the host radio probe (HostRadios) is not linked here
        // scanStart returns 0 here; scanNext gives the address at index 0 and the name at index 1.
        assertEquals(0, HostBluetooth.scanStart());
        Object[] seen = HostBluetooth.scanNext(1000);
        HostBluetooth.scanStop();
        assertEquals(SimBleDevice.NAME, seen[1]);
        long h = HostBluetooth.gattConnect((String) seen[0], false);
        assertEquals(2, HostBluetooth.gattNext(h, 1000)[2]);
        assertTrue(HostBluetooth.gattDiscover(h));
        // After discovery the services event carries characteristic handles at index 3 and their
        // UUIDs at index 4 in the same order, so a UUID's position gives its handle.
        Object[] svc = HostBluetooth.gattNext(h, 1000);
        assertEquals(HostBluetooth.GATT_SERVICES, svc[0]);
        List<String> uuids = List.of((String[]) svc[4]);
        int label = ((int[]) svc[3])[uuids.indexOf(SimBleDevice.LABEL)], temp = ((int[]) svc[3])[uuids.indexOf(SimBleDevice.TEMPERATURE)];
        // Writing porch to the label handle gives an event whose index 1 is 0; reading then
        // returns the bytes at index 3.
        assertTrue(HostBluetooth.gattWrite(h, 1, label, "porch".getBytes(), true));
        assertEquals(0, HostBluetooth.gattNext(h, 1000)[1]);
        assertTrue(HostBluetooth.gattRead(h, 1, label));
        assertEquals("porch", new String((byte[]) HostBluetooth.gattNext(h, 1000)[3]));
        assertTrue(HostBluetooth.gattNotify(h, temp, true));
        assertEquals(HostBluetooth.GATT_CHAR_CHANGED, HostBluetooth.gattNext(h, 1000)[0]);
        // Notifications are refused on the label characteristic, unlike temperature.
        assertFalse(HostBluetooth.gattNotify(h, label, true));
        assertTrue(HostBluetooth.gattMtu(h, 517));
        // The MTU event reports 185, not the 517 requested.
        assertEquals(185, HostBluetooth.gattNext(h, 1000)[2]);
        HostBluetooth.gattClose(h);
        // After close the handle yields no more events, and connecting to an unknown address
        // returns 0 instead of a handle.
        assertNull(HostBluetooth.gattNext(h, 10));
        assertEquals(0, HostBluetooth.gattConnect("02:00:00:00:00:99", false));
        // The host APK's own grants: scan results below target 29 need fine or coarse location.
        HostBluetooth.enforceScan("app");
        // enforceScan passes with every grant; results stay allowed with coarse location alone and
        // are refused once neither location permission is granted.
        assertTrue(HostBluetooth.scanResultsAllowed());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(HostBluetooth.scanResultsAllowed());
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(HostBluetooth.scanResultsAllowed());
        // With BLUETOOTH_CONNECT denied above, enforceConnect throws SecurityException.
        assertThrows(SecurityException.class, () -> HostBluetooth.enforceConnect("app"));
    }
}
