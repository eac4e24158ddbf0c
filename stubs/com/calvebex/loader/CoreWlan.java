// Stand-in for the host's Wi-Fi (macOS CoreWLAN) behind HostRadios' Wi-Fi natives. This machine has
// no Wi-Fi radio to ask, so its own network link stands for the Wi-Fi network: the first interface
// that is up, not loopback and has an IPv4 address is the connection (its name the SSID, its
// hardware address the BSSID), and its routes and resolver give the DHCP info. Nothing is canned:
// with no such interface Wi-Fi reports disabled and disconnected.
package com.calvebex.loader;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CoreWlan {
    /** WifiManager.WIFI_STATE_DISABLED / _ENABLED. */
    private static final int DISABLED = 1, ENABLED = 3;

    private CoreWlan() {}

    /** The up, non-loopback interfaces with an IPv4 address, in the system's order. */
    private static List<NetworkInterface> links() {
        List<NetworkInterface> out = new ArrayList<>();
        try {
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (n.isUp() && !n.isLoopback() && !n.isVirtual() && ipv4(n) != null) out.add(n);
            }
        } catch (SocketException | NullPointerException none) {
            // no interfaces to list
        }
        return out;
    }

    private static InterfaceAddress ipv4(NetworkInterface n) {
        for (InterfaceAddress a : n.getInterfaceAddresses()) if (a.getAddress() instanceof Inet4Address) return a;
        return null;
    }

    private static String mac(NetworkInterface n) {
        byte[] hw;
        try {
            hw = n.getHardwareAddress();
        } catch (SocketException gone) {
            hw = null;
        }
        if (hw == null || hw.length == 0) return "02:00:00:00:00:00";
        StringBuilder b = new StringBuilder();
        for (byte x : hw) b.append(b.length() == 0 ? "" : ":").append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    /** The link's signal in dBm: the kernel's level for a wireless interface, else a wired link's full signal. */
    private static int rssi(NetworkInterface n) {
        try {
            for (String line : Files.readAllLines(Path.of("/proc/net/wireless"))) {
                String[] f = line.trim().split("[\\s:]+");
                if (f.length > 3 && f[0].equals(n.getName())) return (int) Float.parseFloat(f[3]);
            }
        } catch (IOException | RuntimeException notWireless) {
            // not a wireless link
        }
        return -30;
    }

    /** The link's speed in Mbps as the kernel reports it, else -1 (unknown). */
    private static String speed(NetworkInterface n) {
        try {
            return String.valueOf(Math.max(-1, Integer.parseInt(Files.readString(Path.of("/sys/class/net", n.getName(), "speed")).trim())));
        } catch (IOException | RuntimeException unknown) {
            return "-1";
        }
    }

    static int nativeWifiState() { return links().isEmpty() ? DISABLED : ENABLED; }

    /** {ssid, bssid, ipv4, rssi, link speed Mbps, frequency MHz (-1: unknown)}, or null when disconnected. */
    static String[] nativeWifiConnection() {
        List<NetworkInterface> links = links();
        if (links.isEmpty()) return null;
        NetworkInterface n = links.get(0);
        return new String[] {n.getName(), mac(n), ipv4(n).getAddress().getHostAddress(), String.valueOf(rssi(n)), speed(n), "-1"};
    }

    /** {ssid, bssid, rssi, frequency} for each network in range: each link of this machine. */
    static String[] nativeWifiScanResults() {
        List<String> out = new ArrayList<>();
        for (NetworkInterface n : links()) Collections.addAll(out, n.getName(), mac(n), String.valueOf(rssi(n)), "-1");
        return out.toArray(new String[0]);
    }

    /** A scan reads the interfaces afresh; there is nothing to start. */
    static boolean nativeWifiStartScan() { return !links().isEmpty(); }

    /** {ip, gateway, netmask, dns1, dns2, server, lease seconds} as Android's little-endian ints, or null. */
    static int[] nativeWifiDhcp() {
        List<NetworkInterface> links = links();
        if (links.isEmpty()) return null;
        NetworkInterface n = links.get(0);
        InterfaceAddress a = ipv4(n);
        int prefix = a.getNetworkPrefixLength();
        int mask = Integer.reverseBytes(prefix == 0 ? 0 : -1 << (32 - prefix));
        int gateway = 0;
        try {
            // /proc/net/route: the default route's gateway, already in little-endian hex.
            for (String line : Files.readAllLines(Path.of("/proc/net/route"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length > 2 && f[0].equals(n.getName()) && f[1].equals("00000000"))
                    gateway = (int) Long.parseLong(f[2], 16);
            }
        } catch (IOException | RuntimeException noRoutes) {
            // no route table on this host
        }
        int[] dns = new int[2];
        int k = 0;
        try {
            for (String line : Files.readAllLines(Path.of("/etc/resolv.conf"))) {
                String[] f = line.trim().split("\\s+");
                if (k < 2 && f.length > 1 && f[0].equals("nameserver") && f[1].matches("[0-9.]+"))
                    dns[k++] = le(InetAddress.getByName(f[1]));
            }
        } catch (IOException | RuntimeException noResolver) {
            // no resolver file on this host
        }
        return new int[] {le(a.getAddress()), gateway, mask, dns[0], dns[1], gateway, 0};
    }

    private static int le(InetAddress a) {
        byte[] b = a.getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
