package com.calvebex.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.HostBluetoothShadows;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.location.HostLocationManagerShadow;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.HostMediaShadows;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.Surface;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The app's stock calls reaching the host bridges through the host's routing shadows, in the host
 * launcher's looper mode (which also gives these tests their own sandbox: the bridges' statics,
 * such as the device cache, hold objects shadowed by the shadows of the sandbox that made them).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = {HostBluetoothShadows.Adapter.class, HostBluetoothShadows.LeScanner.class,
        HostBluetoothShadows.Device.class, HostBluetoothShadows.Gatt.class, HostBluetoothShadows.Manager.class,
        HostBluetoothShadows.GattServer.class, HostBluetoothShadows.LeAdvertiser.class,
        HostBluetoothShadows.Socket.class, HostBluetoothShadows.ServerSocket.class,
        android.view.HostSurfaceShadows.Surfaces.class, android.view.HostSurfaceShadows.Textures.class,
        HostLocationManagerShadow.class, HostMediaShadows.Record.class, HostMediaShadows.Player.class,
        HostMediaShadows.Texture.class})
public class HostRoutingTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        MediaNatives.load();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the main looper until the condition holds (events come from the host's threads). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void leScanFindsTheSimulatedDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(adapter.isEnabled());
        assertEquals(BluetoothAdapter.STATE_ON, adapter.getState());
        List<ScanResult> results = new CopyOnWriteArrayList<>();
        ScanCallback cb = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult r) { results.add(r); }
        };
        adapter.getBluetoothLeScanner().startScan(List.of(new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(SimBleDevice.SERVICE)).build()), new ScanSettings.Builder().build(), cb);
        await(() -> !results.isEmpty());
        adapter.getBluetoothLeScanner().stopScan(cb);
        ScanResult r = results.get(0);
        assertEquals(SimBleDevice.NAME, r.getScanRecord().getDeviceName());
        assertEquals(ParcelUuid.fromString(SimBleDevice.SERVICE), r.getScanRecord().getServiceUuids().get(0));
        assertEquals(SimBleDevice.RSSI, r.getRssi());
    }

    @Test
    public void connectGattDiscoversReadsWritesAndIsNotified() throws Exception {
        BluetoothDevice dev = BluetoothBridge.device(SimBleDevice.IDENTIFIER, SimBleDevice.NAME);
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        BluetoothGattCallback cb = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) { events.add("state " + state); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) { events.add("discovered " + status); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { events.add("wrote " + status); }
            @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
                events.add("read " + new String(v));
            }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { events.add("changed"); }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { events.add("mtu " + mtu); }
        };
        BluetoothGatt gatt = dev.connectGatt(app, false, cb);
        assertEquals("state 2", events.poll(2, TimeUnit.SECONDS));
        assertTrue(gatt.discoverServices());
        assertEquals("discovered 0", events.poll(2, TimeUnit.SECONDS));
        BluetoothGattService svc = gatt.getService(UUID.fromString(SimBleDevice.SERVICE));
        BluetoothGattCharacteristic label = svc.getCharacteristic(UUID.fromString(SimBleDevice.LABEL));
        assertEquals(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, label.getProperties());
        assertEquals(0, gatt.writeCharacteristic(label, "porch".getBytes(), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT));
        assertEquals("wrote 0", events.poll(2, TimeUnit.SECONDS));
        assertTrue(gatt.readCharacteristic(label));
        assertEquals("read porch", events.poll(2, TimeUnit.SECONDS));
        assertTrue(gatt.requestMtu(517));
        assertEquals("mtu 185", events.poll(2, TimeUnit.SECONDS));
        assertTrue(gatt.setCharacteristicNotification(svc.getCharacteristic(UUID.fromString(SimBleDevice.TEMPERATURE)), true));
        assertEquals("changed", events.poll(2, TimeUnit.SECONDS));
        // The label cannot notify: the host refuses.
        assertFalse(gatt.setCharacteristicNotification(label, true));
        gatt.disconnect();
        String e;
        do e = events.poll(2, TimeUnit.SECONDS); while (e != null && !e.equals("state 0"));
        assertEquals("state 0", e);
        gatt.close();
    }

    @Test
    public void openGattServerAdvertisesAndTheRemoteCentralVisits() throws Exception {
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothGattServer[] server = new BluetoothGattServer[1];
        List<String> calls = new CopyOnWriteArrayList<>();
        server[0] = manager.openGattServer(app, new BluetoothGattServerCallback() {
            @Override public void onServiceAdded(int status, BluetoothGattService s) { calls.add("added " + status); }
            @Override public void onConnectionStateChange(BluetoothDevice d, int status, int state) { calls.add("state " + state); }
            @Override public void onCharacteristicReadRequest(BluetoothDevice d, int req, int off, BluetoothGattCharacteristic c) {
                calls.add("read");
                server[0].sendResponse(d, req, 0, 0, "21.5".getBytes());
            }
            @Override public void onCharacteristicWriteRequest(BluetoothDevice d, int req, BluetoothGattCharacteristic c,
                    boolean prepared, boolean needsResponse, int off, byte[] v) {
                calls.add("write " + new String(v));
                server[0].sendResponse(d, req, 0, 0, null);
            }
            @Override public void onDescriptorWriteRequest(BluetoothDevice d, int req, android.bluetooth.BluetoothGattDescriptor desc,
                    boolean prepared, boolean needsResponse, int off, byte[] v) { calls.add("subscribe " + v[0]); }
        });
        UUID svc = UUID.randomUUID(), chr = UUID.randomUUID();
        BluetoothGattService service = new BluetoothGattService(svc, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(chr, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new android.bluetooth.BluetoothGattDescriptor(UUID.fromString(SimBleDevice.CCCD),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(c);
        assertTrue(server[0].addService(service));
        await(() -> calls.contains("added 0"));
        assertEquals(List.of(service), server[0].getServices());
        List<String> adv = new CopyOnWriteArrayList<>();
        AdvertiseCallback acb = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings s) { adv.add("ok"); }
        };
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().startAdvertising(new AdvertiseSettings.Builder()
                .setConnectable(true).build(), new AdvertiseData.Builder().addServiceUuid(new ParcelUuid(svc)).build(), acb);
        await(() -> adv.contains("ok"));
        assertTrue(CoreBluetoothPeripheral.ADVERTISING.containsValue(svc.toString()));
        // The simulated device connects as a central, reads, writes and subscribes.
        await(() -> calls.contains("subscribe 1"));
        assertEquals(List.of("added 0", "state 2", "read", "write " + SimBleDevice.NAME, "subscribe 1"), calls);
        assertEquals(1, manager.getConnectedDevices(BluetoothProfile.GATT_SERVER).size());
        BluetoothDevice remote = manager.getConnectedDevices(BluetoothProfile.GATT_SERVER).get(0);
        assertEquals(BluetoothProfile.STATE_CONNECTED, manager.getConnectionState(remote, BluetoothProfile.GATT_SERVER));
        assertEquals(0, server[0].notifyCharacteristicChanged(remote, c, false, "22.0".getBytes()));
        assertEquals("22.0", new String(CoreBluetoothPeripheral.Central.BY_ID.get(SimBleDevice.IDENTIFIER).notifications.get(0)));
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser().stopAdvertising(acb);
        server[0].close();
        assertTrue(manager.getConnectedDevices(BluetoothProfile.GATT_SERVER).isEmpty());
    }

    @Test
    public void rfcommServerAndClientSocketsTalkThroughTheHost() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        UUID uuid = UUID.randomUUID();
        android.bluetooth.BluetoothServerSocket listener = adapter.listenUsingRfcommWithServiceRecord("chat", uuid);
        android.bluetooth.BluetoothSocket client = adapter.getRemoteDevice(IOBluetoothHost.LOCAL_ADDRESS)
                .createRfcommSocketToServiceRecord(uuid);
        client.connect();
        android.bluetooth.BluetoothSocket accepted = listener.accept(1000);
        assertTrue(client.isConnected());
        assertEquals(IOBluetoothHost.LOCAL_ADDRESS, accepted.getRemoteDevice().getAddress());
        client.getOutputStream().write("ping".getBytes());
        byte[] buf = new byte[8];
        assertEquals(4, accepted.getInputStream().read(buf));
        assertEquals("ping", new String(buf, 0, 4));
        listener.close();
        accepted.close();
        client.close();
        // The simulated device's serial port echoes.
        android.bluetooth.BluetoothSocket echo = adapter.getRemoteDevice(SimBleDevice.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString(IOBluetoothHost.SPP));
        echo.connect();
        echo.getOutputStream().write("abc".getBytes());
        assertEquals(3, echo.getInputStream().read(buf));
        assertEquals("abc", new String(buf, 0, 3));
        echo.close();
        assertFalse(echo.isConnected());
    }

    @Test
    public void requestLocationUpdatesGetsTheHostFixes() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        List<Location> fixes = new CopyOnWriteArrayList<>();
        LocationListener l = fixes::add;
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, l, Looper.getMainLooper());
        await(() -> fixes.size() >= 2);
        lm.removeUpdates(l);
        assertEquals(LocationManager.GPS_PROVIDER, fixes.get(0).getProvider());
        assertEquals(48.8584, fixes.get(0).getLatitude(), 0.001);
        assertTrue(fixes.get(1).getLatitude() > fixes.get(0).getLatitude());
        assertEquals(5f, lm.getLastKnownLocation(LocationManager.GPS_PROVIDER).getAccuracy(), 0f);
    }

    @Test
    public void audioRecordReadsTheHostTone() {
        int min = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 2048));
        assertEquals(AudioRecord.STATE_INITIALIZED, rec.getState());
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log, true));
        short[] pcm = new short[800];
        try {
            rec.startRecording();
            assertEquals(800, rec.read(pcm, 0, 800));
        } finally {
            System.setErr(err);
        }
        // CALVEBEX_AUDIO_TRACE: the first hit names the app's call.
        assertTrue(log.toString(), log.toString().contains("[audio-trace] AudioRecord.start #1  from " + getClass().getName()));
        rec.stop();
        rec.release();
        int crossings = 0;
        for (int i = 1; i < pcm.length; i++) if ((pcm[i - 1] < 0) != (pcm[i] < 0)) crossings++;
        assertTrue("440 Hz over 0.1 s: " + crossings, crossings >= 86 && crossings <= 90);
    }

    /** Plays one clip onto a SurfaceView (its holder's surface) and one onto a TextureView (its texture), as apps do. */
    public static class Video extends android.app.Activity {
        final List<String> events = new CopyOnWriteArrayList<>();
        android.view.SurfaceView surfaceView;
        android.view.TextureView textureView;

        MediaPlayer play(int... rgbs) throws Exception {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(ViewsMediaTest.gifClip(8, 8, rgbs).getPath());
            mp.setLooping(true);
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            return mp;
        }

        @Override protected void onCreate(android.os.Bundle b) {
            super.onCreate(b);
            android.widget.LinearLayout root = new android.widget.LinearLayout(this);
            surfaceView = new android.view.SurfaceView(this);
            surfaceView.getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
                @Override public void surfaceCreated(android.view.SurfaceHolder h) {
                    try {
                        MediaPlayer mp = play(0x00FF00);
                        mp.setDisplay(h);
                        mp.prepare();
                        mp.start();
                    } catch (Exception e) { events.add(e.toString()); }
                }
                @Override public void surfaceChanged(android.view.SurfaceHolder h, int f, int w, int hh) { events.add("changed " + w + "x" + hh); }
                @Override public void surfaceDestroyed(android.view.SurfaceHolder h) {}
            });
            textureView = new android.view.TextureView(this);
            textureView.setSurfaceTextureListener(new android.view.TextureView.SurfaceTextureListener() {
                @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                    st.setOnFrameAvailableListener(t -> events.add("frame available"));
                    try {
                        MediaPlayer mp = play(0x0000FF);
                        mp.setSurface(new Surface(st));
                        mp.prepare();
                        mp.start();
                    } catch (Exception e) { events.add(e.toString()); }
                }
                @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {}
                @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) { return true; }
                @Override public void onSurfaceTextureUpdated(SurfaceTexture st) {}
            });
            root.addView(surfaceView, new android.widget.LinearLayout.LayoutParams(40, 20));
            root.addView(textureView, new android.widget.LinearLayout.LayoutParams(40, 20));
            setContentView(root);
        }
    }

    @Test
    public void mediaPlayersPlayOntoASurfaceViewAndATextureViewInThePresentedFrame() throws Exception {
        ActivityHost.track(app, null);
        Video[] started = new Video[1];
        new android.os.Handler(Looper.getMainLooper()).post(() -> started[0] = org.robolectric.Robolectric.buildActivity(Video.class).setup().get());
        await(() -> started[0] != null);
        Video v = started[0];
        await(() -> v.events.contains("frame available"));
        assertTrue(v.events.toString(), v.events.contains("changed 40x20"));
        android.graphics.Bitmap onView = android.app.MacApkFramework.calvebexShownFrame(v.surfaceView);
        android.graphics.Bitmap onTexture = android.app.MacApkFramework.calvebexShownFrame(v.textureView.getSurfaceTexture());
        // Shown on the view at its size; the texture's clip cropped to the view's 2:1 shape.
        assertEquals(40, onView.getWidth());
        assertEquals(0xFF0000FF, onTexture.getPixel(4, 2));
        assertEquals(8, onTexture.getWidth());
        assertEquals(4, onTexture.getHeight());
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(log, true));
        try { assertTrue(HostInput.command("frame")); } finally { System.setErr(err); }
        assertTrue(log.toString(), log.toString().contains("SurfaceView frame  x1") && log.toString().contains("TextureView frame  x1"));
    }
}
