/*
 * Reads a serial port one byte at a time into the shared AppState.receivedBytes buffer and frames
 * 25-byte messages that begin with AA 55. From each frame it takes up to four bytes that must
 * parse as an integer call number. A new number is broadcast as an Intent whose JSON carries voice
 * text and the number. AppState.lastNumber holds back the same number for two seconds, so repeated
 * frames don't call it twice. Once a port is found, execute never returns; while the port is null
 * it waits and retries, and gives up after ten tries.
 */
package app.serial;

import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import ashy.earl.common.app.App;
import state.AppState;
import util.HexUtil;
import app.hardware.arduino.message.HardwareMessage;
import app.status.SerialStatus;
import app.serial2.SerialManager;
import hardware.HardwareLog;
import shell.client.SerialModule;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CallNumberReceiver implements HardwareMessage {
    /**
     * Taken from SerialManager when execute starts, and fetched again after each ten-second wait
     * while it is null.
     */
    private SerialModule.SerialPort2 serialPort;
    /**
     * Counts those waits; execute returns when the count reaches 10, and nothing resets it.
     */
    private int retryCount = 0;

    /**
     * Builds the call JSON for one number and broadcasts it. The raw value is stored in
     * SerialStatus before the null and empty checks, so a value that is then skipped still becomes
     * the last call number.
     */
    private void sendCallNumber(String str) {
        SerialStatus.lastCallNumber = str;
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask][keycall]" + str);

        if (str == null) {
            return;
        }
        if (str.length() == 0) {
            return;
        }
        // Only the last three characters are kept, so 1234 is called as 234 in both the voice text
        // and the number field.
        if (str.length() > 3) {
            str = str.substring(str.length() - 3);
            HardwareLog.logInfo("Hardware", "[DorsazoInputDevice][Filter]:" + str);
        }
        String content = "请" + str + "号取餐!";

        JSONObject message = new JSONObject();
        try {
            message.put("cmd", "wddzp_calling_change");
            JSONObject notes = new JSONObject();
            notes.put("voice_switch", "on");
            notes.put("voice_delay_tm", 0);
            notes.put("voice_conent", content);
            notes.put("no1_ready", str);
            notes.put("no2_wait", "-1");
            notes.put("no2_ready", "-1");
            message.put("notes", notes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = message.toString();
        Log.d("Hardware", "[DorsazoInputDevice][sendBoardCast][Call]" + json);
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("vid", 9999);
        intent.putExtra("pid", 9999);
        intent.putExtra("content", json);
        intent.putExtra("device_type", "Pro_KeyCall");
        intent.setAction("com.dorsazo.askeyboard.call");
        // The JSON travels as the content extra and goes out through the application context to
        // receivers of the action set above; nothing waits for a reply.
        App.getAppContext().sendBroadcast(intent);
    }

    @Override
    public void execute() {
        SerialManager serialManager = SerialManager.getInstance();
        this.serialPort = serialManager.getSerialChannel();

        // 串口为空时尝试重新获取，10次后放弃。
        while (true) {
            if (this.serialPort != null) {
                HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][SerialPort]" + this.serialPort.getPath());
                while (true) {
                    // A one-byte buffer means each pass appends at most one byte to the shared
                    // AppState buffer: only a byte the read returned.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1);
                    int count = 0;
                    try {
                        // At most one byte is read. Count stays 0 when the read throws, and a zero
                        // or negative count appends nothing.
                        count = this.serialPort.read(byteBuffer.array(), 0, byteBuffer.array().length);
                        SerialStatus.readStatus = "串口读取正常";
                    } catch (IOException e) {
                        e.printStackTrace();
                        SerialStatus.readStatus = "串口读取异常";
                        // A port that keeps failing is read again after a pause, not in a spin.
                        SystemClock.sleep(1000);
                    }
                    // 获取接收到的数据
                    for (int i = 0; i < count; i++) {
                        AppState.receivedBytes.add(Byte.valueOf(byteBuffer.get(i)));
                    }
                    // 检查数据头部是否为 AA 55
                    if (AppState.receivedBytes.size() >= 2 && (AppState.receivedBytes.get(0).byteValue() != -86 || AppState.receivedBytes.get(1).byteValue() != 85)) {
                        AppState.receivedBytes.clear();
                    } else if (AppState.receivedBytes.size() >= 25) {
                        HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][Receiver Data Size:25]");
                        // 取得数据有效位
                        byte[] str = {32, 32, 32, 32};
                        // 判断命令的类型
                        byte type = AppState.receivedBytes.get(3).byteValue();
                        if (type == -16) {
                            HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][Type:2]");
                            // Bytes are copied into str until the end byte 124 appears within the
                            // first four positions. For example, digits at 8 and 9 with 124 at 10
                            // fill two slots and leave two at 32. If no 124 appears in those four
                            // positions, the frame gives no number.
                            for (int index = 0; index < 4 && AppState.receivedBytes.size() != 0; index++) {
                                if (AppState.receivedBytes.get(index + 8).byteValue() == 124) {
                                    String data = HexUtil.fromHex(HexUtil.toHexString(str)).trim();
                                    int num;
                                    try {
                                        // Text that doesn't parse as an integer ends the scan
                                        // without a call.
                                        num = Integer.valueOf(data).intValue();
                                    } catch (NumberFormatException e) {
                                        break;
                                    }
                                    // A number equal to lastNumber is not sent again. A new number
                                    // is sent, and a new Timer thread sets lastNumber back to -1
                                    // two seconds later, so a repeat is accepted only after that
                                    // window.
                                    if (num != AppState.lastNumber) {
                                        AppState.lastNumber = num;
                                        HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][Type:2][str]" + data);
                                        sendCallNumber(data);
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                AppState.lastNumber = -1;
                                            }
                                        }, 2000);
                                        break;
                                    }
                                    // Clearing here also makes the loop condition false, so a
                                    // repeated number ends the scan.
                                    AppState.receivedBytes.clear();
                                } else {
                                    str[index] = AppState.receivedBytes.get(index + 8).byteValue();
                                }
                            }
                        } else if (type != -7) {
                            HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][Type:3]" + AppState.receivedBytes.get(3));
                        } else {
                            HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][Type:1]");
                            // Same scan as the -16 branch, but the digits start at index 10 and
                            // the end byte is -70.
                            for (int i = 0; i < 4 && AppState.receivedBytes.size() != 0; i++) {
                                if (AppState.receivedBytes.get(i + 10).byteValue() == -70) {
                                    String data = HexUtil.fromHex(HexUtil.toHexString(str)).trim();
                                    int num;
                                    try {
                                        num = Integer.valueOf(data).intValue();
                                    } catch (NumberFormatException e) {
                                        break;
                                    }
                                    if (num != AppState.lastNumber) {
                                        AppState.lastNumber = num;
                                        HardwareLog.logInfo("Hardware", "[Serial358ReadDataTask][Type:1][str]" + data);
                                        sendCallNumber(data);
                                        new Timer().schedule(new TimerTask() {
                                            @Override
                                            public void run() {
                                                AppState.lastNumber = -1;
                                            }
                                        }, 2000);
                                        break;
                                    }
                                    AppState.receivedBytes.clear();
                                } else {
                                    str[i] = AppState.receivedBytes.get(i + 10).byteValue();
                                }
                            }
                        }
                        AppState.receivedBytes.clear();
                    }
                }
            } else {
                HardwareLog.logError("Hardware", "[Serial358ReadDataTask][SerialPort Is Null]");
                SerialStatus.readStatus = "串口读取异常异常:SerialPort Is Null";
                try {
                    // 10s后尝试恢复
                    Thread.sleep(10000);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
                this.serialPort = serialManager.getSerialChannel();
                this.retryCount++;
                // 尝试了10次仍未恢复，不再进行尝试。
                if (this.retryCount == 10) {
                    HardwareLog.logError("Hardware", "[Serial358ReadDataTask][SerialPort Is Null,And I Had try 10 times]");
                    return;
                }
            }
        }
    }
}
