/*
 * Connects an app's GATT server and Bluetooth LE advertising calls to native methods. Each Session
 * holds a native server handle and tracks its registered services in maps keyed by service
 * instance and by numeric id. It turns native events, passed through BluetoothBridge.dispatch,
 * into BluetoothGattServerCallback calls. Advertising maps each AdvertiseCallback instance to an
 * Advertisement, so that start, stop and result reports refer to the same entry, and it posts
 * results to the main looper. Static queries combine the connected devices of every open session.
 */
package com.calvebex.loader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BluetoothPeripheralBridge {
    private BluetoothPeripheralBridge() {}

    private static native int nativeState();
    /**
     * Receives the session object itself; openServer treats a returned handle of 0 as failure.
     */
    private static native long nativeOpenServer(Session session);
    private static native void nativeCloseServer(long handle);
    /**
     * The four arrays and the description array are parallel: index i describes the i-th
     * characteristic of the service, and its id is the one the session assigned.
     */
    private static native boolean nativeAddService(
        long handle,
        int serviceId,
        String serviceUuid,
        boolean primary,
        int[] characteristicIds,
        String[] characteristicUuids,
        int[] properties,
        int[] permissions,
        String[] descriptions);
    private static native boolean nativeRemoveService(long handle, int serviceId);
    private static native void nativeClearServices(long handle);
    /**
     * The address is the string BluetoothBridge.identifier gives for the device, the same key the
     * session uses for connectedDevices.
     */
    private static native boolean nativeRespond(
        long handle,
        String address,
        int requestId,
        int status,
        int offset,
        byte[] value);
    private static native boolean nativeNotify(
        long handle,
        String address,
        int characteristicId,
        byte[] value);
    /**
     * startAdvertising treats a positive result as a handle and negates a result of zero or less
     * to get the failure code.
     */
    private static native long nativeStartAdvertising(
        Advertisement advertisement,
        String[] serviceUuids,
        boolean includeName,
        int durationMillis);
    private static native void nativeStopAdvertising(long handle);

    public static final class Session {
        /**
         * addSucceeded is a one-element array, so a flag inside the immutable record can change;
         * onServiceAdded sets it once the native side reports success.
         */
        private record Registration(
            int serviceId,
            BluetoothGattService service,
            int[] characteristicIds,
            boolean[] addSucceeded) {}

        private final BluetoothGattServerCallback callback;
        /**
         * Service ids and characteristic ids share this one counter, starting at 1. For a first
         * service with three characteristics, the characteristics get 1, 2 and 3 and the service
         * gets 4.
         */
        private final AtomicInteger nextIdentifier = new AtomicInteger(1);
        /**
         * Looks services up by the exact instance the app passed in, not by equals.
         */
        private final Map<BluetoothGattService, Registration> registrations =
            new IdentityHashMap<>();
        /**
         * Insertion order is kept, so getServices and getService walk services in registration
         * order.
         */
        private final Map<Integer, Registration> registrationsByServiceIdentifier =
            new LinkedHashMap<>();
        private final Map<Integer, BluetoothGattCharacteristic> characteristicsByIdentifier =
            new LinkedHashMap<>();
        /**
         * Keyed by the address string carried by connection events, and changed only in event and
         * close.
         */
        private final Map<String, BluetoothDevice> connectedDevices = new LinkedHashMap<>();
        /**
         * Volatile so that respond, which takes no lock, sees the current handle; it is 0 after
         * close.
         */
        private volatile long handle;
        private volatile boolean closed;

        Session(BluetoothGattServerCallback callback) {
            this.callback = callback;
        }

        /**
         * Returns true when the native call accepts the request, before the add is confirmed. The
         * service counts as present only after onServiceAdded reports GATT_SUCCESS.
         */
        public synchronized boolean addService(BluetoothGattService service) {
            if (closed || service == null || registrations.containsKey(service)
                || service.getUuid() == null || !service.getIncludedServices().isEmpty()
                || !BluetoothBridge.hasPermission("android.permission.BLUETOOTH_CONNECT")) {
                return false;
            }
            List<BluetoothGattCharacteristic> source = service.getCharacteristics();
            int count = source.size();
            // A service needs between 1 and 128 characteristics; with none or more, nothing is
            // sent to the native side.
            if (count == 0 || count > 128) return false;

            int[] characteristicIds = new int[count];
            int[] properties = new int[count];
            int[] permissions = new int[count];
            String[] uuids = new String[count];
            String[] descriptions = new String[count];
            // Ids are taken inside the loop. A characteristic rejected later still leaves the ids
            // already taken consumed, and they are never handed out again.
            for (int i = 0; i < count; i++) {
                BluetoothGattCharacteristic characteristic = source.get(i);
                int characteristicProperties = characteristic.getProperties();
                int characteristicPermissions = characteristic.getPermissions();
                // Properties must be non-zero and use only READ, WRITE, WRITE_NO_RESPONSE and
                // NOTIFY, and must not combine WRITE with WRITE_NO_RESPONSE. Permissions must use
                // only plain or encrypted read and write. For example, READ|NOTIFY passes, but
                // WRITE|WRITE_NO_RESPONSE fails the last test.
                if (characteristic.getUuid() == null
                    || characteristicProperties == 0
                    || (characteristicProperties
                        & ~(BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0
                    || (characteristicPermissions
                        & ~(BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
                            | BluetoothGattCharacteristic.PERMISSION_WRITE
                            | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED)) != 0
                    || (characteristicProperties
                            & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE)) ==
                        (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                    return false;
                }
                uuids[i] = characteristic.getUuid().toString();
                properties[i] = characteristicProperties;
                permissions[i] = characteristicPermissions;
                // Only two descriptors are allowed: a CCCD with exactly READ|WRITE permission, and
                // a user description with exactly READ permission. Any other descriptor rejects
                // the whole service.
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    if (CCCD.equals(descriptor.getUuid())) {
                        if (descriptor.getPermissions()
                            != (BluetoothGattCharacteristic.PERMISSION_READ
                                | BluetoothGattCharacteristic.PERMISSION_WRITE)) {
                            return false;
                        }
                    } else if (DESCRIPTION.equals(descriptor.getUuid())
                        && descriptor.getPermissions()
                            == BluetoothGattCharacteristic.PERMISSION_READ) {
                        byte[] value = descriptor.getValue();
                        // An entry stays null when the characteristic has no description
                        // descriptor. It becomes the empty string when that descriptor has a null
                        // value.
                        descriptions[i] = value == null
                            ? ""
                            : new String(value, StandardCharsets.UTF_8);
                    } else {
                        return false;
                    }
                }
                characteristicIds[i] = nextIdentifier.getAndIncrement();
            }

            // The service id is taken after all the characteristic ids, so it is always larger
            // than them.
            int serviceIdentifier = nextIdentifier.getAndIncrement();
            Registration registration = new Registration(
                serviceIdentifier,
                service,
                characteristicIds,
                new boolean[1]);
            // All three maps are filled before the native call, so onServiceAdded can find the
            // registration by its id. forget undoes this if the native call refuses.
            registrations.put(service, registration);
            registrationsByServiceIdentifier.put(serviceIdentifier, registration);
            for (int i = 0; i < count; i++) {
                characteristicsByIdentifier.put(characteristicIds[i], source.get(i));
            }
            if (!nativeAddService(
                handle,
                serviceIdentifier,
                service.getUuid().toString(),
                service.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY,
                characteristicIds,
                uuids,
                properties,
                permissions,
                descriptions)) {
                forget(registration);
                return false;
            }
            return true;
        }

        /**
         * Removes the registration from all three service maps; connected devices are not touched.
         */
        private void forget(Registration registration) {
            registrations.remove(registration.service);
            registrationsByServiceIdentifier.remove(registration.serviceId);
            for (int identifier : registration.characteristicIds) {
                characteristicsByIdentifier.remove(identifier);
            }
        }

        /**
         * Fails for a service whose add is still pending or failed, and when the native removal
         * refuses; in those cases the maps are left as they are.
         */
        public synchronized boolean removeService(BluetoothGattService service) {
            Registration registration = registrations.get(service);
            if (closed || registration == null || !registration.addSucceeded[0]
                || !nativeRemoveService(handle, registration.serviceId)) {
                return false;
            }
            forget(registration);
            return true;
        }

        /**
         * Also drops registrations still waiting for onServiceAdded; a late confirmation for them
         * finds no entry and is ignored.
         */
        public synchronized void clearServices() {
            if (closed) return;
            nativeClearServices(handle);
            registrations.clear();
            registrationsByServiceIdentifier.clear();
            characteristicsByIdentifier.clear();
        }

        /**
         * Returns a fresh list of only the confirmed services, in registration order.
         */
        public synchronized List<BluetoothGattService> getServices() {
            List<BluetoothGattService> services = new ArrayList<>();
            for (Registration registration : registrationsByServiceIdentifier.values()) {
                if (registration.addSucceeded[0]) services.add(registration.service);
            }
            return services;
        }

        /**
         * Returns the first confirmed service whose UUID matches. A null uuid never matches,
         * because equals is called on the service's UUID.
         */
        public synchronized BluetoothGattService getService(UUID uuid) {
            for (Registration registration : registrationsByServiceIdentifier.values()) {
                if (registration.addSucceeded[0] && registration.service.getUuid().equals(uuid)) {
                    return registration.service;
                }
            }
            return null;
        }

        public synchronized List<BluetoothDevice> connectedDevices() {
            return new ArrayList<>(connectedDevices.values());
        }

        /**
         * Looks up by BluetoothBridge.identifier, the same key the connection events use.
         */
        public synchronized boolean connected(BluetoothDevice device) {
            return device != null && connectedDevices.containsKey(BluetoothBridge.identifier(device));
        }

        /**
         * Takes no session lock; it relies on the volatile closed flag and handle. Unlike notify,
         * it does not check that the device is connected.
         */
        public boolean respond(
            BluetoothDevice device,
            int requestId,
            int status,
            int offset,
            byte[] value) {
            String address = device == null ? null : BluetoothBridge.identifier(device);
            return address != null
                && !closed
                && BluetoothBridge.hasPermission("android.permission.BLUETOOTH_CONNECT")
                && nativeRespond(handle, address, requestId, status, offset, value);
        }

        /**
         * Only plain notifications are sent: confirm=true is refused. The characteristic is found
         * by an identity scan of characteristicsByIdentifier, so only a registered instance
         * resolves to an id.
         */
        public synchronized boolean notify(
            BluetoothDevice device,
            BluetoothGattCharacteristic characteristic,
            boolean confirm,
            byte[] value) {
            if (closed || confirm || value == null || !connected(device)
                || !BluetoothBridge.hasPermission("android.permission.BLUETOOTH_CONNECT")) {
                return false;
            }
            for (Map.Entry<Integer, BluetoothGattCharacteristic> entry :
                characteristicsByIdentifier.entrySet()) {
                if (entry.getValue() == characteristic) {
                    return nativeNotify(
                        handle,
                        BluetoothBridge.identifier(device),
                        entry.getKey(),
                        value);
                }
            }
            return false;
        }

        /**
         * Safe to call more than once. The handle is zeroed and the session leaves the static set
         * before the native close, so static queries stop seeing it, and after that the cleared
         * maps make every later call fail.
         */
        public synchronized void close() {
            if (closed) return;
            closed = true;
            long server = handle;
            handle = 0;
            sessions.remove(this);
            nativeCloseServer(server);
            registrations.clear();
            registrationsByServiceIdentifier.clear();
            characteristicsByIdentifier.clear();
            connectedDevices.clear();
        }

        /**
         * Runs nothing itself; event is carried out by whatever BluetoothBridge.dispatch runs its
         * task on.
         */
        private void onEvent(
            int kind,
            int identifier,
            int stateOrRequestId,
            String address,
            int status,
            int offsetOrMtu,
            byte[] value) {
            BluetoothBridge.dispatch(() -> event(
                kind,
                identifier,
                stateOrRequestId,
                address,
                status,
                offsetOrMtu,
                value));
        }

        // For connection changes the arguments carry the new state, the status and the MTU;
        // for requests they carry the request id, the response-needed flag and the offset.
        private void event(
            int kind,
            int identifier,
            int stateOrRequestId,
            String address,
            int status,
            int offsetOrMtu,
            byte[] value) {
            // The device is resolved before taking the lock; the callbacks further down are made
            // after releasing it.
            BluetoothDevice device = address == null ? null : BluetoothBridge.device(address, null);
            // Holds the characteristic looked up under the lock so it can be used after the lock
            // is released.
            BluetoothGattCharacteristic[] characteristic = { null };
            synchronized (this) {
                if (closed) return;
                characteristic[0] = characteristicsByIdentifier.get(identifier);
                // For a connection event, state 2 (the value of STATE_CONNECTED) adds the device
                // and any other state removes it. This happens before the callback, so connected()
                // already shows the new state inside onConnectionStateChange.
                if (kind == 2) {
                    if (stateOrRequestId == 2) connectedDevices.put(address, device);
                    else connectedDevices.remove(address);
                }
            }

            switch (kind) {
                case 2 -> {
                    callback.onConnectionStateChange(device, status, stateOrRequestId);
                    // 23 is the default ATT MTU
                    if (stateOrRequestId == BluetoothProfile.STATE_CONNECTED
                        && offsetOrMtu >= 23) {
                        callback.onMtuChanged(device, offsetOrMtu);
                    }
                }
                // Read requests for an unknown characteristic id are dropped with no callback and
                // no response.
                case 3 -> {
                    if (characteristic[0] != null) {
                        callback.onCharacteristicReadRequest(
                            device,
                            stateOrRequestId,
                            offsetOrMtu,
                            characteristic[0]);
                    }
                }
                // Reported as a non-prepared write; status carries the response-needed flag, so
                // any non-zero value means true.
                case 4 -> {
                    if (characteristic[0] != null) {
                        callback.onCharacteristicWriteRequest(
                            device,
                            stateOrRequestId,
                            characteristic[0],
                            false,
                            status != 0,
                            offsetOrMtu,
                            value);
                    }
                }
                // Every kind-5 event is treated as a write to the characteristic's CCCD. The value
                // is stored in that descriptor before the callback, and the event is dropped if
                // the characteristic or its CCCD is missing.
                case 5 -> {
                    if (characteristic[0] == null) return;
                    BluetoothGattDescriptor descriptor = characteristic[0]
                        .getDescriptor(CCCD);
                    if (descriptor == null) return;
                    descriptor.setValue(value);
                    callback.onDescriptorWriteRequest(
                        device,
                        stateOrRequestId,
                        descriptor,
                        false,
                        false,
                        0,
                        value);
                }
                // Handled even for an unknown characteristic id, since that lookup is not used.
                case 6 -> callback.onNotificationSent(device, status);
                default -> {}
            }
        }

        /**
         * On success the registration is marked confirmed; on any other status it is forgotten.
         * onServiceAdded receives the service either way, unless the session has closed or the
         * registration was already removed, in which case no callback is made.
         */
        private void onServiceAdded(int identifier, int status) {
            BluetoothBridge.dispatch(() -> {
                BluetoothGattService service = null;
                synchronized (this) {
                    if (closed) return;
                    Registration registration =
                        registrationsByServiceIdentifier.get(identifier);
                    if (registration == null) return;
                    service = registration.service;
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        registration.addSucceeded[0] = true;
                    } else {
                        forget(registration);
                    }
                }
                callback.onServiceAdded(status, service);
            });
        }
    }

    /**
     * One start request. It is stored in the advertisements map under its callback, and every
     * change is made while holding that map's monitor.
     */
    private static final class Advertisement {
        private final AdvertiseCallback callback;
        private final AdvertiseSettings settings;
        /**
         * Stays 0 until the native start returns a positive handle, so stopAdvertising skips the
         * native stop otherwise.
         */
        private long handle;
        private volatile boolean stopped;
        /**
         * Makes sure at most one start result is reported.
         */
        private boolean completed;

        Advertisement(AdvertiseCallback callback, AdvertiseSettings settings) {
            this.callback = callback;
            this.settings = settings;
        }

        /**
         * The result is ignored once one has been reported, after a stop, or when the map now
         * holds a different Advertisement for this callback. A failure removes the entry so the
         * same callback can start again, and stopped is checked again on the main looper so a stop
         * in between suppresses the report.
         */
        private void onResult(int result) {
            synchronized (advertisements) {
                if (completed || stopped || advertisements.get(callback) != this) {
                    return;
                }
                completed = true;
                if (result != 0) advertisements.remove(callback);
            }
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                if (stopped) return;
                if (result == 0) callback.onStartSuccess(settings);
                else callback.onStartFailure(result);
            });
        }

        /**
         * Removes the entry only if it is still this instance, so a newer start with the same
         * callback keeps its entry.
         */
        private void onStopped() {
            synchronized (advertisements) {
                if (advertisements.get(callback) == this) advertisements.remove(callback);
                stopped = true;
            }
        }
    }

    /**
     * The standard Client Characteristic Configuration (0x2902) and Characteristic User
     * Description (0x2901) descriptor UUIDs.
     */
    private static final UUID CCCD =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DESCRIPTION =
        UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");
    /**
     * Keyed by callback identity and guarded by its own monitor, which Advertisement also uses.
     */
    private static final Map<AdvertiseCallback, Advertisement> advertisements =
        new IdentityHashMap<>();
    /**
     * A concurrent set, so the static queries can iterate it without a lock while sessions open
     * and close.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();

    public static boolean available() {
        return BluetoothBridge.available();
    }

    /**
     * Every Java-side check must pass before the native state is read. If the native library is
     * not linked, the result is false instead of an error.
     */
    public static boolean isEnabled() {
        if (!available()
            || BluetoothBridge.authorization() != 3
            || !BluetoothBridge.isEnabled()) {
            return false;
        }
        try {
            return nativeState() == 5;
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /**
     * Gives the same answer as available().
     */
    public static boolean supportsLegacyAdvertising() {
        return available();
    }

    /**
     * A null callback throws. Missing permission, Bluetooth being off, or a zero native handle
     * give null, and only a session with a real handle is added to the static set.
     */
    public static BluetoothGattServer openServer(
        BluetoothGattServerCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        if (!BluetoothBridge.hasPermission("android.permission.BLUETOOTH_CONNECT") || !isEnabled()) {
            return null;
        }
        Session session = new Session(callback);
        session.handle = nativeOpenServer(session);
        if (session.handle != 0) sessions.add(session);
        return session.handle == 0
            ? null
            : android.app.MacApkFramework.calvebexCreate(session);
    }

    public static BluetoothLeAdvertiser createAdvertiser() {
        return isEnabled() ? android.app.MacApkFramework.calvebexCreate() : null;
    }

    /**
     * Merges devices across sessions by identifier. When two sessions report the same address, the
     * list keeps the position of the first and the device object of the last.
     */
    public static List<BluetoothDevice> connectedDevices() {
        Map<String, BluetoothDevice> devices = new LinkedHashMap<>();
        for (Session session : sessions) {
            for (BluetoothDevice device : session.connectedDevices()) {
                devices.put(BluetoothBridge.identifier(device), device);
            }
        }
        return new ArrayList<>(devices.values());
    }

    /**
     * Only CONNECTED or DISCONNECTED are ever returned; a null device gives DISCONNECTED.
     */
    public static int connectionState(BluetoothDevice device) {
        for (Session session : sessions) {
            if (session.connected(device)) return BluetoothProfile.STATE_CONNECTED;
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Only STATE_CONNECTED in the array matters. For example, {DISCONNECTED, CONNECTED} returns
     * the connected devices, while {CONNECTING} or null returns an empty list.
     */
    public static List<BluetoothDevice> devicesMatchingConnectionStates(int[] states) {
        if (states != null) {
            for (int state : states) {
                if (state == BluetoothProfile.STATE_CONNECTED) return connectedDevices();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Tx power, manufacturer data and service data cannot be advertised; null data counts as
     * supported.
     */
    private static boolean unsupported(AdvertiseData data) {
        return data != null
            && (data.getIncludeTxPowerLevel()
                || data.getManufacturerSpecificData().size() != 0
                || !data.getServiceData().isEmpty());
    }

    /**
     * Null counts as empty; any field set makes the data non-empty.
     */
    private static boolean empty(AdvertiseData data) {
        return data == null
            || (!data.getIncludeDeviceName()
                && !data.getIncludeTxPowerLevel()
                && data.getServiceUuids().isEmpty()
                && data.getManufacturerSpecificData().size() == 0
                && data.getServiceData().isEmpty());
    }

    /**
     * Null arguments throw at once, but every other failure is reported later through
     * onStartFailure, posted to the main looper.
     */
    public static void startAdvertising(
        AdvertiseSettings settings,
        AdvertiseData data,
        AdvertiseData scanResponse,
        AdvertiseCallback callback) {
        if (settings == null || data == null || callback == null) {
            throw new IllegalArgumentException(
                "settings, data and callback cannot be null");
        }
        // A scan response with any content, or non-connectable settings, is rejected before any
        // state is touched.
        if (unsupported(data)
            || !empty(scanResponse)
            || !settings.isConnectable()) {
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onStartFailure(
                AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED));
            return;
        }
        // The whole start runs under the map lock, so a concurrent stopAdvertising or result waits
        // until the handle is stored.
        synchronized (advertisements) {
            if (advertisements.containsKey(callback)) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onStartFailure(
                    AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED));
                return;
            }
            if (!BluetoothBridge.hasPermission("android.permission.BLUETOOTH_ADVERTISE") || !isEnabled()) {
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onStartFailure(
                    AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR));
                return;
            }
            Advertisement advertisement = new Advertisement(callback, settings);
            // The entry goes in before the native call, so that a result reported during the call
            // finds it.
            advertisements.put(callback, advertisement);
            long result = nativeStartAdvertising(
                advertisement,
                data.getServiceUuids().stream()
                    .map(Object::toString)
                    .toArray(String[]::new),
                data.getIncludeDeviceName(),
                settings.getTimeout());
            // Failure codes are never stored as a handle; the handle stays 0 so no native stop is
            // attempted.
            advertisement.handle = Math.max(result, 0);
            if (result <= 0) {
                // The result is negated to get the failure code: -3 gives onResult(3), while 0
                // becomes ADVERTISE_FAILED_INTERNAL_ERROR. onResult takes the same lock again,
                // which Java allows for the thread already holding it.
                advertisement.onResult((int) -result == 0
                    ? AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR
                    : (int) -result);
            }
        }
    }

    /**
     * A callback with no active entry is ignored. Otherwise the entry is removed and marked
     * stopped, so a result already posted is not delivered, and the native stop runs only when a
     * real handle exists.
     */
    public static void stopAdvertising(AdvertiseCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback cannot be null");
        }
        synchronized (advertisements) {
            Advertisement advertisement = advertisements.remove(callback);
            if (advertisement == null) return;
            advertisement.stopped = true;
            if (advertisement.handle != 0) nativeStopAdvertising(advertisement.handle);
        }
    }
}
