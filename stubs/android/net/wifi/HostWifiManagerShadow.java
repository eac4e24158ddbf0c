package android.net.wifi;

import android.content.Intent;
import android.net.DhcpInfo;

import com.calvebex.loader.HostRadios;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host framework's WifiManager, which answers an app's Wi-Fi state, connection
 * info, scan and DHCP info from the host's Wi-Fi ({@link HostRadios}). Where the host has no
 * answer (its natives unbound) Robolectric's stays.
 */
@Implements(WifiManager.class)
public class HostWifiManagerShadow extends ShadowWifiManager {

    @Implementation
    @Override
    protected int getWifiState() {
        int state = HostRadios.wifiState();
        return state < 0 ? super.getWifiState() : state;
    }

    @Implementation
    @Override
    protected boolean isWifiEnabled() {
        return getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /** From {ssid, bssid, ipv4, rssi, link speed, frequency}; disconnected when the host has none. */
    @Implementation
    @Override
    protected WifiInfo getConnectionInfo() {
        if (HostRadios.wifiState() < 0) return super.getConnectionInfo();
        String[] c = HostRadios.wifiConnection();
        WifiInfo info = new WifiInfo();
        if (c == null || c.length < 6) {
            info.setSupplicantState(SupplicantState.DISCONNECTED);
            return info;
        }
        info.setSSID(WifiSsid.fromBytes(c[0].getBytes(StandardCharsets.UTF_8)));
        info.setBSSID(c[1]);
        try {
            info.setInetAddress(InetAddress.getByName(c[2]));
        } catch (UnknownHostException e) {
            // no address
        }
        info.setRssi(Integer.parseInt(c[3]));
        info.setLinkSpeed(Integer.parseInt(c[4]));
        info.setFrequency(Integer.parseInt(c[5]));
        info.setNetworkId(0);
        info.setSupplicantState(SupplicantState.COMPLETED);
        return info;
    }

    /** From {ssid, bssid, rssi, frequency} per network. */
    @Implementation
    @Override
    protected List<ScanResult> getScanResults() {
        String[] r = HostRadios.wifiScanResults();
        if (r == null) return super.getScanResults();
        List<ScanResult> out = new ArrayList<>();
        for (int i = 0; i + 3 < r.length; i += 4) {
            ScanResult s = new ScanResult();
            s.SSID = r[i];
            s.BSSID = r[i + 1];
            s.level = Integer.parseInt(r[i + 2]);
            s.frequency = Integer.parseInt(r[i + 3]);
            s.capabilities = "[ESS]";
            out.add(s);
        }
        return out;
    }

    /** A started scan completes at once: the app gets SCAN_RESULTS_AVAILABLE_ACTION. */
    @Implementation
    @Override
    protected boolean startScan() {
        if (!HostRadios.wifiStartScan()) return false;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        return true;
    }

    /** From {ip, gateway, netmask, dns1, dns2, server, lease}. */
    @Implementation
    @Override
    protected DhcpInfo getDhcpInfo() {
        int[] d = HostRadios.wifiDhcp();
        if (d == null || d.length < 7) return super.getDhcpInfo();
        DhcpInfo info = new DhcpInfo();
        info.ipAddress = d[0];
        info.gateway = d[1];
        info.netmask = d[2];
        info.dns1 = d[3];
        info.dns2 = d[4];
        info.serverAddress = d[5];
        info.leaseDuration = d[6];
        return info;
    }
}
