package android.bluetooth;

import static com.calvebex.loader.CoreBluetoothCentral.*;

import android.app.MacApkFramework;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.calvebex.loader.BluetoothBridge;
import com.calvebex.loader.BluetoothPeripheralBridge;
import com.calvebex.loader.HostBluetooth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the patched framework's routing of the stock Bluetooth classes to the host
 * bridges: the adapter's state and LE scan go to BluetoothBridge (scan results reach the
 * ScanCallback on the main thread, parsed with ScanRecord.parseFromBytes), connectGatt and the
 * BluetoothGatt calls go to BluetoothBridge.connect/operation/disconnect with the host's GattSink
 * kinds turned into BluetoothGattCallback calls (on the bridge's event thread, as stock delivers
 * them on a binder thread), and openGattServer, the GATT server, the GATT_SERVER device queries
 * and the LE advertiser go to BluetoothPeripheralBridge, and RFCOMM sockets and listeners go to
 * HostBluetooth. Install the nested shadows with
 * {@code @Config(shadows = ...)}.
 */
public final class HostBluetoothShadows {
    private HostBluetoothShadows() {}

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected int getState() { return BluetoothBridge.state(); }

        @Implementation
        @Override
        protected boolean isEnabled() { return BluetoothBridge.isEnabled(); }

        @Implementation
        protected BluetoothLeAdvertiser getBluetoothLeAdvertiser() { return BluetoothPeripheralBridge.createAdvertiser(); }

        @Implementation
        @Override
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            BluetoothServerSocket s = ShadowBluetoothServerSocket.newInstance(BluetoothSocket.TYPE_RFCOMM, true, true, new ParcelUuid(uuid));
            ServerSocket shadow = Shadow.extract(s);
            shadow.uuid = uuid;
            shadow.handle = HostBluetooth.rfcommListen(name, uuid.toString(), true);
            return s;
        }
    }

    @Implements(BluetoothLeScanner.class)
    public static class LeScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback cb) {
            Handler main = new Handler(Looper.getMainLooper());
            String[] services = filters == null ? null : filters.stream().map(ScanFilter::getServiceUuid)
                    .filter(Objects::nonNull).map(Object::toString).toArray(String[]::new);
            boolean started = BluetoothBridge.startScan(services, new BluetoothBridge.ScanSink() {
                @Override public void found(BluetoothDevice d, byte[] adv, int rssi, boolean connectable) {
                    main.post(() -> cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(d, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos())));
                }
                @Override public void failed(int error) { main.post(() -> cb.onScanFailed(error)); }
            });
            if (!started) main.post(() -> cb.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
        }

        @Implementation
        @Override
        protected void stopScan(ScanCallback cb) { BluetoothBridge.stopScan(); }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context c, boolean auto, BluetoothGattCallback cb) { return connect(cb); }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context c, boolean auto, BluetoothGattCallback cb, int transport) { return connect(cb); }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context c, boolean auto, BluetoothGattCallback cb, int transport, int phy) {
            return connect(cb);
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context c, boolean auto, BluetoothGattCallback cb, int transport, int phy,
                Handler handler) {
            return connect(cb);
        }

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket s = ReflectionHelpers.callConstructor(BluetoothSocket.class, ClassParameter.from(int.class, BluetoothSocket.TYPE_RFCOMM),
                    ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, true),
                    ClassParameter.from(BluetoothDevice.class, device), ClassParameter.from(int.class, -1),
                    ClassParameter.from(ParcelUuid.class, new ParcelUuid(uuid)));
            ((Socket) Shadow.extract(s)).uuid = uuid;
            return s;
        }

        private BluetoothGatt connect(BluetoothGattCallback cb) {
            BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
            Gatt g = Shadow.extract(gatt);
            g.gatt = gatt;
            g.callback = cb;
            g.token = BluetoothBridge.connect(device, g::event);
            return g.token == 0 ? null : gatt;
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        private volatile BluetoothGatt gatt;
        private volatile BluetoothGattCallback callback;
        private volatile long token;
        private final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();

        /** One host GattSink event, as the stock BluetoothGatt hands its binder callbacks on. */
        private void event(int kind, String uuid, String secondary, String tertiary, int status, int value, byte[] data) {
            BluetoothGattCharacteristic c = kind == KIND_SERVICE ? null : characteristic(uuid, secondary);
            switch (kind) {
                case KIND_CONNECTION -> callback.onConnectionStateChange(gatt, status, value);
                case KIND_SERVICE -> {
                    BluetoothGattService s = getService(UUID.fromString(uuid));
                    if (s == null) services.add(s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY));
                    c = new BluetoothGattCharacteristic(UUID.fromString(secondary), value, 0);
                    if (tertiary != null) c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(tertiary), 0));
                    s.addCharacteristic(c);
                }
                case KIND_DISCOVERED -> callback.onServicesDiscovered(gatt, status);
                case KIND_READ -> {
                    if (c == null) return;
                    if (status == BluetoothGatt.GATT_SUCCESS) c.setValue(data);
                    callback.onCharacteristicRead(gatt, c, data == null ? new byte[0] : data, status);
                }
                case KIND_WRITE -> {
                    if (c == null) return;
                    if (tertiary == null) callback.onCharacteristicWrite(gatt, c, status);
                    else if (c.getDescriptor(CCCD) != null) callback.onDescriptorWrite(gatt, c.getDescriptor(CCCD), status);
                }
                case KIND_CHANGED -> {
                    if (c == null) return;
                    c.setValue(data);
                    callback.onCharacteristicChanged(gatt, c, data);
                }
                case KIND_MTU -> callback.onMtuChanged(gatt, value, status);
                default -> {}
            }
        }

        private BluetoothGattCharacteristic characteristic(String service, String characteristic) {
            BluetoothGattService s = service == null ? null : getService(UUID.fromString(service));
            return s == null || characteristic == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
        }

        private boolean op(int opcode, BluetoothGattCharacteristic c, byte[] value, int write) {
            String service = c == null ? null : c.getService().getUuid().toString();
            return BluetoothBridge.operation(token, opcode, service, c == null ? null : c.getUuid().toString(), null, value, write);
        }

        @Implementation
        @Override
        protected boolean discoverServices() {
            services.clear();
            return op(OP_DISCOVER, null, null, 0);
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() { return new ArrayList<>(services); }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            for (BluetoothGattService s : services) if (s.getUuid().equals(uuid)) return s;
            return null;
        }

        @Implementation
        @Override
        protected boolean readCharacteristic(BluetoothGattCharacteristic c) { return op(OP_READ, c, null, 0); }

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
            return writeCharacteristic(c, c.getValue(), c.getWriteType()) == BluetoothStatusCodes.SUCCESS;
        }

        @Implementation
        @Override
        protected int writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, int writeType) {
            boolean withResponse = writeType != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
            return op(OP_WRITE, c, value, withResponse ? 1 : 0) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
        }

        @Implementation
        @Override
        protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
            return op(OP_NOTIFY, c, null, enable ? 1 : 0);
        }

        @Implementation
        @Override
        protected boolean requestMtu(int mtu) { return BluetoothBridge.operation(token, OP_MTU, null, null, null, null, mtu); }

        @Implementation
        @Override
        protected void disconnect() { BluetoothBridge.disconnect(token, false); }

        @Implementation
        @Override
        protected void close() { BluetoothBridge.disconnect(token, true); }
    }

    @Implements(BluetoothManager.class)
    public static class Manager extends ShadowBluetoothManager {
        @RealObject private BluetoothManager manager;

        @Implementation
        @Override
        protected BluetoothGattServer openGattServer(Context c, BluetoothGattServerCallback cb, int transport) {
            return BluetoothPeripheralBridge.openServer(cb);
        }

        @Implementation
        @Override
        protected BluetoothGattServer openGattServer(Context c, BluetoothGattServerCallback cb, int transport, boolean eatt) {
            return BluetoothPeripheralBridge.openServer(cb);
        }

        @Implementation
        protected List<BluetoothDevice> getConnectedDevices(int profile) {
            return profile == BluetoothProfile.GATT_SERVER ? BluetoothPeripheralBridge.connectedDevices()
                    : Shadow.directlyOn(manager, BluetoothManager.class, "getConnectedDevices", ClassParameter.from(int.class, profile));
        }

        @Implementation
        protected int getConnectionState(BluetoothDevice device, int profile) {
            return profile == BluetoothProfile.GATT_SERVER ? BluetoothPeripheralBridge.connectionState(device)
                    : Shadow.directlyOn(manager, BluetoothManager.class, "getConnectionState",
                            ClassParameter.from(BluetoothDevice.class, device), ClassParameter.from(int.class, profile));
        }

        @Implementation
        @Override
        protected List<BluetoothDevice> getDevicesMatchingConnectionStates(int profile, int[] states) {
            return profile == BluetoothProfile.GATT_SERVER ? BluetoothPeripheralBridge.devicesMatchingConnectionStates(states)
                    : super.getDevicesMatchingConnectionStates(profile, states);
        }
    }

    /** A server from BluetoothPeripheralBridge.openServer talks to its Session; any other stays Robolectric's. */
    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        @RealObject private BluetoothGattServer server;

        private BluetoothPeripheralBridge.Session session() { return MacApkFramework.calvebexSession(server); }

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService s) {
            return session() == null ? super.addService(s) : session().addService(s);
        }

        @Implementation
        @Override
        protected boolean removeService(BluetoothGattService s) {
            return session() == null ? super.removeService(s) : session().removeService(s);
        }

        @Implementation
        @Override
        protected List<BluetoothGattService> getServices() {
            return session() == null ? super.getServices() : session().getServices();
        }

        @Implementation
        @Override
        protected BluetoothGattService getService(UUID uuid) {
            return session() == null ? super.getService(uuid) : session().getService(uuid);
        }

        @Implementation
        @Override
        protected boolean sendResponse(BluetoothDevice d, int requestId, int status, int offset, byte[] value) {
            return session() == null ? super.sendResponse(d, requestId, status, offset, value)
                    : session().respond(d, requestId, status, offset, value);
        }

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice d, BluetoothGattCharacteristic c, boolean confirm, byte[] value) {
            if (session() == null) {
                return Shadow.directlyOn(server, BluetoothGattServer.class, "notifyCharacteristicChanged",
                        ClassParameter.from(BluetoothDevice.class, d), ClassParameter.from(BluetoothGattCharacteristic.class, c),
                        ClassParameter.from(boolean.class, confirm), ClassParameter.from(byte[].class, value));
            }
            return session().notify(d, c, confirm, value) ? BluetoothStatusCodes.SUCCESS : BluetoothStatusCodes.ERROR_UNKNOWN;
        }

        @Implementation
        @Override
        protected void close() {
            if (session() != null) session().close();
            super.close();
        }
    }

    /** An RFCOMM link through HostBluetooth: connect, its streams and close go to the host's natives. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject private BluetoothSocket socket;
        private volatile UUID uuid;
        private volatile long handle;

        private long link() throws IOException {
            long h = handle;
            if (h == 0) throw new IOException("socket closed");
            return h;
        }

        @Implementation
        @Override
        protected void connect() throws IOException {
            handle = HostBluetooth.rfcommConnect(socket.getRemoteDevice().getAddress(), uuid.toString(), true);
        }

        @Implementation
        @Override
        protected boolean isConnected() { return handle != 0; }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) <= 0 ? -1 : b[0] & 0xff;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException { return HostBluetooth.rfcommRead(link(), b, off, len); }
                @Override public int available() throws IOException { return HostBluetooth.rfcommAvailableBytes(link()); }
            };
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override public void write(int b) throws IOException { write(new byte[] {(byte) b}, 0, 1); }
                @Override public void write(byte[] b, int off, int len) throws IOException { HostBluetooth.rfcommWrite(link(), b, off, len); }
            };
        }

        @Implementation
        @Override
        protected void close() {
            long h = handle;
            handle = 0;
            if (h != 0) HostBluetooth.rfcommClose(h);
        }
    }

    /** An RFCOMM listener of HostBluetooth: accept hands each peer's link on as a connected socket. */
    @Implements(BluetoothServerSocket.class)
    public static class ServerSocket extends ShadowBluetoothServerSocket {
        private volatile UUID uuid;
        private volatile long handle;

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            if (handle == 0) throw new IOException("socket closed");
            long h = HostBluetooth.rfcommAccept(handle, timeout);
            BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HostBluetooth.rfcommRemoteAddress(h))
                    .createRfcommSocketToServiceRecord(uuid);
            ((Socket) Shadow.extract(s)).handle = h;
            return s;
        }

        @Implementation
        @Override
        protected void close() {
            long h = handle;
            handle = 0;
            if (h != 0) HostBluetooth.rfcommClose(h);
        }
    }

    @Implements(BluetoothLeAdvertiser.class)
    public static class LeAdvertiser extends ShadowBluetoothLeAdvertiser {
        @Implementation
        @Override
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback cb) {
            BluetoothPeripheralBridge.startAdvertising(settings, data, null, cb);
        }

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData response, AdvertiseCallback cb) {
            BluetoothPeripheralBridge.startAdvertising(settings, data, response, cb);
        }

        @Implementation
        protected void stopAdvertising(AdvertiseCallback cb) { BluetoothPeripheralBridge.stopAdvertising(cb); }
    }
}
