package app.hardware;

import app.device.DeviceInfo2;
import app.protocol.PacketQueue;
import app.context.AppContext;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Process-wide static device state; nothing here synchronizes access to the list or flags.
 */
public abstract class DeviceRegistry {

    public enum DeviceType2 {
        USB_HID_NFC,
        USB_HID_SCAN,
        SERIAL,
        SERIAL2USB,
        USB_CAMERA,
        USB_HID_CALL,
        OTHER
    }

    public static List<DeviceInfo2> devices = new ArrayList<>();
    public static boolean dirty = false;

    public static PacketQueue cache = new PacketQueue(10);
    public static boolean enabled = false;

    public static JSONArray toJsonArray() {
        JSONArray ret = new JSONArray();
        for (DeviceInfo2 deviceInfo : devices) {
            ret.put(deviceInfo.toJson());
        }
        return ret;
    }

    /**
     * Sends the whole current list, not a change set, as one JSON string under the content extra.
     */
    public static void broadcastState() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("action.com.dorsazo.hardware.localdevicestate");
        intent.putExtra("content", toJsonArray().toString());
        AppContext.context.sendBroadcast(intent);
    }

}
