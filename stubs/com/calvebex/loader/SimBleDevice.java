package com.calvebex.loader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The one remote LE device the Bluetooth stand-ins (CoreBluetoothCentral, IOBluetoothHost) can
 * see: it advertises its name and Environmental Sensing service, and serves a GATT database of a
 * temperature characteristic (read, notify; the reading rises 0.1 degC each time it is sampled)
 * and a writable "label" characteristic that reads back what was last written.
 */
final class SimBleDevice {
    private SimBleDevice() {}

    static final String IDENTIFIER = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";
    static final String ADDRESS = "02:CB:00:00:00:01";
    static final String NAME = "CalveBex Thermo";
    static final String SERVICE = "0000181a-0000-1000-8000-00805f9b34fb";
    static final String TEMPERATURE = "00002a6e-0000-1000-8000-00805f9b34fb";
    static final String LABEL = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    /** BluetoothGattCharacteristic property bits. */
    static final int PROP_READ = 0x02, PROP_WRITE = 0x08, PROP_NOTIFY = 0x10;
    static final int RSSI = -52;

    /** characteristic uuid -> properties, in handle order (handles 1, 2, ...). */
    static final Map<String, Integer> CHARACTERISTICS = new LinkedHashMap<>();
    static {
        CHARACTERISTICS.put(TEMPERATURE, PROP_READ | PROP_NOTIFY);
        CHARACTERISTICS.put(LABEL, PROP_READ | PROP_WRITE);
    }

    private static int sCentiDegrees = 2150;
    private static byte[] sLabel = "thermo".getBytes(StandardCharsets.UTF_8);

    /** The advertisement: flags, complete local name, complete 16-bit service list. */
    static byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        out.writeBytes(new byte[] {3, 0x03, 0x1a, 0x18});
        return out.toByteArray();
    }

    static boolean advertises(String[] services) {
        if (services == null || services.length == 0) return true;
        for (String s : services) if (SERVICE.equalsIgnoreCase(s)) return true;
        return false;
    }

    /** The characteristic's value now; null for an unknown one. */
    static synchronized byte[] read(String characteristic) {
        if (TEMPERATURE.equalsIgnoreCase(characteristic)) {
            int v = sCentiDegrees;
            sCentiDegrees += 10;
            return new byte[] {(byte) v, (byte) (v >> 8)};
        }
        return LABEL.equalsIgnoreCase(characteristic) ? sLabel.clone() : null;
    }

    /** False when the characteristic cannot be written. */
    static synchronized boolean write(String characteristic, byte[] value) {
        if (!LABEL.equalsIgnoreCase(characteristic) || value == null || value.length > 20) return false;
        sLabel = value.clone();
        return true;
    }
}
