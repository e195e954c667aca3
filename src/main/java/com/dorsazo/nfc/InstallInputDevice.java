/*
 * Turns the key events of a keyboard-style scanner or NFC reader into one scanned string and
 * broadcasts it. Each key event goes to handleKey: the start key opens a fresh buffer, ordinary
 * keys append their display character, and the end key (or keycode 23) flushes the buffer. On
 * flush the text goes to InputEventManager unless the device type is "dispatch", then to
 * sendScanBroadcast. That method sends an Android broadcast, a meal-call broadcast for a few fixed
 * devices, and a HardwareBroadcaster event. scanBuffer is the only state kept between calls and is
 * null whenever no scan is open.
 */
package com.dorsazo.nfc;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import ashy.earl.common.app.App;

import hardware.HardwareBroadcaster;
import hardware.HardwareLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作为输入设备的扫码/NFC设备, 把按键事件拼接成扫码内容并广播出去
 */
class InstallInputDevice {

    /**
     * Vendor and product ids sent as "vid" and "pid" in the broadcasts when this object is the
     * device passed to handleKey.
     */
    int vendorId;
    int productId;


    /**
     * A value of "dispatch" skips the InputEventManager submission, and any value containing "NFC"
     * routes the hardware event to the NFC channel.
     */
    String deviceType;


    /**
     * Only used when greater than zero; with zero or less there is no start key and the buffer is
     * opened by the first ordinary character.
     */
    private int startKeyCode;
    private int endKeyCode;

    /**
     * JSON array of keycodes dropped before the start and end checks; null or empty ignores
     * nothing.
     */
    private JSONArray ignoreKeycodes;
    /**
     * Holds the characters of the scan in progress; an end key that arrives while it is null sends
     * nothing.
     */
    private StringBuilder scanBuffer;

    InstallInputDevice(int vendorId, int productId, int startKeyCode, int endKeyCode, String deviceType, JSONArray ignoreKeycodes) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.startKeyCode = startKeyCode;
        this.endKeyCode = endKeyCode;
        this.deviceType = deviceType;
        this.ignoreKeycodes = ignoreKeycodes;
    }


    /**
     * 扫码广播
     */
    private void sendScanBroadcast(String data, int vId, int pId, String type) {
        Log.d("InstallInputDevice", "[DorsazoInputDevice][sendBoardCast][keyboard]");

        // An empty scan, such as an end key straight after the start key, returns before any
        // broadcast, so the call broadcast is skipped too.
        if(TextUtils.isEmpty(data)){
            return;
        }

        Intent scanIntent = new Intent();
        scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        scanIntent.putExtra("vid", vId);
        scanIntent.putExtra("pid", pId);
        scanIntent.putExtra("content", data);
        scanIntent.putExtra("device_type", type);
        scanIntent.setAction("action.inputevent.askeyboard");
        App.requireContext().sendBroadcast(scanIntent);
        // 兼容方案，扫码也来一波叫号
        sendCallBroadcast(data, vId, pId);

        // Chosen by substring: a type such as "USB_NFC" goes to the NFC channel and every other
        // type goes to SCAN.
        if (type.contains("NFC")) {
            HardwareBroadcaster.broadcastDevice("NFC", type, data);
        } else {
            HardwareBroadcaster.broadcastDevice("SCAN", type, data);
        }


    }


    /**
     * 兼容扫码叫号（只接入一些特定的设备做兼容）
     */
    private void sendCallBroadcast(String data, int vid, int pid) {
        // Only these three fixed vid/pid pairs get a call broadcast; other devices leave the
        // method without doing anything.
        if ((vid == 14648 && pid == 4224) || (vid == 1256 && pid == 28705) || (vid == 9354 && pid == 5774)) {
            HardwareLog.logInfo("Hardware", "[DorsazoInputDevice][Device All Accept]");
            if (TextUtils.isEmpty(data)) {
                return;
            }
            // 数据过滤 只要3个字符
            if (data.length() > 3) {
                // Keeps the last three characters, so "A12345" becomes "345", while "7" stays "7".
                data = data.substring(data.length() - 3);
                HardwareLog.logInfo("Hardware", "[DorsazoInputDevice][Filter]:" + data);
            }
            String consent = "请" + data + "号取餐!";

            JSONObject callIntentObject = new JSONObject();
            try {
                callIntentObject.put("cmd", "wddzp_calling_change");
                JSONObject notes = new JSONObject();
                notes.put("voice_switch", "on");
                notes.put("voice_delay_tm", 0);
                notes.put("voice_conent", consent);
                notes.put("no1_ready", data);
                notes.put("no2_wait", "-1");
                notes.put("no2_ready", "-1");
                callIntentObject.put("notes", notes);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            String callContent = callIntentObject.toString();
            Log.d("InstallInputDevice", "[DorsazoInputDevice][sendBoardCast][Call]" + callContent);
            Intent callIntent = new Intent();
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.putExtra("vid", vid);
            callIntent.putExtra("pid", pid);

            callIntent.putExtra("content", callContent);
            callIntent.putExtra("device_type", deviceType);

            callIntent.setAction("com.dorsazo.askeyboard.call");
            App.requireContext().sendBroadcast(callIntent);

            // Third channel for the call, carrying the same JSON text as the intent.
            HardwareBroadcaster.broadcastDevice("CALL", deviceType, callContent);
        }

    }

    /**
     * 对象转json
     */
    static JSONObject toJson(InstallInputDevice device) {
        // Returns null for a null device, so callers must handle null.
        if (device == null) {
            return null;
        }

        JSONObject deviceObject = new JSONObject();
        try {
            deviceObject.put("vendorId", device.vendorId);
            deviceObject.put("productId", device.productId);
            deviceObject.put("startCode", device.startKeyCode);
            deviceObject.put("endCode", device.endKeyCode);
            deviceObject.put("deviceType", device.deviceType);
            // With a null array, Android's JSONObject.put removes the key, so "ignoreKeycodes" is
            // absent from the output.
            deviceObject.put("ignoreKeycodes", device.ignoreKeycodes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return deviceObject;
    }

    private boolean isIgnoredKeyCode(int keyCode) {
        if (ignoreKeycodes == null) {
            return false;
        }
        int len = ignoreKeycodes.length();
        if (len < 1) {
            return false;
        }
        for (int i = 0; i < len; i++) {
            try {
                // A non-numeric entry makes getInt throw; it is logged and the loop goes on to
                // later entries.
                if (keyCode == ignoreKeycodes.getInt(i)) {
                    return true;
                }
            } catch (JSONException e) {
                HardwareLog.logInfo("Hardware", "[InstallInputDevice][JSONException]" + e.toString());
            }
        }
        return false;
    }


    /**
     * 处理扫码
     */
    void handleKey(KeyEvent event, InstallInputDevice installInputDevice) {
        // Order matters: ignored keys are checked first, so a keycode that is both ignored and the
        // end code never ends a scan.
        int keyCOde = event.getKeyCode();

        Log.d("InstallInputDevice","[InstallInputDevice][handleKey] keyCode :"+keyCOde+" EndCode:"+endKeyCode);
        if (isIgnoredKeyCode(keyCOde)) {
            Log.d("InstallInputDevice","[InstallInputDevice][handleKey] isIgnoreKeyCode ");
            return;
        }

        // 开始位置按键的keyCode
        if (startKeyCode > 0 && keyCOde == startKeyCode) {
            Log.d("InstallInputDevice","[InstallInputDevice][handleKey] is start KeyCode");
            // Replaces any partial buffer, discarding text typed before the start key.
            scanBuffer = new StringBuilder();
            return;
        }
        // 结尾位置按键的keyCode, 23 也作为结束键
        if (keyCOde == endKeyCode || keyCOde == 23) {
            if (scanBuffer == null) {
                return;
            }
            // Trimming drops surrounding whitespace, so labels " 123 " yield "123".
            String data = scanBuffer.toString().trim();
            Log.d("InstallInputDevice","[InstallInputDevice][handleKey] scan:"+data);
            // With a null device the buffer is still cleared, but nothing is submitted or
            // broadcast.
            if (installInputDevice != null) {
                if(!"dispatch".equals(installInputDevice.deviceType) ){
                    InputEventManager.getInstance().submitKey(data);
                }

                // 广播
                sendScanBroadcast(data, installInputDevice.vendorId, installInputDevice.productId,installInputDevice.deviceType);
            }
            scanBuffer = null;
            return;
        }
        // 拼接字符
        if (scanBuffer == null) {
            scanBuffer = new StringBuilder();
        }
        // Example: keys labelled 1, 2, 3 then the end code produce "123".
        scanBuffer.append(event.getDisplayLabel());

    }
}
