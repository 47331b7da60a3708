/*
 * Stand-in for the device's Wi-Fi service with its access point (hotspot), which SDK 35 and the
 * Robolectric host lack: the hidden calls getWifiApConfiguration, setWifiApEnabled and
 * setWifiApConfiguration that WifiFileShareServer looks up by reflection among this class's own
 * methods. They keep the access point's state and configuration, as a device does; no radio is
 * touched, and the sockets the app opens serve this machine. The DHCP gateway that a joined
 * station sees (the access point's address) is 127.0.0.1. Everything else is Robolectric's
 * ShadowWifiManager. The host (the start and the tests) registers it as the Wi-Fi service.
 */
package device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;

public class AccessPointWifiManager extends WifiManager {
    private WifiConfiguration apConfig = new WifiConfiguration();
    private boolean apEnabled;

    public AccessPointWifiManager(Context context) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                Looper.getMainLooper());
        apConfig.SSID = "AndroidAP";
        apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }

    @Override
    public WifiConfiguration getWifiApConfiguration() {
        return apConfig;
    }

    @Override
    public boolean setWifiApConfiguration(WifiConfiguration config) {
        apConfig = config;
        return true;
    }

    /** Opens the access point, with config when one is given, or closes it. */
    public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (config != null) {
            apConfig = config;
        }
        apEnabled = enabled;
        return true;
    }

    @Override
    public boolean isWifiApEnabled() {
        return apEnabled;
    }

    @Override
    public DhcpInfo getDhcpInfo() {
        DhcpInfo info = new DhcpInfo();
        info.gateway = 0x0100007f; // 127.0.0.1, low byte first
        return info;
    }
}
