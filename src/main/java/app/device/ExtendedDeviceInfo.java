/*
 * A DeviceInfo2 with no extra fields: the constructor forwards all eight values unchanged, and
 * toJson returns the base JSON without adding any keys.
 */
package app.device;

import app.hardware.DeviceRegistry;

import org.json.JSONObject;

public class ExtendedDeviceInfo extends DeviceInfo2 {

    public ExtendedDeviceInfo(String productName, String model, String vid, String pid, String description, String manufacturerName, String version, DeviceRegistry.DeviceType2 type) {
        super(productName,model,vid,pid,description,manufacturerName,version,type);
    }

    @Override
    public JSONObject toJson() {
        JSONObject result =  super.toJson();

        return result;
    }

}
