/*
 * A DeviceInfo2 that also keeps firmware and firmwareVersion strings. toJson builds the base JSON
 * first and then adds the firmware value under the "firmware" key.
 */
package app.device;

import app.hardware.DeviceRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareDeviceInfo extends DeviceInfo2 {

    private String firmware;
    private String firmwareVersion;

    /**
     * The two firmware values follow the eight base arguments, which keep the base class order.
     */
    public FirmwareDeviceInfo(String productName, String model, String vid, String pid, String description, String manufacturerName, String version, DeviceRegistry.DeviceType2 type, final String firmware, final String firmwareVersion) {
        super(productName,model,vid,pid,description,manufacturerName,version,type);
        this.firmware = firmware;
        this.firmwareVersion = firmwareVersion;
    }


    private String getFirmware() {
        return firmware;
    }

    @Override
    public JSONObject toJson() {
        JSONObject result = super.toJson();
        try {
            // A null firmware leaves the key out, because put removes the mapping for a null
            // value.
            result.put("firmware", getFirmware());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
