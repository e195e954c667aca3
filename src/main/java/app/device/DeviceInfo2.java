/*
 * Describes one attached hardware device as plain strings (names, model, vendor and product ids,
 * description, version) plus a DeviceRegistry.DeviceType2, and turns them into a JSONObject. The
 * constructor routes every value through its setter. toJson reads each one back through its getter
 * and writes it under a short fixed key. Subclasses extend toJson by calling it first and adding
 * keys to the object it returns.
 */
package app.device;

import app.hardware.DeviceRegistry;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo2 {

    /**
     * Keys written by toJson: the description goes under zh_desc, and the product and manufacturer
     * names go under pname and mname.
     */
    private final String pnameKey = "pname";
    private final String mnameKey = "mname";
    private final String modelKey = "model";
    private final String vidKey = "vid";
    private final String pidKey = "pid";
    private final String descKey = "zh_desc";

    private String productName;
    private String manufacturerName;
    private String productId;
    private String vendorId;
    private String description;
    private String version;
    private String model;
    /**
     * Package-private, unlike the other fields, so classes in app.device can read it directly as
     * well as through getType.
     */
    DeviceRegistry.DeviceType2 type;

    private final String versionKey = "version";
    private final String typeKey = "type";
    private final String stateKey = "state";
    private String state;
    private final String detailKey = "detail";

    /**
     * Argument order is productName, model, vid, pid, description, manufacturerName, version,
     * type. The seven Strings compile silently if a caller swaps them. Nulls are accepted.
     */
    public DeviceInfo2(String productName, String model, String vid, String pid, String description, String manufacturerName, String version, DeviceRegistry.DeviceType2 type) {
        this.setVendorId(vid);
        this.setProductId(pid);
        this.setDescription(description);
        this.setProductName(productName);
        this.setManufacturerName(manufacturerName);
        this.setVersion(version);
        this.setType(type);
        this.setModel(model);
    }



    /**
     * Returns a new object on each call. A null value makes org.json's put remove its key, so
     * unset fields, state included, do not appear in the result at all.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(pidKey, getProductId());
            result.put(vidKey, getVendorId());
            result.put(descKey, getDescription());
            result.put(pnameKey, getProductName());
            result.put(mnameKey, getManufacturerName());
            result.put(versionKey, getVersion());
            result.put(modelKey, getModel());
            // The enum constant itself is stored, not a separate name string.
            result.put(typeKey, getType());
            result.put(stateKey, getState());

        } catch (JSONException e) {
            // The exception is only printed. Keys added before it stay in place, and the object is
            // still returned, never null.
            e.printStackTrace();
        }

        return result;
    }

    public String getState() {
        return state;
    }

    public DeviceRegistry.DeviceType2 getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getModel() {
        return model;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductId() {
        return productId;
    }

    public String getVersion() {
        return version;
    }

    public String getVendorId() {
        return vendorId;
    }

    public void setType(DeviceRegistry.DeviceType2 type) {
        this.type = type;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }
}
