/*
 * Parses a JSON payload whose PROCESS_NFC array lists USB devices, and registers each recognized
 * entry with the device manager. Each entry's type string picks the info class: camera entries
 * become BasicDeviceInfo, and the three HID kinds (NFC, scan, call) become ExtendedDeviceInfo
 * tagged with their type. Once the array has been walked, the manager is told parsing is finished,
 * whether or not any entry was added.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import hdl.DeviceManager;
import app.device.BasicDeviceInfo;
import app.device.ExtendedDeviceInfo;
import app.hardware.DeviceRegistry;
import hardware.HardwareLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParseTask implements HardwareMessage {

    private String json;

    public DataParseTask(String json) {
        this.json = json;
    }

    @Override
    public void execute() {
        // A null payload ends the task early, so onDevicesParsed is never called.
        if (json == null) {
            HardwareLog.logInfo("Hardware", "[DataParseTask()][Value Is Null]");
            return;
        }
        JSONArray devices = null;
        try {
            // Malformed JSON or a missing PROCESS_NFC key leaves devices null, so the guard below
            // returns, again without onDevicesParsed.
            devices = new JSONObject(json).getJSONArray("PROCESS_NFC");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (devices == null) {
            return;
        }
        // A JSONException inside one entry, such as a missing key or a non-object element, skips
        // only that entry and the loop goes on.
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = null;
            try {
                device = devices.getJSONObject(i);
                // The type must equal exactly the string that the enum constant's toString
                // returns, or the entry falls through to the log-only branch.
                String type = device.getString("type");
                if (type.equals(DeviceRegistry.DeviceType2.USB_CAMERA.toString())) {
                    // Java reads all seven string fields before it calls the constructor, so one
                    // absent field throws and drops the whole entry instead of adding part of it.
                    DeviceManager.getInstance().addDevice(new BasicDeviceInfo(device.getString("pname"),
                            device.getString("model"),
                            device.getString("vid"),
                            device.getString("pid"),
                            device.getString("zh_desc"),
                            device.getString("mname"),
                            device.getString("version"),
                            DeviceRegistry.DeviceType2.USB_CAMERA));
                } else if (type.equals(DeviceRegistry.DeviceType2.USB_HID_NFC.toString())) {
                    DeviceManager.getInstance().addDevice(new ExtendedDeviceInfo(device.getString("pname"), device.getString("model"), device.getString("vid"), device.getString("pid"), device.getString("zh_desc"), device.getString("mname"), device.getString("version"), DeviceRegistry.DeviceType2.USB_HID_NFC));
                }else if(type.equals(DeviceRegistry.DeviceType2.USB_HID_SCAN.toString())){
                    DeviceManager.getInstance().addDevice(new ExtendedDeviceInfo(device.getString("pname"), device.getString("model"), device.getString("vid"), device.getString("pid"), device.getString("zh_desc"), device.getString("mname"), device.getString("version"), DeviceRegistry.DeviceType2.USB_HID_SCAN));
                }else if(type.equals(DeviceRegistry.DeviceType2.USB_HID_CALL.toString())){
                    DeviceManager.getInstance().addDevice(new ExtendedDeviceInfo(device.getString("pname"), device.getString("model"), device.getString("vid"), device.getString("pid"), device.getString("zh_desc"), device.getString("mname"), device.getString("version"), DeviceRegistry.DeviceType2.USB_HID_CALL));
                } else {
                    HardwareLog.logInfo("Hardware", "[DataParseTask()][Other Device]");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This is logged as success even when some or all entries were skipped.
        HardwareLog.logInfo("Hardware", "[DataParseTask()][Add Device Successful]");
        DeviceManager.getInstance().onDevicesParsed();
    }
}
