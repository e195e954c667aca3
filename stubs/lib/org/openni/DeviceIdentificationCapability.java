// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** The sensor's name, vendor data and serial number. */
public class DeviceIdentificationCapability {
    private final String serial;

    DeviceIdentificationCapability(String serial) {
        this.serial = serial;
    }

    /**
     * These are fixed strings; OpenNI reads them from the device.
     */
    public String getDeviceName() { return "Astra"; }
    public String getVendorSpecificData() { return "Orbbec"; }
    public String getSerialNumber() { return serial; }
}
