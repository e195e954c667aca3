// Stand-in for OpenNI 1.x's Java wrapper (org.openni, with its native libraries; no registry serves it):
// only the members the depth-camera code calls. The sensor's frames come from the run (see Context).
package org.openni;

/** The sensor device node of the context. */
public class Device {
    private final Context context;

    private Device(Context context) {
        this.context = context;
    }

    public static Device create(Context context) throws GeneralException {
        return new Device(context);
    }

    public DeviceIdentificationCapability getDeviceIdentificationCapability() {
        return new DeviceIdentificationCapability(context.serial);
    }
}
