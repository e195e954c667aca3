/*
 * Turns every registered device into JSON under the PROCESS_NFC key and broadcasts it as a string
 * extra on the com.android.hardware.MULTI_PROCESS action. It uses the same top-level array key
 * that DataParseTask reads.
 */
package app.hardware.task;

import app.hardware.arduino.message.HardwareMessage;
import android.content.Intent;
import app.device.DeviceInfo2;
import app.hardware.DeviceRegistry;
import ashy.earl.common.app.App;
import hardware.HardwareLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSendTask implements HardwareMessage {

    @Override
    public void execute() {
        HardwareLog.logInfo("Hardware", "[DataSendTask][doWork()][Start]");
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        HardwareLog.logInfo("Hardware", "[DataSendTask][doWork][Device Size]" + DeviceRegistry.devices.size());
        // An empty registry still sends a broadcast, which carries an empty array.
        for (DeviceInfo2 device : DeviceRegistry.devices) {
            jsonArray.put(device.toJson());
        }
        try {
            // A JSONException here is only printed, and the broadcast still goes out.
            jsonObject.put("PROCESS_NFC", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HardwareLog.logInfo("Hardware", "[DataSendTask][doWork()][Collection Message Successful]" + jsonObject.toString());
        Intent intent = new Intent();
        intent.setAction("com.android.hardware.MULTI_PROCESS");
        intent.putExtra("PROCESS_NFC", jsonObject.toString());
        App.getAppContext().sendBroadcast(intent);
        HardwareLog.logInfo("Hardware", "[DataSendTask][doWork()][Send Broadcast Successful]");
    }
}
