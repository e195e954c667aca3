package app.hardware;

import app.device.DeviceInfo2;
import app.hardware.arduino.message.HardwareMessage;
import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;
import app.hardware.task.AddExternalDeviceTask;
import app.hardware.task.DataParseTask;
import app.hardware.task.DataReportTask;
import app.hardware.task.DataSendTask;
import app.hardware.task.RemoveAllArduinoDevicesTask;
import app.hardware.task.RemoveAllCameraTask;
import app.hardware.task.RemoveAllNfcScanDevicesTask;
import app.protocol.PacketQueue;
import ashy.earl.common.app.App;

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
        App.getAppContext().sendBroadcast(intent);
    }

    private static DeviceRegistry sInstance;
    private final MessageQueue queue = new MessageQueue();
    private final MessageLoop loop = new MessageLoop(queue);

    /**
     * The registry's changes run in order as hardware tasks on its own worker thread, started
     * with the instance.
     */
    public static synchronized DeviceRegistry getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceRegistry() {
            };
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    sInstance.loop.loop();
                }
            }, "device-registry-thread");
            worker.start();
        }
        return sInstance;
    }

    private void post(HardwareMessage message) {
        queue.push(message);
        synchronized (loop) {
            loop.notify();
        }
    }

    public void addDevice(DeviceInfo2 device) {
        post(new AddExternalDeviceTask(device));
    }

    /**
     * Reports the whole device list to the server and broadcasts it.
     */
    public void register(String serialId, String content) {
        post(new app.hardware.task.ReportV3sEventTask(serialId, content));
    }

    public void refresh() {
        post(new DataReportTask());
    }

    /**
     * Removes the serial (Arduino) devices and resets dirty, so they can be added again.
     */
    public void clear() {
        post(new RemoveAllArduinoDevicesTask());
    }

    // A USB collection in the input-device process: cameras are dropped first, then the HID
    // devices, and the collected list is sent to the main process at the end.
    public void beginCollect() {
        post(new RemoveAllCameraTask());
    }

    public void clearDevices() {
        post(new RemoveAllNfcScanDevicesTask());
    }

    public void endCollect() {
        post(new DataSendTask());
    }

    /**
     * Takes the device list sent by endCollect in another process (JSON under "PROCESS_NFC").
     */
    public void processNfc(String json) {
        post(new DataParseTask(json));
    }

}
