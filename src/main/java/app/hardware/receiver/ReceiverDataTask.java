/*
 * Turns one chunk of bytes, read from a serial, USB or radio link and tagged with a device-type
 * code, into application events. execute hands the raw bytes to ZigbeeManager while that link is
 * connected, recognises an RFID identification header, and otherwise calls dispatchData.
 * dispatchData routes by type to parsers for distance and presence sensor lines, card readers,
 * key-call frames, radar packets and Zigbee frames. Partial input is joined across instances
 * through static buffers in AppState and DisplayScaleConfig. Results leave as remote-listener
 * callbacks, system or local broadcasts, AppState fields and one-time DeviceRegistry entries.
 */
package app.hardware.receiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.hardware.arduino.message.BaseReceiver;

import app.hardware.arduino.ArduinoController;
import ashy.earl.common.app.App;
import app.device.FirmwareDeviceInfo;
import app.doorset.DoorsetManager;
import hardware.HardwareBroadcaster;
import hardware.HardwareLog;
import hdl.DeviceManager;
import app.device2.ExternalDevice;
import app.device2.PointSet;
import app.device2.PolarPoint;
import app.hardware.DeviceRegistry;
import app.screen.ScreenClient2;
import state.AppState;
import util.HexUtil;
import app.hardware2.UsbManager2;
import app.hardware2.ZigbeeManager;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.hardware.arduino.service.ExternalDeviceService;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收任务总表
 */
public class ReceiverDataTask extends BaseReceiver {

    /**
     * Shared by every instance and created lazily by getHandler on its own thread. Its only
     * message, what = 1, puts Zigbee back into protocol mode ten seconds after the latest
     * penetrate traffic.
     */
    private static Handler handler;
    /**
     * Raw bytes for this task; execute forwards or parses them without changing them.
     */
    private byte[] data;
    /**
     * Selects the parser in dispatchData. execute may change it to 2 or 3 when the bytes carry an
     * RFID identification header. Type 5 sends the bytes to the key-call parsers without
     * converting them to text.
     */
    private int deviceType;

    /**
     * Keeps the caller's array reference, not a copy, so the caller must not refill that array
     * before the task has run.
     */
    public ReceiverDataTask(byte[] data, int deviceType) {
        this.data = data;
        this.deviceType = deviceType;
    }

    /**
     * Called by handleEbtData once the shared buffer holds exactly nine bytes starting with 0xFB;
     * bytes 1 to 8 are the module's own MAC. The hex form goes to in-process receivers through
     * sendMacAddress and to ZigbeeManager, and the buffer is cleared so the next frame starts
     * fresh.
     */
    private void parseMacAddress2(List<Byte> recieverBuffer) {
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][parseMacAddress()]");

        // The list holds boxed bytes, so it is copied into a primitive array before
        // System.arraycopy can slice it.
        byte[] data = new byte[recieverBuffer.size()];
        for (int i = 0; i < recieverBuffer.size(); i++) {
            data[i] = recieverBuffer.get(i);
        }
        byte[] macBytes = new byte[8];
        System.arraycopy(data, 1, macBytes, 0, 8);
        String mac = HexUtil.toHexString(macBytes);
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][parseMacAddress()][mac Address]" + mac);
        sendMacAddress(mac);
        ZigbeeManager.getInstance().addMacAddress(mac);
        recieverBuffer.clear();
    }

    /**
     * Runs when a 14-byte frame starting 0x66 completes in protocol mode. Any pending revert
     * message is removed before a new one is posted, so at most one is pending, due ten seconds
     * after the latest call. When it fires, handleTimerMessage restores protocol mode.
     */
    private void startPenetrate(List<Byte> recieverBuffer) {
        Handler handler = getHandler();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 10 * 1000);

        ZigbeeManager.getInstance().setMode(true);
        ZigbeeManager.mode = ZigbeeManager.ZigbeeMode.Penetrate;
    }

    /**
     * Answers a penetrate-mode packet with a 26-byte description of this node, wrapped by
     * sendFrame. Index 0 is the Zigbee type, 1 to 8 the name bytes, 9 to 16 the own MAC, 17 to 24
     * the parent MAC and 25 the RSSI taken from the last received byte. Each reply also pushes the
     * protocol-mode revert ten seconds further out.
     */
    private void buildResponse(List<Byte> recieverBuffer) {
        Handler handler = getHandler();
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 10 * 1000);

        // handleEbtData returns before calling this when the buffer is empty, so size() - 1 is a
        // valid index.
        byte rssi = recieverBuffer.get(recieverBuffer.size() - 1);
        ZigbeeManager zigbeeManager = ZigbeeManager.getInstance();
        byte[] result = new byte[]{(byte) zigbeeManager.getZigbeeType(), 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, rssi};
        byte[] zbName = zigbeeManager.getZigbeeName().getBytes();
        // Names longer than eight bytes are cut to fit indices 1 to 8. Shorter names leave the
        // remaining bytes at zero; a three-byte name, for example, fills 1 to 3 and leaves 4 to 8
        // at 0.
        if (zbName.length > 0) {
            System.arraycopy(zbName, 0, result, 1, Math.min(zbName.length, 8));
        }
        byte[] mac = HexUtil.hexToBytes(zigbeeManager.getMac());
        // A MAC string that does not decode to exactly eight bytes is skipped. Its slot stays
        // zero, so later fields keep their fixed offsets.
        if (mac != null && mac.length == 8) {
            System.arraycopy(mac, 0, result, 9, 8);
        }
        byte[] pmac = HexUtil.hexToBytes(zigbeeManager.getParentMac());
        if (pmac != null && pmac.length == 8) {
            System.arraycopy(pmac, 0, result, 17, 8);
        }
        sendFrame(result, (byte) 0, (byte) 0);
    }

    /**
     * 转发CSR人体存在状态
     */
    private void notifyPersonState(String personState) {
        // The state text must parse as an integer. Every registered listener hears the raw value,
        // including values other than 0 and 1. The system broadcast is edge-triggered: it is sent
        // only when the value flips personDetected, so a run of 1s produces a single intent.
        int ps = Integer.parseInt(personState);
        AppState.personState = ps;

        // Locking the callback list keeps two threads from interleaving their begin and finish
        // calls. finishBroadcast must follow every beginBroadcast, which is why it sits after the
        // loop and outside the per-listener catch.
        synchronized (ExternalDeviceService.mCallbacks) {
            int N = ExternalDeviceService.mCallbacks.beginBroadcast();
            // A RemoteException from one listener is printed, and the loop carries on with the
            // remaining listeners.
            for (int i = 0; i < N; i++) {
                try {
                    ExternalDeviceService.mCallbacks.getBroadcastItem(i).onButtonState(ps);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            ExternalDeviceService.mCallbacks.finishBroadcast();

        }

        if (ps == 1) {
            if (AppState.personDetected == false) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.PERSONSTATE");
                intent.putExtra("personState", "1");
                App.getAppContext().sendBroadcast(intent);
                AppState.personDetected = true;
            }
        } else if (ps == 0) {
            if (AppState.personDetected == true) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.PERSONSTATE");
                intent.putExtra("personState", "0");
                App.getAppContext().sendBroadcast(intent);
                AppState.personDetected = false;
            }
        }
    }

    /**
     * distanceMode picks the delivery policy: 0 forwards every reading to listeners, 1 throttles
     * readings, and 2 turns a reading into an in-range or out-of-range edge. Other modes deliver
     * nothing but still set status. The text must parse as a float whenever a mode actually uses
     * it.
     */
    private void notifyDistance(String distacne1) {
        if (AppState.distanceMode == 0) {
            synchronized (ExternalDeviceService.mCallbacks) {
                int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(Float.valueOf(distacne1));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                ExternalDeviceService.mCallbacks.finishBroadcast();
            }

        } else if (AppState.distanceMode == 1) {
            // Each reading that is held back increments distanceCount. A reading is delivered once
            // the count has reached the threshold, and the count then resets. With threshold 3 the
            // count goes 1, 2, 3 and the fourth reading is delivered, so one reading in threshold
            // + 1 gets through.
            if (AppState.distanceCount >= AppState.distanceThreshold) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SUPERSONICWAVE");
                intent.putExtra("distance", Float.valueOf(distacne1));
                App.getAppContext().sendBroadcast(intent);

                AppState.distanceCount = 0;
                synchronized (ExternalDeviceService.mCallbacks) {
                    int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(Float.valueOf(distacne1));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    ExternalDeviceService.mCallbacks.finishBroadcast();
                }

            } else {
                AppState.distanceCount = AppState.distanceCount + 1;
            }
        } else if (AppState.distanceMode == 2) {
            // The gate does nothing unless rangeMax exceeds rangeMin. Both bounds are inclusive:
            // with min 0.5 and max 2.0, a reading of 2.0 counts as in range. Intents and
            // onSensorState fire only when inRange flips, so a stream of in-range readings
            // produces a single 1.
            if (AppState.rangeMax > AppState.rangeMin) {
                float distance = Float.valueOf(distacne1);
                if (AppState.rangeMin <= distance && distance <= AppState.rangeMax) {
                    if (AppState.inRange == false) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.SUPERSONICWAVE");
                        intent.putExtra("personState", "1");
                        App.getAppContext().sendBroadcast(intent);
                        AppState.inRange = true;
                        synchronized (ExternalDeviceService.mCallbacks) {
                            int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                try {
                                    ExternalDeviceService.mCallbacks.getBroadcastItem(i).onSensorState(1);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            ExternalDeviceService.mCallbacks.finishBroadcast();
                        }
                    }
                } else {
                    if (AppState.inRange == true) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.SUPERSONICWAVE");
                        intent.putExtra("personState", "0");
                        App.getAppContext().sendBroadcast(intent);
                        AppState.inRange = false;
                        synchronized (ExternalDeviceService.mCallbacks) {
                            int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                            for (int i = 0; i < N; i++) {
                                try {
                                    ExternalDeviceService.mCallbacks.getBroadcastItem(i).onSensorState(0);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            ExternalDeviceService.mCallbacks.finishBroadcast();

                        }
                    }
                }
            }
        }
        // Set whatever the mode, marking the sensor as delivering data.
        AppState.status = 1;
    }

    /**
     * Handles a complete frame of at least 14 bytes starting FF 66 or 66 FF; handleEbtData checks
     * the length before calling. Bytes 3 to 10 are the target MAC, byte 11 the command and byte 13
     * a command argument, and the payload begins at 14. Commands other than 0x01, 0x02, 0x03 and
     * 0x05 are ignored.
     */
    private void handlePrivateProtocol(byte[] history) {
        byte[] target_mac = new byte[8];
        System.arraycopy(history, 3, target_mac, 0, 8);
        String target_mac_hex = HexUtil.toHexString(target_mac);
        HardwareLog.logInfo("Hardware", "[privateProtocol()] cmd: "
                + history[11] + ", serial:" + target_mac_hex);

        switch (history[11]) {
            case 0x01: {
                HardwareLog.logInfo("Hardware", "[privateProtocol()]: Update V3s QR");
                // The MAC is forwarded over USB only if DeviceManager knows it. Unknown targets
                // are logged and dropped.
                if (DeviceManager.getInstance().findDevice(target_mac_hex) == null) {
                    HardwareLog.logInfo("Hardware", "[privateProtocol()]: V3s Device Don't Belong This Screen");
                    break;
                }
                UsbManager2.getInstance().sendBytes(target_mac);
                break;
            }
            case 0x02: {
                HardwareLog.logInfo("Hardware", "[privateProtocol()]: Update Android Display");
                if (!DeviceManager.getInstance().belongsToThisScreen(target_mac_hex)) {
                    HardwareLog.logInfo("Hardware", "[privateProtocol()]: V3s Device Don't Belong This Screen Or V3s Device Is Order_Screen");
                    break;
                }
                // Masking with 0xFF reads the serial as 0 to 255, so byte 0xC8 gives 200 instead
                // of -56.
                int serial = (history[13] & 0xFF);
                HardwareLog.logInfo("Hardware", "[privateProtocol()] Serial_Id: " + target_mac_hex + "" + serial);
                DoorsetManager.getInstance().updateDisplay(serial);
                break;
            }
            case 0x03: {
                ExternalDevice externalDevice;
                HardwareLog.logInfo("Hardware", "[privateProtocol()]: Get V3sDevices info");
                byte rssi = history[13];
                // A payload longer than 26 bytes is logged, but its first fields are still parsed.
                // A frame shorter than 39 bytes is rejected because index 38 would be out of
                // range. In a 40-byte frame the name is at 14 to 21, the MAC at 22 to 29, the
                // parent MAC at 30 to 37 and the type at 38.
                if (history.length - 14 > 26) {
                    HardwareLog.logError("Hardware", "[privateProtocol]: data length error[" + (history.length - 14)
                        + "], should be 26 data:" + HexUtil.toHexString(history));
                }
                if (history.length < 39) {
                    HardwareLog.logError("Hardware", "[privateProtocol]: data length error[" + (history.length - 14)
                        + "], should be 26 data:" + HexUtil.toHexString(history));
                    break;
                }
                // 依次读取字段
                byte[] type_name = new byte[8];
                System.arraycopy(history, 14, type_name, 0, 8);

                byte[] mac = new byte[8];
                System.arraycopy(history, 22, mac, 0, 8);

                byte[] pmac = new byte[8];
                System.arraycopy(history, 30, pmac, 0, 8);

                byte devType = history[38];

                // bytesToString cuts the name field at its first NUL.
                externalDevice = new ExternalDevice(mac, pmac, bytesToString(type_name), devType, rssi);
                HardwareLog.logInfo("Hardware", "[privateProtocol()]: Get new info: " + externalDevice);
                ZigbeeManager.getInstance().addDevice(externalDevice);
                break;
            }
            case 0x05: {
                // Every 0x05 frame pushes the protocol-mode revert ten seconds out. A frame whose
                // payload is not exactly one byte only switches the manager into penetrate mode
                // and waits. A 15-byte frame, whose byte 14 is the RSSI, produces the 26-byte
                // reply laid out as in buildResponse.
                Handler handler = getHandler();
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(1, 10 * 1000);
                // 数据中只带一个字节的rssi时才回复设备信息
                if (history.length - 14 != 1) {
                    HardwareLog.logInfo("Hardware", "[privateProtocol()] wait rssi...");
                    ZigbeeManager.getInstance().setMode(true);
                    break;
                }
                ZigbeeManager.mode = ZigbeeManager.ZigbeeMode.Penetrate;
                byte rssi = history[14];
                ZigbeeManager zigbeeManager = ZigbeeManager.getInstance();
                int zigbeeType = zigbeeManager.getZigbeeType();
                byte[] result = new byte[]{(byte) zigbeeType, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, rssi};
                String zbName = zigbeeManager.getZigbeeName();
                byte[] nameBytes = zbName.getBytes();
                if (nameBytes.length > 0) {
                    System.arraycopy(nameBytes, 0, result, 1, Math.min(nameBytes.length, 8));
                }
                String macHex = zigbeeManager.getMac();
                byte[] mac = HexUtil.hexToBytes(macHex);
                if (mac != null && mac.length == 8) {
                    System.arraycopy(mac, 0, result, 9, 8);
                }
                String parentMacHex = zigbeeManager.getParentMac();
                byte[] pmac = HexUtil.hexToBytes(parentMacHex);
                if (pmac != null && pmac.length == 8) {
                    System.arraycopy(pmac, 0, result, 17, 8);
                }
                // When the parent MAC reads as all F and the node type is not 1, no reply is
                // framed; an empty array goes to controlEbt instead.
                if ("FFFFFFFFFFFFFFFF".equals(parentMacHex) && zigbeeType != 1) {
                    UsbManager2.getInstance().controlEbt(new byte[]{});
                    break;
                }
                HardwareLog.logInfo("Hardware", "[privateProtocol()] Got all info, rssi: " + rssi
                    + ", name:" + zbName + ", mac:" + macHex + ", pMac:" + parentMacHex
                    + ", type: " + ExternalDevice.deviceTypeName(zigbeeType));
                sendFrame(result, (byte) 0, (byte) 0);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Parses a radar packet: byte 3 is the point count, bytes 4 to 7 the start and end angles, and
     * distances start at byte 10 in two-byte pairs. Packets under 10 bytes are dropped. A count of
     * 1 only sets the display offset. Larger counts become a point set, and at most one point per
     * packet becomes a keyboard event.
     */
    private void handleRadar(byte[] history) {
        if (history.length < 10) {
            return;
        }

        //如果采集点数是1，就认为是一个特征点，否则就认为是一个扫描点集
        if (history[3] == 0x01) {
            DisplayScaleConfig.isEnabled = true;
            // Unlike in decodeAngle, byte 5 stays signed here, so the angle can be negative. Bytes
            // 4 and 5 = 0x00, 0x16 give 5632, then 2816, then 44.0 degrees, for an offset of 136.
            // With byte 5 = 0xF0 the steps give -4096, -2048 and -32.0 degrees, for an offset of
            // -(180 - 32) = -148.
            int origin = history[5] << 8 | (history[4] & 0xFF);
            int oA = origin >> 1;
            double angle = oA / 64.0;
            if (angle < 0) {
                DisplayScaleConfig.offset = -(180 + (float) angle);
            } else {
                DisplayScaleConfig.offset = 180 - (float) angle;
            }
            // For a single feature point the distance pair at bytes 10 and 11 is optional. Without
            // it, the offset update stands alone.
            if (history.length < 12) {
                return;
            }
            float radarDistance = decodeDistance(history[10], history[11]);
            if (radarDistance > 0) {
                float correctAngle = computeAngle(radarDistance);
            }
            return;
        }
        // The total length must be 10 header bytes plus two per point; a count of 5, for example,
        // needs exactly 20 bytes. Any other length is logged and the packet dropped.
        if (history.length != 2 * history[3] + 10) {
            Log.e("Hardware", "[Receiver Data Length]" + history.length + "[Calcu Data Length]" + (2 * history[3] + 10));
            return;
        }
        PointSet pointSet = new PointSet();
        // 最小角
        float offsetX = decodeAngle(history[4], history[5]);
        pointSet.setOffsetX(offsetX);
        // 最大角
        float offsetY = decodeAngle(history[6], history[7]);
        pointSet.setOffsetY(offsetY);
        // 列角度 也是每个点跟点之间的角度，也就是角度分辨率
        float column = (offsetY - offsetX) / (history[3] - 1);

        // 去掉起始角度和结束角度
        for (int i = 1; i < history[3] - 1; i++) {
            // 10 是头信息字节数
            float distance = decodeDistance(history[2 * i + 10], history[2 * i + 1 + 10]);
            // 若距离为0，则不加入点集
            if (distance == 0f) {
                continue;
            }
            // Point i sits at offsetX + i * column. With start 10, end 50 and a count of 5, the
            // step is 10 and points 1 to 3 land at 20, 30 and 40 degrees. A count of 1 returns
            // earlier, so the divisor count - 1 is never zero here.
            pointSet.addPoint(new PolarPoint(distance, i * column + offsetX));
        }

        // Each point's angle is shifted by computeAngle of its distance. Points whose corrected
        // angle falls outside 0 to 360 keep their uncorrected float values. All other points are
        // truncated to whole numbers and keep the corrected angle.
        for (PolarPoint point : pointSet.getPoints()) {
            float linear = computeAngle(point.getDistance());
            float angle = point.getAngle() + linear;

            // 若角度不符合，则不修正该点
            if (angle >= 360 || angle < 0) {
                continue;
            }

            // 将点的距离与角度转换为 int 类型
            point.setDistance((int) point.getDistance());
            point.setAngle((int) angle);
        }

        // Only one point is sent: the first one that lies between 0 and 90 degrees, maps inside
        // 0..rawMax horizontally and 0..rawMin vertically, and yields a level:pixel string
        // different from lastMessage. The break after sending stops the loop.
        for (PolarPoint point : pointSet.getPoints()) {
            if (point.getAngle() < 0 || point.getAngle() > 90) {
                continue;
            }
            // 处理发送键盘事件
            float x = point.computeX();

            if (x < 0 || x > DisplayScaleConfig.rawMax) {
                continue;
            }

            float y = point.computeY();
            if (y < 0 || y > DisplayScaleConfig.rawMin) {
                continue;
            }

            int levelY = DisplayScaleConfig.findLevelFor(point.computeY());
            int pixelX = DisplayScaleConfig.toPixelCount(point.computeX());

            // Every point that passes the bounds is published in-process with its raw x and y.
            // This happens before the duplicate check, so it does not depend on it.
            LocalBroadcastManager lm = LocalBroadcastManager.getInstance(App.getAppContext());
            Intent intent1 = new Intent();
            intent1.setAction("action.radar.coordinate");
            intent1.putExtra("", point.computeX());
            intent1.putExtra("", point.computeY());
            lm.sendBroadcast(intent1);

            String to = "[" + levelY + ":" + pixelX + "]";
            // lastMessage holds back an identical position for three seconds. The timer below then
            // clears it, after which the same string can be sent again.
            if (to.equals(DisplayScaleConfig.lastMessage)) {
                continue;
            }
            HardwareLog.logInfo("Hardware", "[sendBroadcast][NFC]" + to);
            Intent baseIntent = new Intent();
            baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            baseIntent.putExtra("", 9999);
            baseIntent.putExtra("pid", 9999);
            baseIntent.setAction("action.inputevent.askeyboard");
            baseIntent.putExtra("device_type", "RADAR");
            baseIntent.putExtra("content", to);
            App.getAppContext().sendBroadcast(baseIntent);
            DisplayScaleConfig.lastMessage = to;

            // Each send starts a new java.util.Timer carrying a single one-shot task.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    DisplayScaleConfig.lastMessage = "";
                }
            };
            timer.schedule(task, 3000);
            break;
        }
    }

    /**
     * The first argument supplies the low eight bits, read unsigned, and the second the high bits
     * with its lowest bit masked off. The sum is halved and then divided by 64. For example, 0x80,
     * 0x02 give 128 + 512 = 640, then 320, then 5.0 degrees.
     */
    private float decodeAngle(byte high, byte low) {
        int temp = high < 0 ? high + 256 : high;
        temp += ((low & 0xFE) << 8);
        temp = temp >> 1;
        double angle = temp / 64.0;
        return (float) angle;
    }

    /**
     * Each handler calls this right after adding its FirmwareDeviceInfo and setting
     * DeviceRegistry.dirty, so the registry is refreshed once per registration.
     */
    private void reportDeviceInfo() {
        DeviceRegistry.getInstance().refresh();
    }

    /**
     * 处理USB串口RFID读卡数据
     */
    private void handleRfid(String data) {
        // The frame arrives as a hex string, two characters per byte. Only a 34-character string,
        // that is a 17-byte frame, counts as a card read: characters 4 to 27, which are bytes 2 to
        // 13, become the card number. Any other input is only stored in lastData.
        HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][rfidHandlerMessage()]"
            + "READ DATA:" + data);

        if (data.length() == 34) {
            String deviceNum = data.substring(4, 28);

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("", 9999);
            intent.putExtra("pid", 9999);
            // The label follows the deviceType that execute set from the reader's identification
            // header. Types 3 and 2 each get their own label, and any other type gets the
            // fallback.
            String deviceTypeName = deviceType == 3 ?
                "RFID_JT_6210" : deviceType == 2 ? "" : "RFID_OUT_TYPE";
            intent.putExtra("device_type", deviceTypeName);
            intent.setAction("action.inputevent.askeyboard");
            intent.putExtra("content", deviceNum);
            App.getAppContext().sendBroadcast(intent);
            HardwareBroadcaster.broadcastDevice("RFID", deviceTypeName, deviceNum);
            AppState.lastData = deviceNum;
            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][rfidHandlerMessage()][Via NFC]"
                + deviceNum);
            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][rfidHandlerMessage()]"
                + "BroadCast Has Send");
        } else {
            AppState.lastData = data;
        }
    }

    /**
     * Called by parseUsartData with a channel number already checked to be 0 to 10. Both accepted
     * states share one flow and differ only in how the state is joined into the content string.
     * The content is sent as keyboard input and appended to the pending list, whose text form
     * becomes lastData.
     */
    private void handleWirelessState(String code, String type) {
        switch (type) {
            case "Yes": {
                AppState.status = 1;
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("", 9999);
                intent.putExtra("pid", 9999);
                intent.setAction("action.inputevent.askeyboard");
                intent.putExtra("device_type", "NFC");

                String c = code.replace("\r\n", "");
                // Single digits above zero are padded, so code "3" becomes "03" and the content
                // "wireless_03_Yes". The codes "0" and "10" are left as they are.
                if (c.length() == 1 && Integer.valueOf(c) > 0) {
                    c = "0" + c;
                }

                c = "wireless_" + c + "_" + type;
                AppState.deviceName = "";
                AppState.deviceVersion = "1.0.1";
                // The list is cleared only when it already holds more than maxCount items, so it
                // can reach maxCount + 1 entries before the next clear.
                if (DisplayScaleConfig.pendingItems.size() > DisplayScaleConfig.maxCount) {
                    DisplayScaleConfig.pendingItems.clear();
                }
                DisplayScaleConfig.pendingItems.add(c);
                AppState.lastData = DisplayScaleConfig.pendingItems.toString();
                intent.putExtra("content", c);

                App.getAppContext().sendBroadcast(intent);
                HardwareBroadcaster.broadcastDevice("", "无线1拖4传感器模块", c);
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][sendBroadcast_byState()][Broadcast Had Sent Successfully][Data]" + c);
                // DeviceRegistry.dirty is a static flag. The first reading that finds it false
                // registers the module and sets the flag. While it stays set, later readings from
                // any handler skip registration.
                if (!DeviceRegistry.dirty) {
                    DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("无线1拖4传感器模块", "wireless_4_1",
                        "6790", "29987", "", "", "1.1", DeviceRegistry.DeviceType2.SERIAL2USB,
                        AppState.deviceName, AppState.deviceVersion));
                    DeviceRegistry.dirty = true;
                    reportDeviceInfo();
                }
                break;
            }
            case "": {
                AppState.status = 1;
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("", 9999);
                intent.putExtra("pid", 9999);
                intent.setAction("action.inputevent.askeyboard");
                intent.putExtra("device_type", "NFC");
                String c = code.replace("\r\n", "");
                if (c.length() == 1 && Integer.valueOf(c) > 0) {
                    c = "0" + c;
                }
                c = "wireless_" + c + type;
                AppState.deviceName = "";
                AppState.deviceVersion = "1.0.1";
                if (DisplayScaleConfig.pendingItems.size() > DisplayScaleConfig.maxCount) {
                    DisplayScaleConfig.pendingItems.clear();
                }
                DisplayScaleConfig.pendingItems.add(c);
                AppState.lastData = DisplayScaleConfig.pendingItems.toString();
                intent.putExtra("content", c);
                App.getAppContext().sendBroadcast(intent);
                HardwareBroadcaster.broadcastDevice("", "无线1拖4传感器模块", c);
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][sendBroadcast_byState()][Broadcast Had Sent Successfully][Data]" + c);

                if (!DeviceRegistry.dirty) {
                    DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("无线1拖4传感器模块", "wireless_4_1",
                        "6790", "29987", "", "", "1.1", DeviceRegistry.DeviceType2.SERIAL2USB,
                        AppState.deviceName, AppState.deviceVersion));
                    DeviceRegistry.dirty = true;
                    reportDeviceInfo();
                }
                break;
            }
            default:
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][Other Data]");
                break;
        }
    }

    /**
     * Uses LocalBroadcastManager, so only receivers registered in this process get the MAC.
     */
    private void sendMacAddress(String mac) {
        LocalBroadcastManager lm = LocalBroadcastManager.getInstance(App.getAppContext());
        Intent intent = new Intent();
        intent.setAction("action.com.dorsazo.hardware.zigbeemacaddress");
        intent.putExtra("mac_address", mac);
        lm.sendBroadcast(intent);
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][sendLocalBroadcast()]");
    }

    /**
     * Handles device type 9: the received text is sent unchanged as keyboard input labelled RADAR.
     * It sends without comparing against lastMessage, but it does set lastMessage, so handleRadar
     * holds back an equal string for the next three seconds.
     */
    private void sendRadarBroadcast(String distance) {
        String to = distance;
        HardwareLog.logInfo("Hardware", "[sendBroadcast][NFC]" + to);
        Intent baseIntent = new Intent();
        baseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        baseIntent.putExtra("", 9999);
        baseIntent.putExtra("pid", 9999);
        baseIntent.setAction("action.inputevent.askeyboard");
        baseIntent.putExtra("device_type", "RADAR");
        baseIntent.putExtra("content", to);
        App.getAppContext().sendBroadcast(baseIntent);
        DisplayScaleConfig.lastMessage = to;

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                DisplayScaleConfig.lastMessage = "";
            }
        };
        timer.schedule(task, 3000);
    }

    /**
     * Expects name|version|value. The value is multiplied by 0.01 before it reaches listeners, so
     * 250 becomes 2.5. A line that does not split into exactly three fields sets status -1 and
     * stores the text as the error message.
     */
    private void handleTfDistance(String tfData) {
        String[] usdata = tfData.split("\\|");
        if (usdata.length == 3) {
            AppState.deviceName = usdata[0];
            AppState.deviceVersion = usdata[1];
            if (AppState.debug) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][tf5140()]"
                    + Float.valueOf(usdata[2]) * 0.01f);
            }

            synchronized (ExternalDeviceService.mCallbacks) {
                int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        // Float.valueOf ignores surrounding whitespace, so a trailing CRLF on the
                        // value field still parses.
                        ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(Float.valueOf(usdata[2]) * 0.01f);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                ExternalDeviceService.mCallbacks.finishBroadcast();
            }

            AppState.status = 1;
            if (!DeviceRegistry.dirty) {
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("", "", "6790", "29987", "", "", "1.1", DeviceRegistry.DeviceType2.SERIAL2USB, AppState.deviceName, AppState.deviceVersion));
                DeviceRegistry.dirty = true;
                reportDeviceInfo();
            }
        } else {
            AppState.status = -1;
            AppState.errorMessage = "" + tfData;
        }
    }

    /**
     * Uses the same format and scaling as handleTfDistance. A value that does not parse ends the
     * call quietly, without touching status. A value field of 123 followed by CRLF yields 1.23.
     */
    private void handleTfPlus(String tfData) {
        String[] usdata = tfData.split("\\|");
        if (usdata.length == 3) {
            AppState.deviceName = usdata[0];
            AppState.deviceVersion = usdata[1];
            float distance;
            try {
                distance = Float.valueOf(usdata[2]);
            } catch (NumberFormatException e) {
                return;
            }
            distance *= 0.01f;
            if (AppState.debug) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][tfPlus()]" + distance);
            }

            synchronized (ExternalDeviceService.mCallbacks) {
                int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(distance);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                ExternalDeviceService.mCallbacks.finishBroadcast();
            }

            AppState.status = 1;
            if (!DeviceRegistry.dirty) {
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("", "TFPlus", "6790", "29987", "", "", "1.1", DeviceRegistry.DeviceType2.SERIAL2USB, AppState.deviceName, AppState.deviceVersion));
                DeviceRegistry.dirty = true;
                reportDeviceInfo();
            }
        } else {
            AppState.status = -1;
            AppState.errorMessage = "" + tfData;
        }
    }

    /**
     * Parses the same way as handleTfDistance, and also keeps the scaled value in lastTfValue.
     */
    private void handleTfMini(String tfData) {
        String[] usdata = tfData.split("\\|");
        if (usdata.length == 3) {
            AppState.deviceName = usdata[0];
            AppState.deviceVersion = usdata[1];
            float distance = Float.valueOf(usdata[2]) * 0.01f;
            if (AppState.debug) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][tfmini_t_01()]" + distance);
            }

            synchronized (ExternalDeviceService.mCallbacks) {
                int N = ExternalDeviceService.mCallbacks.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    try {
                        ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(distance);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                ExternalDeviceService.mCallbacks.finishBroadcast();
            }

            // Stored only after all listeners have been called, so it holds the last value that
            // was broadcast.
            AppState.lastTfValue = distance;
            AppState.status = 1;
            if (!DeviceRegistry.dirty) {
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("", "TFmini", "6790", "29987", "", "", "1.1", DeviceRegistry.DeviceType2.SERIAL2USB, AppState.deviceName, AppState.deviceVersion));
                DeviceRegistry.dirty = true;
                reportDeviceInfo();
            }
        } else {
            AppState.status = -1;
            AppState.errorMessage = "" + tfData;
        }
    }

    /**
     * Wraps data as FC, length, 03, 01, two address bytes and then the payload. The length byte
     * holds 4 plus the payload length cast to a byte, for example 44 for a 40-byte frame. mac must
     * supply at least two bytes. The calling thread then sleeps a random 0 to 799 ms before the
     * packet is written through UsbManager2 and ArduinoController.
     */
    private void sendPacket(byte[] data, byte... mac) {
        byte[] full = new byte[4 + 2 + data.length];
        full[0] = (byte) 0xFC;
        full[1] = (byte) (4 + data.length);
        full[2] = 0x03;
        full[3] = 0x01;
        full[4] = mac[0];
        full[5] = mac[1];
        System.arraycopy(data, 0, full, 6, data.length);

        SystemClock.sleep(new Random().nextInt(800));
        UsbManager2.getInstance().controlEbt(full);
        ArduinoController.getInstance().sendDisplayData(full);
    }

    /**
     * Builds FF 66 01, eight zero bytes at 3 to 10, 03 at 11, the payload length at 12, the
     * payload from 13 and FE last. The frame is therefore 14 bytes longer than the payload, so a
     * 26-byte reply becomes 40 bytes. handleEbtData reassembles frames of this shape and
     * parseEbtData3 checks them.
     */
    private void sendFrame(byte[] data, byte... mac) {
        byte[] whole = new byte[1 + 1 + 3 + 7 + 1 + data.length + 1];
        whole[0] = (byte) (0xFF);
        whole[1] = (byte) 0x66;
        whole[2] = (byte) 0x01;
        whole[3] = whole[4] = whole[5] = whole[6] = whole[7] = whole[8]
            = whole[9] = whole[10] = 0x00;
        whole[11] = 0x03;
        whole[12] = (byte) data.length;
        System.arraycopy(data, 0, whole, 13, data.length);
        whole[1 + 1 + 3 + 7 + 1 + data.length] = (byte) 0xFE;

        sendPacket(whole, mac);
    }

    /**
     * 串口数据包的解析方法
     */
    private void parseUsartData(String content) {
        // Null input is ignored. A message starting with CRLF has every CRLF removed and one
        // appended, and then another CRLF is appended to every message; split drops the trailing
        // empty pieces. Only input that splits into one line containing '|' is parsed. "3|Yes"
        // reaches handleWirelessState as ("3", "Yes"), while "3|Yes\r\n4|Yes" splits into two
        // lines and is only logged.
        if (content == null) {
            return;
        }
        if (content.startsWith("\r\n")) {
            content = content.replace("\r\n", "");
            content = content + "\r\n";
        }
        if (!content.endsWith("\r\n")) {

        }
        content = content + "\r\n";
        String[] results = content.split("\r\n");
        if (results.length == 1 && results[0].contains("|")) {
            String[] str = results[0].split("\\|");
            // Exactly two fields are required, and the first must be an integer from 0 to 10.
            // Anything else, including non-numeric text, ends the call without a log entry.
            if (str.length != 2) {
                return;
            }
            try {
                int checkNum = Integer.parseInt(str[0]);
                if (checkNum < 0 || checkNum > 10) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            if (str[1].equals("Yes") || str[1].equals("")) {
                HardwareLog.logInfo("Hardware", "" + str[0] + "[State---->]" + str[1]);
                handleWirelessState(str[0], str[1]);
            }
            return;
        }
        HardwareLog.logInfo("Hardware", "[VL53LX][Con't Parse Usart Data]");
    }

    /**
     * The last distance handleUsbSerial reported in this instance. It starts at -10, a value
     * parseUsbFrame never returns, so the first valid frame of an instance is always reported and
     * later repeats of the same value are dropped.
     */
    private int lastUsbValue = -10;

    /**
     * Computes an angle correction in degrees from a distance as atan(21.8 * (155.3 - d) / (155.3
     * * d)). For d = 100: 55.3 / 15530 = 0.003561, times 21.8 is 0.0776, whose atan is about 4.44
     * degrees. At d = 155.3 the correction is 0, and larger distances give negative corrections. d
     * = 0 makes the ratio infinite and yields 90.
     */
    private float computeAngle(float distance) {
        double A0 = (double) distance;
        double A = (155.3 - A0) / (A0 * 155.3);
        double atan = Math.atan((float) (A * 21.8));
        double degrees = Math.toDegrees(atan);
        return (float) (degrees);
    }

    /**
     * The first argument is the unsigned low byte and the second the high byte shifted by 8; the
     * sum is divided by 4. For example, 0x90, 0x01 give 144 + 256 = 400, so the distance is 100.0.
     */
    private float decodeDistance(byte high, byte low) {
        int temp = high < 0 ? high + 256 : high;
        temp += (low << 8);
        double distance = temp / 4.0;
        return (float) distance;
    }

    /**
     * Handles key presses in mode 1. While callCooldown is set, presses are ignored. Otherwise the
     * running callCount is announced together with the device number, and a 2.5-second cooldown
     * starts that a one-shot Timer clears.
     */
    private void handleKeyCall(int number) {
        if (AppState.callCooldown) {
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask][KeyCallModel1()][Ignore]");
            return;
        }
        AppState.callCount++;
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask][KeyCallModel1()][Device]" + number);
        sendCallBroadcast(String.valueOf(AppState.callCount), String.valueOf(number));

        AppState.callCooldown = true;
        AppState.lastDeviceNum = String.valueOf(AppState.callNumber);
        AppState.status = 1;
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                AppState.callCooldown = false;
            }
        };
        timer.schedule(timerTask, 2500);
    }

    /**
     * Checks a nine-byte frame given as hex. It must start 59 59, and the low eight bits of the
     * sum of bytes 0 to 7 must equal byte 8. The value is byte 2 plus 256 times byte 3. 59 59 2C
     * 01 00 00 00 00 DF sums to 223 = 0xDF and returns 300. A short input, wrong header or bad
     * checksum returns -1.
     */
    private int parseUsbFrame(String hexDump) {
        int value = -1;
        if (!TextUtils.isEmpty(hexDump) && hexDump.length() >= 18) {
            String first = hexDump.substring(0, 4);
            if (first.equals("5959")) {
                // first two number + last number  = second last
                String end = hexDump.substring(16, 18);

                int res = 0;
                int value2 = 0;
                for (int i = 0; i < 9; i++) {
                    String head = hexDump.substring(i * 2, 2 + i * 2);
                    int headInt = Integer.parseInt(head, 16);

                    if (i == 2 || i == 3) {
                        value2 += i == 3 ? headInt * 256 : headInt;
                    }

                    if (i < 8) {
                        res += headInt;
                    }
                }
                res = res & 0xFF;
                if (res == Integer.parseInt(end, 16)) {
                    value = value2;
                }
            }
        }
        return value;
    }

    /**
     * Splits name|version|state|distance and debounces the state. A 1 sets csrState and resets the
     * counter, and while csrState is 1 each 0 is rewritten as "1". Traced from a 1, the next six 0
     * readings come out as 1, the sixth also clearing csrState, and the seventh passes through as
     * 0. A line without exactly four fields sets status -1 and returns null.
     */
    private String[] filterCsrMessage(String history) {
        String[] datas = history.split("\\|");
        if (datas.length == 4) {
            int state = Integer.valueOf(datas[2]);
            if (state == 0) {
                if (AppState.csrState == 1) {
                    if (AppState.csrCounter > 4) {
                        AppState.csrCounter = 0;
                        AppState.csrState = 0;
                        datas[2] = String.valueOf(0);
                    }
                    AppState.csrCounter++;
                    datas[2] = String.valueOf(1);
                } else {
                    AppState.csrState = 0;
                }
            } else {
                AppState.csrCounter = 0;
                AppState.csrState = 1;
            }
        } else {
            HardwareLog.logError("Hardware", "[Arduino][][ReceiverDataTask][hCSRMessageFilter]communication_error");
            AppState.status = -1;
            return null;
        }
        return datas;
    }

    /**
     * Renders the bytes as hex for parseUsbFrame. A failed parse sets status -1 and stores the hex
     * as the error message. A valid value is scaled by 0.01 before it reaches listeners, so 300
     * becomes 3.0.
     */
    private void handleUsbSerial(byte[] bytes) {
        String history = HexUtil.toHexString(bytes);
        int found = parseUsbFrame(history);
        if (found == -1) {
            AppState.status = -1;
            AppState.errorMessage = "" + history;
            return;
        }

        // The duplicate check comes before any state change, so a repeated value does not refresh
        // status or the device name.
        if (lastUsbValue == found) {
            return;
        }
        lastUsbValue = found;
        AppState.deviceName = "USB Serial";
        AppState.deviceVersion = Build.VERSION.INCREMENTAL;

        if (AppState.debug) {
            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][tf5140()]"
                + (found * 0.01f));
        }

        synchronized (ExternalDeviceService.mCallbacks) {
            int N = ExternalDeviceService.mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(found * 0.01f);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            ExternalDeviceService.mCallbacks.finishBroadcast();
        }

        AppState.status = 1;
        if (!DeviceRegistry.dirty) {
            DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("", "USB " +
                "Serial", "6790", "29987", "", "", "1.1", DeviceRegistry.DeviceType2.SERIAL2USB,
                AppState.deviceName, AppState.deviceVersion));
            DeviceRegistry.dirty = true;
            reportDeviceInfo();
        }
    }

    /**
     * 拼接蓝牙串口数据，收到完整行后解析并广播
     */
    private void handleBluetoothData(String data) {
        // Chunks are appended to AppState.bluetoothBuffer until one ends with CRLF; only then is
        // the whole buffer split into lines. An 11-character line with the card marker supplies
        // the card number, and a 6-character line the confirmation. Both must occur in the same
        // batch for the card to be broadcast. Afterwards the buffer is replaced by cardNum.
        AppState.deviceName = "BLE_DONGLE";
        AppState.deviceVersion = "1.0.1";
        AppState.bluetoothBuffer = AppState.bluetoothBuffer + data;
        if (data.endsWith("\r\n")) {
            if (AppState.debug) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][blutoothData()]Receiver All Data:"
                    + AppState.bluetoothBuffer);
            }
            try {
                String[] lines = AppState.bluetoothBuffer.split("\r\n");
                if (lines.length == 0) {
                    return;
                }
                String cardNum = "";
                boolean hasCard = false;
                boolean confirmed = false;
                for (String line : lines) {
                    if (line == null || line.length() == 0) {
                        continue;
                    }
                    if (line.contains("") && line.length() == 11) {
                        cardNum = line.replace("", "");
                        hasCard = true;
                    }
                    if (line.contains("") && line.length() == 6) {
                        if (line.equals("")) {
                            confirmed = true;
                        } else if (line.equals("")) {
                            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][blutoothData()]Device Reset");
                        }
                    }
                    if (line.contains("") && line.length() == 6) {
                        if (line.equals("")) {
                            if (AppState.debug) {
                                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][blutoothData()]OK");
                            }
                        } else if (line.equals("") && AppState.debug) {
                            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][blutoothData()]LOW DC");
                        }
                    }
                }
                if (hasCard && confirmed) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("", 9999);
                    intent.putExtra("pid", 9999);
                    intent.setAction("action.inputevent.askeyboard");
                    intent.putExtra("device_type", "BLEDONGLE_SMT_01");
                    intent.putExtra("content", cardNum);
                    App.getAppContext().sendBroadcast(intent);
                    HardwareBroadcaster.broadcastDevice("BLE_DONGLE", "BLEDONGLE_SMT_01", cardNum);
                    AppState.lastData = cardNum;
                    HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][bluetoothData()][Via NFC]" + cardNum);
                    HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][bluetoothData()]BroadCast Has Send");
                }
                AppState.bluetoothBuffer = cardNum;
                AppState.status = 1;
            } catch (Exception e) {
                // Any exception while splitting or broadcasting sets status -1 and clears
                // lastData. The buffer keeps the content it had.
                e.printStackTrace();
                HardwareLog.logInfo("Hardware",
                    "[Arduino][ReceiverDataTask] Serial Data length is not ok,Don't Handle Serial Data:" + data);
                AppState.status = -1;
                AppState.lastData = "";
            }
        } else {
            if (AppState.debug) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask] Continue Add And Append Data");
            }
            AppState.status = 1;
        }
    }

    /**
     * Cuts at the first NUL and decodes with the platform default charset, so {'A','B',0,...}
     * gives "AB". A NUL at index 0 gives an empty string. Without any NUL, all bytes are used.
     */
    private static String bytesToString(byte[] bytes) {
        int length = bytes.length;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '\0') {
                length = i;
                break;
            }
        }
        if (length == 0) {
            return "";
        }
        return new String(bytes, 0, length);
    }

    /**
     * Creates the single shared handler under the class lock, so concurrent tasks cannot start two
     * HandlerThreads. Its messages run handleTimerMessage on the "timer" thread, not on the thread
     * that posted them.
     */
    private Handler getHandler() {
        synchronized (ReceiverDataTask.class) {
            if (handler == null) {
                HandlerThread handlerThread = new HandlerThread("timer");
                handlerThread.start();
                handler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        handleTimerMessage(msg);
                    }
                };
            }
        }
        return handler;
    }

    /**
     * After filterCsrMessage has debounced field 2, fields 0 and 1 become the device name and
     * version. Field 2 then drives notifyPersonState and field 3 notifyDistance, in that order. A
     * rejected line returns before the name or any listener is touched.
     */
    private void handleCsrMessage(String datas) {
        String[] results = filterCsrMessage(datas);
        if (results == null) {
            return;
        }
        AppState.deviceName = results[0];
        AppState.deviceVersion = results[1];

        notifyPersonState(results[2]);
        notifyDistance(results[3]);
        if (!DeviceRegistry.dirty) {
            DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("", "", "6790",
                "29987", "", "", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB,
                AppState.deviceName, AppState.deviceVersion));
            DeviceRegistry.dirty = true;
            reportDeviceInfo();
        }
    }

    /**
     * Needs name|version|state with a three-character state. Each of the two recognised states
     * sends its pair of intents only when someoneDetected changes. A three-field line whose state
     * has any other length leaves status and registration untouched.
     */
    private void handleUltrasonic(String ultrasonicData) {
        String[] usdata = ultrasonicData.split("\\|");
        if (usdata.length != 3) {
            AppState.status = -1;
            return;
        }
        AppState.deviceName = usdata[0];
        AppState.deviceVersion = usdata[1];
        if (usdata[2].length() == 3) {
            String state = usdata[2];
            if (state.equals("")) {// 无人
                if (AppState.someoneDetected) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ULTRASONIC");
                    intent.putExtra("someone", false);
                    App.getAppContext().sendBroadcast(intent);

                    Intent cameraIntent = new Intent();
                    cameraIntent.setAction("android.intent.action.CAMERASENSOR");
                    cameraIntent.putExtra("personstate", false);
                    App.getAppContext().sendBroadcast(cameraIntent);
                    AppState.someoneDetected = false;
                }
            } else if (state.equals("")) {// 有人
                if (AppState.someoneDetected == false) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ULTRASONIC");
                    intent.putExtra("someone", true);
                    App.getAppContext().sendBroadcast(intent);

                    Intent cameraIntent = new Intent();
                    cameraIntent.setAction("android.intent.action.CAMERASENSOR");
                    cameraIntent.putExtra("personstate", true);
                    App.getAppContext().sendBroadcast(cameraIntent);
                    AppState.someoneDetected = true;
                }
            }
            AppState.status = 1;
            if (!DeviceRegistry.dirty) {
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("海康威视区域触发", "uncertain",
                    "6790", "29987", "区域感应触发", "", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB,
                    AppState.deviceName, AppState.deviceVersion));
                DeviceRegistry.dirty = true;
                reportDeviceInfo();
            }
        }
    }

    /**
     * Runs on the handler thread ten seconds after the latest startPenetrate, buildResponse or
     * 0x05 command, putting ZigbeeManager back into protocol mode. Other message codes are
     * ignored.
     */
    private void handleTimerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ZigbeeManager.getInstance().setMode(false);
                ZigbeeManager.mode = ZigbeeManager.ZigbeeMode.Protocol;
                break;
        }
    }

    /**
     * Type 5 goes to the key-call parsers on the raw bytes. Every other type first round-trips the
     * bytes through hex into text, and a null result reaches only the error log. Type 0 is matched
     * against prefixes and exact lengths in a fixed order, and the first match wins. Types 1, 2
     * and 3, 4, 6, 8 and 9 each go to their own handler.
     */
    private void dispatchData(byte[] receiverData, int deviceType) {
        if (deviceType == 5) {
            if (AppState.keyCallMode == 1) {
                handleKeyCallMode1(receiverData);
            } else {
                handleKeyCallDefault(receiverData);
            }
            return;
        }
        String history = HexUtil.toHexString(receiverData);
        String to = HexUtil.fromHex(history);
        if (to != null && deviceType == 0) {
            if (AppState.debug) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][ReceiverData]" + to);
            }
            if (to.startsWith("")) {
                handleTfDistance(to);
            } else if (to.startsWith("")) {
                handleGy53(to);
            } else if (to.length() >= 16 && to.startsWith("TFmini-T-01")) {
                handleTfMini(to);
            } else if (to.length() == 11 && to.startsWith("")) {
                handleUltrasonic(to);
            } else if (to.length() == 16 && to.startsWith("")) {
                handleCsrMessage(to);
            } else if (to.length() == 8 && to.startsWith("")) {
                handleSerialStatus(to);
            } else if (receiverData.length > 200 && AppState.gbkMode == 1) {
                // Shangmi Mock_Print
                String gbk2utf8 = decodeGbk(receiverData);
                // Only frames longer than 200 bytes with gbkMode 1 take this path. The whole
                // decoded frame goes out as one broadcast, with no status or registry change.
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][HandlerMsg(GBK)]" + gbk2utf8);
                HardwareBroadcaster.broadcastDevice("ShangMi", "Mock_Print", gbk2utf8);
            } else {
                // Text that matches no prefix is added to commandBuffer. From 7 characters on, the
                // whole buffer goes to parseUsartData and is emptied. A message split into the
                // chunks "3|" and "Yes\r\n" is therefore parsed once both have arrived.
                AppState.commandBuffer += to;
                if (AppState.commandBuffer.length() >= 7) {
                    parseUsartData(AppState.commandBuffer);
                    AppState.commandBuffer = "";
                }

                // A chunk that holds a whole line is parsed directly. Otherwise pieces are
                // collected in tfBuffer until a line ending arrives, and a buffer of 15 or more
                // characters is discarded.
                if (to.startsWith("TFPlus") && to.endsWith("\r\n")) {
                    handleTfPlus(to);
                    AppState.tfBuffer = "";
                } else if (to.startsWith("")) {
                    // Each chunk is appended once: the one that ends the line here, any other below.
                    if (to.endsWith("\r\n")) {
                        AppState.tfBuffer += to;
                    }

                    if (AppState.tfBuffer.startsWith("")
                        && !AppState.tfBuffer.endsWith("\r\n")) {
                        AppState.tfBuffer += to;
                    }

                    if (AppState.tfBuffer.startsWith("")
                        && AppState.tfBuffer.endsWith("\r\n")) {
                        handleTfPlus(AppState.tfBuffer);
                        AppState.tfBuffer = "";
                    }
                    if (AppState.tfBuffer.length() >= 15) {
                        AppState.tfBuffer = "";
                    }
                }
            }
        } else if (to != null && deviceType == 1) {
            // Bluetooth text chunks; the buffer that joins them lives in AppState, so it survives
            // across task instances.
            handleBluetoothData(to);
        } else if (to != null && (deviceType == 2
            || deviceType == 3)) {
            // RFID readers get the bytes as a hex string rather than the decoded text, so
            // handleRfid can count two characters per byte.
            String data = HexUtil.toHexString(receiverData);
            if (data == null) {
                return;
            }
            handleRfid(data);
        } else if (to != null && deviceType == 4) {
            // Type 4 feeds the same text both to handleZigbeeTest and to the commandBuffer that
            // parseUsartData reads.
            String data = HexUtil.fromHex(HexUtil.toHexString(receiverData));
            if (data == null) {
                return;
            }
            handleZigbeeTest(data);

            AppState.commandBuffer += to;
            if (AppState.commandBuffer.length() >= 7) {
                parseUsartData(AppState.commandBuffer);
                AppState.commandBuffer = "";
            }
        } else if (to != null && deviceType == 6) {
            // Radar and EBT data are parsed from the raw bytes; the text conversion only decides
            // whether these branches are reached.
            handleRadar(receiverData);
        } else if (to != null && deviceType == 8) {
            handleEbtData(receiverData);
        } else if (to != null && deviceType == 9) {
            // Type 9 text is forwarded as-is through sendRadarBroadcast.
            sendRadarBroadcast(to);
        } else {
            HardwareLog.logError("Hardware", "[ReceiverDataTask] Serial Data is NULL" + to);
        }
    }

    /**
     * Decodes the whole frame with the named charset. Returns null, after printing the stack
     * trace, when the charset name is not supported.
     */
    private String decodeGbk(byte[] data) {
        String gbk2utf8 = null;
        try {
            gbk2utf8 = new String(data, "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return gbk2utf8;
    }

    /**
     * Collects chunks in DisplayScaleConfig.rawText, first emptying it once it is longer than four
     * characters. It fires only when the text is exactly four characters ending in CRLF, such as
     * "AB" followed by "\r\n", and contains one of the two markers. One exact value returns early
     * and stays in the buffer. After sending, rawText is emptied.
     */
    private void handleZigbeeTest(String to) {
        if (DisplayScaleConfig.rawText.length() > 4) {
            DisplayScaleConfig.rawText = "";
        }
        DisplayScaleConfig.rawText += to;

        if (DisplayScaleConfig.rawText.length() == 4
            && DisplayScaleConfig.rawText.endsWith("\r\n")
            && (DisplayScaleConfig.rawText.contains("") ||
            DisplayScaleConfig.rawText.contains(""))) {
            if (DisplayScaleConfig.rawText.equals("")) {
                return;
            }
            HardwareLog.logInfo("Hardware", "[zigbeeTestModuleHandlerMessage][Data]"
                + DisplayScaleConfig.rawText);
            AppState.deviceName = "";
            AppState.deviceVersion = "1.0.1";
            AppState.lastData = DisplayScaleConfig.rawText;
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("", 9999);
            intent.putExtra("pid", 9999);
            intent.setAction("action.inputevent.askeyboard");
            intent.putExtra("device_type", "NFC");
            intent.putExtra("content", DisplayScaleConfig.rawText);
            App.getAppContext().sendBroadcast(intent);
            HardwareBroadcaster.broadcastDevice("",
                "", DisplayScaleConfig.rawText);
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask][key_trigger()]"
                + "[Broadcast Had Sent Successfully][Data]"
                + DisplayScaleConfig.rawText);
            DisplayScaleConfig.rawText = "";
        }
    }

    /**
     * Ignores null, empty input, and the number most recently sent within the last 1.2 seconds.
     * lastCallNumber keeps the full number before truncation, and a one-shot timer clears it.
     * Numbers longer than three characters keep their last three, so "12345" becomes "345". The
     * JSON holds cmd and a notes object with the voice text and the called number.
     */
    private void sendKeyCall(String num) {
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycall]" + num);
        if (num == null) {
            return;
        }
        if (num.length() == 0) {
            return;
        }
        if (AppState.lastCallNumber.equals(num)) {
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycall][SAME_NUM]");
            return;
        }
        AppState.lastCallNumber = num;
        if (num.length() > 3) {
            num = num.substring(num.length() - 3);
            HardwareLog.logInfo("Hardware", "[DorsazoInputDevice][Filter]:" + num);
        }
        String voice = "" + num + "";
        JSONObject value = new JSONObject();
        try {
            value.put("cmd", "wddzp_calling_change");
            JSONObject object = new JSONObject();
            object.put("voice_switch", "");
            object.put("voice_delay_tm", 0);
            object.put("voice_conent", voice);
            object.put("no1_ready", num);
            object.put("no2_wait", "-1");
            object.put("no2_ready", "-1");

            value.put("notes", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String boardcast = value.toString();
        Log.d("Hardware", "[DorsazoInputDevice][sendBoardCast][Call]" + boardcast);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("", 9999);
        intent.putExtra("pid", 9999);
        intent.putExtra("content", boardcast);
        intent.putExtra("device_type", "Pro_KeyCall");
        intent.setAction("com.dorsazo.askeyboard.call");
        App.getAppContext().sendBroadcast(intent);
        HardwareBroadcaster.broadcastDevice("CALL", "Pro_KeyCall", boardcast);

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycall][Reset]");
                AppState.lastCallNumber = "";
            }
        };
        timer.schedule(task, 1200L);
    }

    /**
     * 处理按键呼叫器数据（默认模式），每帧25字节，以 AA 55 开头
     */
    private void handleKeyCallDefault(byte[] bytes) {
        // Bytes accumulate across calls in AppState.keyBuffer. Once two bytes are present, the
        // header AA 55 is checked on every call, and a mismatch discards everything; a buffer
        // longer than 25 bytes is also discarded. At exactly 25 bytes, byte 3 selects the frame
        // type, and the buffer is emptied afterwards, on every path.
        Log.i("Hardware", "[ReceiverDataTask][keycallHandlerMessage][Default Model 0]");
        for (byte value : bytes) {
            AppState.keyBuffer.add(value);
        }
        if (AppState.keyBuffer.size() >= 2) {
            // 判断数据第一位和第二位是否为设备号的标志位
            if (AppState.keyBuffer.get(0) != (byte) 0xAA
                || AppState.keyBuffer.get(1) != 0x55) {
                // 如果头不正确,则放弃本次所有数据
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycallHandlerMessage][return]");
                AppState.keyBuffer.clear();
                return;
            }
            // 判断数据的长度是否超出校验长度,如果超出放弃本次所有数据
            if (AppState.keyBuffer.size() > 25) {
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][KeycallHandlerMessage][Length>25]");
                AppState.keyBuffer.clear();
                return;
            }
        }
        // 数据大小==25个时按索引3的类型处理
        if (AppState.keyBuffer.size() == 25) {
            Log.i("Hardware", "[ReceiverDataTask][buffer size]" + AppState.keyBuffer.size());
            // The number is read from bytes 10 to 13, up to a 0xBA terminator, into a space-filled
            // array. For bytes '1', '2', BA the array holds "12  ", which is trimmed and parsed as
            // 12. If none of the four bytes is 0xBA, nothing is sent.
            byte[] num = new byte[]{0x20, 0x20, 0x20, 0x20};
            byte media_type = AppState.keyBuffer.get(3);
            switch (media_type) {
                case (byte) 0xF8:
                case (byte) 0xF9:
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask][ReceiverDataTask()][Type:1]");
                    for (int i = 0; i < 4; i++) {
                        if (AppState.keyBuffer.get(10 + i) == (byte) 0xBA) {
                            String str = HexUtil.fromHex(HexUtil.toHexString(num));
                            str = str.trim();
                            int _callNumber = Integer.valueOf(str);
                            // A number equal to the current callNumber is ignored. callNumber is
                            // reset to -1 two seconds after each accepted number, so the same
                            // number can be called again after that.
                            if (_callNumber == AppState.callNumber) {
                                AppState.keyBuffer.clear();
                                return;
                            }
                            AppState.callNumber = _callNumber;
                            // Byte 4, read unsigned, is the window number. When the screen name
                            // contains the marker, the part after the first '#' must be an integer
                            // equal to it, so a name like "X#3" reacts only to window 3. Parse
                            // errors are logged. Screens without the marker react to every frame.
                            int windowsNum = AppState.keyBuffer.get(4) & 0xff;
                            ScreenInfo screenInfo = ScreenClient2.getInstance().getScreenInfo();
                            if (screenInfo != null && screenInfo.getName().contains("")) {
                                try {
                                    String[] strings = screenInfo.getName().split("#");
                                    if (strings.length >= 2) {
                                        int screenNameNum = Integer.parseInt(strings[1]);
                                        HardwareLog.logInfo("Hardware", "[ReceiverDataTask] keycallHandlerMessage()"
                                            + " windowsNum = " + windowsNum + " , screenNameNum = " + screenNameNum);
                                        if (screenNameNum == windowsNum) {
                                            sendKeyCall(str);
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("Hardware", "keycallHandlerMessage: ", e);
                                }
                            } else {
                                sendKeyCall(str);
                            }
                            AppState.deviceName = "wirless_KeyCall";
                            AppState.deviceVersion = "1.0";
                            AppState.lastDeviceNum = String.valueOf(AppState.callNumber);
                            AppState.status = 1;
                            Timer timer = new Timer();
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask][ReceiverDataTask()][Reset]");
                                    AppState.callNumber = -1;
                                }
                            };
                            timer.schedule(timerTask, 2000);
                            break;
                        } else {
                            num[i] = AppState.keyBuffer.get(10 + i);
                        }
                    }
                    break;
                case (byte) 0xF0:
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask][ReceiverDataTask()][Type:2]");
                    break;
                default:
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask][ReceiverDataTask()][Type:3]"
                        + AppState.keyBuffer.get(3));
                    break;
            }
            AppState.keyBuffer.clear();
        }
    }

    /**
     * Builds 26-byte frames in AppState.keyBuffer. The first byte is tested for 0xAA only while
     * the buffer holds exactly one byte; once two bytes are present, byte 1 must be 0x55 on every
     * call. A complete frame needs 0x17 at index 2 and 0xF8 at index 3, and it passes signed byte
     * 4 to handleKeyCall. Longer buffers are discarded.
     */
    private void handleKeyCallMode1(byte[] bytes) {
        for (byte oneByte : bytes) {
            AppState.keyBuffer.add(oneByte);
        }
        // 判断头是否正确,正确继续,不正确舍弃
        if (AppState.keyBuffer.size() == 1) {
            if (AppState.keyBuffer.get(0) != (byte) 0xAA) {
                AppState.keyBuffer.clear();
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycallHandlerMessage_Mode1()][Header Index 0 is wrong][return]");
                return;
            }
        }
        if (AppState.keyBuffer.size() >= 2) {
            if (AppState.keyBuffer.get(1) != (byte) 0x55) {
                AppState.keyBuffer.clear();
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycallHandlerMessage_Mode1()][Header Index 1 is wrong][return]");
                return;
            } else {
                // 头识别正确后,判断当前接收数据的大小是不是需要处理的目标大小26
                if (AppState.keyBuffer.size() == 26) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycallHandlerMessage_Mode1()][Receiver Data Size:26]");
                    if ((AppState.keyBuffer.get(2) == 0x17) && (AppState.keyBuffer.get(3) == (byte) 0xF8)) {
                        int number = AppState.keyBuffer.get(4);
                        handleKeyCall(number);
                        AppState.keyBuffer.clear();
                    } else {
                        AppState.keyBuffer.clear();
                        Log.d("Hardware", "[ReceiverDataTask][keycallHandlerMessage_Mode1()][index:2 3 Error,Clear All Data]");
                    }
                } else if (AppState.keyBuffer.size() > 26) {
                    // 如果长度超过26则舍弃这次数据
                    AppState.keyBuffer.clear();
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycallHandlerMessage_Mode1()][Clear All Data]");
                }
            }
        } else {
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycallHandlerMessage_Mode1()][buffer size < 2,Continue Add Data][return]");
        }
    }

    /**
     * Uses the same truncation and JSON as sendKeyCall, plus device_num, but has no duplicate
     * suppression. handleKeyCall passes the running call count as num, so the value changes with
     * every call.
     */
    private void sendCallBroadcast(String num, String device) {
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycall]" + num);
        if (num == null) {
            return;
        }
        if (num.length() == 0) {
            return;
        }
        if (num.length() > 3) {
            num = num.substring(num.length() - 3);
            HardwareLog.logInfo("Hardware", "[DorsazoInputDevice][Filter]:" + num);
        }
        String voice = "" + num + "" + device + "";
        JSONObject value = new JSONObject();
        try {
            value.put("cmd", "wddzp_calling_change");
            JSONObject object = new JSONObject();
            object.put("voice_switch", "");
            object.put("voice_delay_tm", 0);
            object.put("voice_conent", voice);
            object.put("no1_ready", num);
            object.put("no2_wait", "-1");
            object.put("no2_ready", "-1");
            object.put("device_num", device);
            value.put("notes", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String boardcast = value.toString();
        Log.d("Hardware", "[DorsazoInputDevice][sendBoardCast][Call]" + boardcast);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("", 9999);
        intent.putExtra("pid", 9999);
        intent.putExtra("content", boardcast);
        intent.putExtra("device_type", "Pro_KeyCall");
        intent.setAction("com.dorsazo.askeyboard.call");
        App.getAppContext().sendBroadcast(intent);
        HardwareBroadcaster.broadcastDevice("CALL", "Pro_KeyCall", boardcast);
    }

    /**
     * Accepts exactly name|version, stores both and registers the device once. Any other field
     * count sets status -1.
     */
    private void handleSerialStatus(String to) {
        String[] TMvalue = to.split("\\|");
        if (TMvalue.length == 2) {
            AppState.deviceName = TMvalue[0];
            AppState.deviceVersion = TMvalue[1];
            AppState.status = 1;

            if (!DeviceRegistry.dirty) {
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("", "", "6790", "29987", "", "", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB, AppState.deviceName, AppState.deviceVersion));
                DeviceRegistry.dirty = true;
                reportDeviceInfo();
            }
        } else {
            AppState.status = -1;
        }
    }

    /**
     * Input must hold at least two bytes, because the first two indexes are read unconditionally.
     * Checks run in order: 59 59 frames go to handleUsbSerial, a 46-byte FB frame updates basic
     * info, two-byte FF codes report network state, and whole frames of 14 or more bytes starting
     * FF 66 or 66 FF go to handlePrivateProtocol. Everything else is reassembled in the shared
     * DisplayScaleConfig.history list.
     */
    private void handleEbtData(byte[] bytes) {
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask]: " + HexUtil.toHexString(bytes));
        if (bytes[0] == 0x59 && bytes[1] == 0x59) {
            handleUsbSerial(bytes);
            return;
        }
        if (bytes[0] == (byte) 0xfb && bytes.length == 46) {
            byte rssi = bytes[1];
            byte count = bytes[2];

            byte[] address = new byte[8];
            System.arraycopy(bytes, 23, address, 0, address.length);
            byte[] pAddress = new byte[8];
            System.arraycopy(bytes, 33, pAddress, 0, pAddress.length);

            ZigbeeManager.getInstance().updateBasicInfo(address, pAddress, rssi);
            return;
        }

        // Byte values are signed: -1 is 0xFF and -86 is 0xAA. After "built" or "joined" the
        // calling thread waits two seconds and then sends an empty control array. "No network" and
        // unknown codes return at once.
        if (bytes.length == 2 && bytes[0] == -1) {
            switch (bytes[1]) {
                case 0:
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                        + ": No network");
                    return;
                case -1:
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                        + ": Builded network");
                    break;
                case -86:
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                        + ": Joined network");
                    break;
                default:
                    return;
            }
            SystemClock.sleep(2000);
            UsbManager2.getInstance().controlEbt(new byte[]{});
            return;
        }

        // length check
        if (bytes.length >= 14 && ((bytes[0] == (byte) 0xFF && bytes[1] == 0x66)
            || (bytes[0] == 0x66 && bytes[1] == (byte) 0xFF))) {
            handlePrivateProtocol(bytes);
        } else {
            String history = HexUtil.toHexString(bytes);
            /****Dongle Data****/
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask][hex Data]"
                + "[ebtHandlerMessage][" + history + "]");

            // From here on, data is treated as a fragment: each call appends to the shared buffer,
            // and the checks below decide whether to wait, act or discard.
            for (byte b : bytes) {
                DisplayScaleConfig.history.add(b);
            }

            if (DisplayScaleConfig.history.size() == 0) {
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                    + "[Data Length Is 0]");
                return;
            }
            // 非协议模式（穿透模式）
            if (ZigbeeManager.mode != ZigbeeManager.ZigbeeMode.Protocol) {
                // In penetrate mode every fragment is answered at once with buildResponse, which
                // uses its last byte as the RSSI, and the fragment is not kept.
                buildResponse(DisplayScaleConfig.history);
                DisplayScaleConfig.history.clear();
                return;
            }

            // Fragments starting FB wait for nine bytes, own MAC included; fragments starting 0x66
            // wait for 14 bytes and then switch to penetrate mode. A buffer that overshoots these
            // sizes falls through to the FF 66 checks below, fails them and is discarded.
            if (DisplayScaleConfig.history.get(0) == (byte) 0xFB
                && DisplayScaleConfig.history.size() < 9) {
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                    + "[FB Go On Add]");
                return;
                //数据第一位时FB,长度为9，后面接收8位mac
            } else if (DisplayScaleConfig.history.get(0) == (byte) 0xFB
                && DisplayScaleConfig.history.size() == 9) {
                parseMacAddress2(DisplayScaleConfig.history);
                return;
            }
            // 0x66 
            else if (DisplayScaleConfig.history.get(0) == 0x66
                && DisplayScaleConfig.history.size() < 14) {
                HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                    + "[0x66 Go On Add]");
                return;
            }
            // 开始穿透模式
            else if (DisplayScaleConfig.history.get(0) == 0x66
                && DisplayScaleConfig.history.size() == 14) {
                startPenetrate(DisplayScaleConfig.history);
                DisplayScaleConfig.history.clear();
                return;
            }
            // 第一位为0xff,继续添加
            else if (DisplayScaleConfig.history.size() == 1) {
                // Single bytes other than FF are discarded. Two-byte buffers are either status
                // codes, which are logged and cleared, or FF 66, the start of a frame, which is
                // kept.
                if (DisplayScaleConfig.history.get(0) != (byte) 0xFF) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]" +
                        "[Data Length Is 1, Data Start Not Is 0xFF]");
                    DisplayScaleConfig.history.clear();
                }
                return;
                // 第一,二位0xff,组网成功
            } else if (DisplayScaleConfig.history.size() == 2) {
                if (DisplayScaleConfig.history.get(0) == (byte) 0xFF
                    && DisplayScaleConfig.history.get(1) == (byte) 0xFF) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                        + "[Size 2: Builded network]");
                    DisplayScaleConfig.history.clear();
                    return;
                } else if (DisplayScaleConfig.history.get(0) == (byte) 0xF7
                    && DisplayScaleConfig.history.get(1) == (byte) 0xFF) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()" +
                        "[Size 2:Error]]");
                    DisplayScaleConfig.history.clear();
                    return;
                } else if (DisplayScaleConfig.history.get(0) == (byte) 0xFF
                    && DisplayScaleConfig.history.get(1) == (byte) 0x00) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]" +
                        "[Size 2:No network]");
                    DisplayScaleConfig.history.clear();
                    return;
                } else if (DisplayScaleConfig.history.get(0) == (byte) 0xFF
                    && DisplayScaleConfig.history.get(1) == (byte) 0xAA) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]"
                        + "[Size 2:Joined network]");
                    DisplayScaleConfig.history.clear();
                    return;
                } else if (DisplayScaleConfig.history.get(0) == (byte) 0xFF
                    && DisplayScaleConfig.history.get(1) == (byte) 0x66) {
                } else {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]" +
                        "[Data Length Is 2, Data Start Not Is 0xFF or 0x66]");
                    DisplayScaleConfig.history.clear();
                    return;
                }
            }
            // A buffer longer than two bytes must start FF 66. It is parsed once its last byte is
            // FE; until then more bytes are awaited. A 15-byte buffer ending in FE with byte 12 =
            // 1, for example, goes on to parseEbtData3.
            if (DisplayScaleConfig.history.size() > 2) {
                if (!(DisplayScaleConfig.history.get(0) == (byte) 0xFF
                    && DisplayScaleConfig.history.get(1) == (byte) 0x66)) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]" +
                        "[Size  > 2: Data Start Not Is 0xFF 0x66]");
                    DisplayScaleConfig.history.clear();
                    return;
                } else if (DisplayScaleConfig.history.get(DisplayScaleConfig.history.size() - 1) != (byte) 0xFE) {
                    HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()]" +
                        "[Size  > 2: Data Last Not Is 0xFE,Go On Add]");
                    return;
                }
            }
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][Zigbee_Tmp Size]" + DisplayScaleConfig.history.size());
            // A buffer holding only FF 66 is kept for the next fragment rather than parsed.
            if (DisplayScaleConfig.history.size() <= 2) {
                return;
            }
            // 解析数据
            HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][ebtHandlerMessage()][Go To parseEbtData()]");

            parseEbtData3();
        }
    }

    /**
     * Accepts three or four '|' fields, then reports a distance to listeners. With four fields,
     * state 0 gives field 3 times 0.01, so 0|1500 gives 15.0; a non-zero state is logged and
     * reported as -0.01. With three fields, field 2 is scaled. Five or more fields report -0.01
     * without updating the name. Fewer than three set status -1.
     */
    private void handleGy53(String gyData) {
        if (AppState.debug) {
            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()]Receiver Data:" + gyData);
        }
        String[] usdata = gyData.split("\\|");
        if (usdata.length <= 2) {
            HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()][Data Format Error]");
            AppState.status = -1;
            return;
        }
        float distance;
        if (usdata.length == 4) {
            AppState.deviceName = usdata[0];
            AppState.deviceVersion = usdata[1];
            byte state = Byte.parseByte(usdata[2]);
            if (state == 0) {
                distance = Float.valueOf(usdata[3]) * 0.01f;
            } else {
                // 非0状态为测量错误
                switch (state) {
                    case 1:
                        HardwareLog.logInfo("Hardware", "");
                        break;
                    case 2:
                        HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()][返回的信号弱]");
                        break;
                    case 4:
                        HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()][超出测量量程]");
                        break;
                    case 5:
                    case 7:
                        HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()][硬件故障]");
                        break;
                    case 8:
                        HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()][内部算法的溢出或溢出]");
                        break;
                    case 14:
                        HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][gY53()][无效测量]");
                        break;
                    default:
                        break;
                }
                distance = -0.01f;
            }
        } else {
            distance = -0.01f;
        }
        if (usdata.length == 3) {
            AppState.deviceName = usdata[0];
            AppState.deviceVersion = usdata[1];
            distance = Float.valueOf(usdata[2]) * 0.01f;
        }

        synchronized (ExternalDeviceService.mCallbacks) {
            int N = ExternalDeviceService.mCallbacks.beginBroadcast();
            for (int i = 0; i < N; i++) {
                try {
                    ExternalDeviceService.mCallbacks.getBroadcastItem(i).onDistance(distance);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            ExternalDeviceService.mCallbacks.finishBroadcast();
        }
        AppState.status = 1;
    }

    /**
     * Checks a reassembled frame: byte 12 declares the payload length, and the buffer must hold
     * exactly 14 more bytes than that, the shape sendFrame produces. Byte 12 = 1, for example,
     * needs 15 bytes. Byte 11 selects the function and bytes 3 to 10 give the target MAC, as in
     * handlePrivateProtocol, which handles frames that arrive whole.
     */
    private void parseEbtData3() {
        //判断数据长度是否满足要求
        if (DisplayScaleConfig.history.size() < 14) {
            HardwareLog.logError("Hardware", "[parseEbtData()][Protocol Length Check Error]");
            DisplayScaleConfig.history.clear();
            return;
        }
        byte zigbee_length = DisplayScaleConfig.history.get(12);
        int result_length = zigbee_length & 0xFF;
        int check_length = DisplayScaleConfig.history.size() - 14;
        HardwareLog.logInfo("Hardware", "[parseEbtData()]"
            + "[checkLength:]" + check_length
            + "[result Size:]" + result_length);
        if (check_length != result_length) {
            HardwareLog.logError("Hardware", "[parseEbtData()][Protocol Length Check Error]");
            DisplayScaleConfig.history.clear();
            return;
        }
        // function
        byte functionID = DisplayScaleConfig.history.get(11);
        switch (functionID) {
            case 0x01:
                HardwareLog.logInfo("Hardware", "[parseEbtData()][Protocol Function 0x01][Update V3s QR]");
                byte[] data = new byte[8];
                for (int index = 0; index < 8; index++) {
                    data[index] = DisplayScaleConfig.history.get(index + 3);
                }
                if (DeviceManager.getInstance().findDevice(HexUtil.toHexString(data)) == null) {
                    HardwareLog.logInfo("Hardware",
                        "[parseEbtData()][Portocol Function 0x02][V3s Device Don't Belong This Screen]");
                    DisplayScaleConfig.history.clear();
                    return;
                }
                UsbManager2.getInstance().sendBytes(data);
                DisplayScaleConfig.history.clear();
                break;

            case 0x02:
                HardwareLog.logInfo("Hardware", "[parseEbtData()][Portocol Function 0x02][Update Android Display]");
                byte[] AndroidData = new byte[8];
                for (int index = 0; index < 8; index++) {
                    AndroidData[index] = DisplayScaleConfig.history.get(index + 3);
                }
                if (!DeviceManager.getInstance().belongsToThisScreen(HexUtil.toHexString(AndroidData))) {
                    HardwareLog.logInfo("Hardware", "[parseEbtData()][Portocol Function 0x02]" +
                        "[V3s Device Don't Belong This Screen Or V3s Device Is Order_Screen]");
                    DisplayScaleConfig.history.clear();
                    return;
                }
                // The serial is read unsigned from byte 13, the same way as in the 0x02 branch of
                // handlePrivateProtocol.
                int Serial_Id = DisplayScaleConfig.history.get(13) & 0xff;
                HardwareLog.logInfo("Hardware", "[parseEbtData()][Portocol Function 0x02]" +
                    "[Serial_Id]" + HexUtil.toHexString(AndroidData) + "" + Serial_Id);
                DoorsetManager.getInstance().updateDisplay(Serial_Id);
                DisplayScaleConfig.history.clear();
                break;

            case 0x03:
                HardwareLog.logInfo("Hardware", "[parseEbtData()][Portocol Function 0x03][Get All V3sDevices]");
                byte[] type_name = new byte[8];
                byte[] mac = new byte[8];

                ExternalDevice externalDevice = new ExternalDevice(type_name, mac, "", (byte) 0x00, (byte) 0x03);
                ZigbeeManager.getInstance().addDevice(externalDevice);
                break;
        }
    }

    /**
     * Entry point of the task. While the Zigbee link is connected, the bytes are only forwarded to
     * ZigbeeManager and nothing is parsed. Otherwise a frame of more than six bytes starting E0 05
     * 6A 00 identifies an RFID reader: 05 44 at bytes 4 and 5 selects type 2 and 07 4B selects
     * type 3. That header frame is not parsed any further.
     */
    @Override
    public void execute() {
        if (ZigbeeManager.connected) {
            ZigbeeManager.getInstance().writeBytes(data);
            return;
        }
        // Once this instance has type 3, the header check is skipped and every frame goes straight
        // to dispatchData. The new type is stored only in this instance's field.
        if (deviceType != 3) {
            if (data.length > 6
                && data[0] == (byte) 0xe0
                && data[1] == (byte) 0x05
                && data[2] == (byte) 0x6a
                && data[3] == (byte) 0x00) {
                HardwareLog.logInfo("Hardware", "[Arduino][ReceiverDataTask][set Device Type]RFID");
                if (data[4] == (byte) 0x05 && data[5] == (byte) 0x44) {
                    deviceType = 2;
                    AppState.deviceName = "RFID";
                    AppState.deviceVersion = "1.0.2";
                }
                if (data[4] == (byte) 0x07 && data[5] == (byte) 0x4B) {
                    deviceType = 3;
                    AppState.deviceName = "RFID";
                    AppState.deviceVersion = "1.0.1";
                }
                return;
            }
            dispatchData(data, deviceType);
        } else {
            dispatchData(data, deviceType);
        }
    }
}
