/*
 * Turns the device's Wi-Fi access point on or off, building a WifiConfiguration from the caller's
 * SSID, password and cipher. Both openHotspot and closeHotspot end in setApEnabled, which looks up
 * setWifiApEnabled by reflection on each call and falls back to the soft AP methods when that
 * lookup fails. Every failure, a missing WifiManager included, comes back as false rather than as
 * an exception.
 */
package wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import hardware.HardwareLog;

import java.lang.reflect.Method;

/**
 * The box's Wi-Fi hotspot, through which V3s units fetch firmware and images: opened with an SSID,
 * password and cipher, closed again. Uses WifiManager's setWifiApEnabled, or on Android 8 and later
 * its soft AP calls (system APIs the platform-signed program may call).
 */
public class WifiHotspot {
    public enum WifiCipherType {
        WIFICIPHER_NOPASS,
        WIFICIPHER_WPA2
    }

    private static WifiHotspot instance;
    private final WifiManager wifiManager;
    private Handler handler;

    private WifiHotspot(Context context) {
        // Takes the application context, so the process-wide instance doesn't keep alive whichever
        // Context first asked for it.
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Synchronized, so concurrent first calls build one instance; later calls ignore their
     * context.
     */
    public static synchronized WifiHotspot getInstance(Context context) {
        if (instance == null) {
            instance = new WifiHotspot(context);
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean openHotspot(String ssid, String password, WifiCipherType type) {
        WifiConfiguration config = new WifiConfiguration();
        // The SSID is stored exactly as given, with no quotes added.
        config.SSID = ssid;
        // Any other type, null included, gives an open network, and the password is not used.
        if (type == WifiCipherType.WIFICIPHER_WPA2) {
            config.preSharedKey = password;
            config.allowedKeyManagement.set(4); // WPA2_PSK
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        HardwareLog.logInfo("Hardware", "[WifiHotspot][openHotspot()]" + ssid);
        return setApEnabled(config, true);
    }

    public boolean closeHotspot() {
        HardwareLog.logInfo("Hardware", "[WifiHotspot][closeHotspot()]");
        // Closing passes no configuration: the reflective call gets null and stopSoftAp takes
        // none.
        return setApEnabled(null, false);
    }

    public void release() {
        handler = null;
    }

    private boolean setApEnabled(WifiConfiguration config, boolean enabled) {
        if (wifiManager == null) {
            return false;
        }
        try {
            Method m;
            try {
                // getMethod searches the public methods of the runtime class. Only a
                // NoSuchMethodException picks the soft AP path, where startSoftAp runs only if
                // setWifiApConfiguration returned true; exceptions from those calls fall to the
                // outer catch.
                m = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            } catch (NoSuchMethodException e) {
                // Android 8 and later dropped setWifiApEnabled: the soft AP system API replaces it.
                return enabled ? wifiManager.setWifiApConfiguration(config) && wifiManager.startSoftAp(config)
                        : wifiManager.stopSoftAp();
            }
            // invoke returns the hidden method's Boolean, unboxed here as the result.
            return (Boolean) m.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            // Reflection, permission and platform errors all end here as false, after logging.
            HardwareLog.logError("Hardware", "[WifiHotspot][setWifiApEnabled]" + e);
            return false;
        }
    }
}
