/*
 * Immutable record of a device seen on a network: its MAC, its parent's MAC, a tag, a signal
 * strength and a numeric role. The byte-array constructor turns both addresses into hex text
 * through HexUtil, so both constructors store addresses as strings. parseDeviceType and
 * deviceTypeName map between role names and the codes 1 root, 2 router and 3 device.
 */
package app.device2;

import util.HexUtil;

public class ExternalDevice {
    public final String macAddress;
    public final String macFatherAddress;
    public final String tag;
    public final int rssi;
    /*
    1: root
    2: router
    3: device
     */
    public final int deviceType;

    public static int parseDeviceType(String deviceTypeName) {
        if ("device".equals(deviceTypeName)) {
            return 3;
        } else if ("router".equals(deviceTypeName)) {
            return 2;
        } else if ("root".equals(deviceTypeName)) {
            return 1;
        } else {
            // Unknown or null names fall back to 3, so parsing never fails; for example, "gateway"
            // yields device.
            return 3;
        }
    }

    public static String deviceTypeName(int deviceType) {
        switch (deviceType) {
            case 1:
                return "root";
            case 2:
                return "router";
            case 3:
                return "device";
        }
        // Codes outside 1 to 3 print as "unknow-" plus the code, so 7 gives "unknow-7";
        // parseDeviceType never returns such codes.
        return "unknow-" + deviceType;
    }

    public ExternalDevice(byte[] macAddress, byte[] macFatherAddress, String tag, int rssi, int deviceType) {
        this.macAddress = HexUtil.toHexString(macAddress);
        this.macFatherAddress = HexUtil.toHexString(macFatherAddress);
        this.tag = tag;
        this.rssi = rssi;
        this.deviceType = deviceType;
    }

    public ExternalDevice(String macAddress, String macFatherAddress, String tag, int rssi, int deviceType) {
        this.macAddress = macAddress;
        this.macFatherAddress = macFatherAddress;
        this.tag = tag;
        this.rssi = rssi;
        this.deviceType = deviceType;
    }

    @Override
    public String toString() {
        // The type is printed in its name form, so code 2 shows as type=router.
        return "V3sExternalDevice{" +
                "macAddress='" + macAddress + '\'' +
                ", macFatherAddress='" + macFatherAddress + '\'' +
                ", tag='" + tag + '\'' +
                ", rssi=" + rssi +
                ", type=" + deviceTypeName(deviceType) +
                '}';
    }
}
