/*
 * Carries out one text command that arrived over IM from a sender, run later through execute() as
 * a queued BaseReceiver task. handleCommand matches the message by prefix or keyword. Some
 * commands change shared static state such as AppState.runEnabled or StatusReport.enabled, some
 * start UsbManager2 tasks or set the doorset mode, and the dump commands build a status text from
 * AppState, SerialStatus or RfidManager and send it back through ImClient. Nothing carries over
 * between tasks except that static state, which SerialWriteTask also reads and writes.
 */
package app.hardware.arduino;

import com.dorsazo.hardware.R;

import android.content.pm.PackageManager;
import android.util.Log;

import com.dorsazo.hardware.arduino.service.ExternalDeviceService;
import com.dorsazo.hardware.screencontrol.ScreenConfigManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ashy.earl.common.app.App;
import app.hardware.DeviceRegistry;
import app.diagnostics.StatusReport;
import app.doorset.DoorsetManager;
import app.hardware.arduino.message.BaseReceiver;
import app.hardware2.UsbManager2;
import app.im.ImClient;
import app.rfid.RfidManager;
import app.screen.ScreenClient2;
import app.status.SerialStatus;
import state.AppState;
import hardware.HardwareLog;

public class ArduinoImDataTask extends BaseReceiver {
    /**
     * Raw message text; when it is null, handleCommand does nothing at all.
     */
    private String message;
    /**
     * IM id that the dump replies go back to; the chk_ds_ex_state reply goes to a fixed recipient
     * instead and uses this only in its log line.
     */
    private String sender;

    ArduinoImDataTask(String sender, String message) {
        this.message = message;
        this.sender = sender;
    }

    /**
     * Builds the chk_ds_ex_state reply: a JSON object with the screen id, the command name and a
     * one-element devices array. The array holds the Device, Connect and Transport flags (1 maps
     * to ok, any other value to error) plus name, version and error text. A JSONException is only
     * printed, so the reply still goes out with whatever keys were put before the failure.
     */
    private String getDeviceStatusJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // When getScreenInfo returns null the id falls back to -1, which is then sent as the
            // string "-1".
            long screenId = ScreenClient2.getInstance().getScreenInfo() != null ? ScreenClient2.getInstance().getScreenInfo().getId(): -1;
            jsonObject.put("screen_id", String.valueOf(screenId));
            jsonObject.put("cmd", "chk_ds_ex_state");

            // Service is only added when it is 1; any other serviceOk value leaves the key out
            // rather than writing error.
            if (AppState.serviceOk == 1) {
                jsonObject.put("Service", "ok");
            }

            JSONArray jsonArray = new JSONArray();
            JSONObject deviceObject = new JSONObject();
            if (AppState.deviceOk == 1) {
                deviceObject.put("Device", "ok");
            } else {
                deviceObject.put("Device", "error");
            }
            if (AppState.connectOk == 1) {
                deviceObject.put("Connect", "ok");
            } else {
                deviceObject.put("Connect", "error");
            }
            if (AppState.transportState == 1) {
                deviceObject.put("Transport", "ok");
            } else {
                deviceObject.put("Transport", "error");
            }
            // These three values are copied as they stand; org.json drops a key whose value is
            // null, so a null name or message simply leaves that key out.
            deviceObject.put("Name", AppState.deviceName);
            deviceObject.put("Version", AppState.deviceVersion);
            deviceObject.put("Error_Msg", AppState.errorMessage);
            jsonArray.put(deviceObject);
            jsonObject.put("devices", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The result has the shape [#ds_hardware#][[##json##:{...}]], with the JSON text between
        // the colon and the closing brackets.
        return "[#ds_hardware#][[##json##:" + jsonObject.toString() + "]]";
    }

    /**
     * Builds the readable reply for arduino:dump. The checks nest in the order service, device,
     * connect, transport, so output stops at the first level that is not 1 and shows that level's
     * error. Only with all four at 1 are the run state, name, version and the per-device lines
     * added.
     */
    private String getHardwareDump() {
        StringBuilder sb = new StringBuilder();
        sb.append("HardWare版本：");
        // getVersionCode yields 0 when the package lookup fails.
        sb.append(getVersionCode());
        sb.append("\r\n");

        if (AppState.serviceOk == 1) {
            sb.append(App.getAppContext().getResources().getString(R.string.serviceLabel));
            sb.append("\r\n");
            if (AppState.deviceOk == 1) {
                sb.append(App.getAppContext().getResources().getString(R.string.deviceLabel));
                sb.append("\r\n");
                if (AppState.connectOk == 1) {
                    sb.append(App.getAppContext().getResources().getString(R.string.connectLabel));
                    sb.append("\r\n");
                    if (AppState.transportState == 1) {
                        // runEnabled is switched by arduino:running:0 and arduino:running:1 in
                        // handleRunCommand.
                        if (!AppState.runEnabled) {
                            sb.append(App.getAppContext().getResources().getString(R.string.stoppedLabel));
                            sb.append("\r\n");
                        } else {
                            sb.append(App.getAppContext().getResources().getString(R.string.runningLabel));
                            sb.append("\r\n");
                        }
                        sb.append(App.getAppContext().getResources().getString(R.string.nameLabel));
                        sb.append(AppState.deviceName);
                        sb.append("\r\n");
                        sb.append(App.getAppContext().getResources().getString(R.string.versionLabel));
                        sb.append(AppState.deviceVersion);
                        sb.append("\r\n");

                        // Device-specific lines are chosen by exact, case-sensitive match on
                        // deviceName; a name matching none of them adds nothing more.
                        if (AppState.deviceName.equals("LED")) {
                            sb.append("LED当前运行下发命令：");
                            // ledCommandKey holds the last text SerialWriteTask wrote, so this
                            // shows the ledCommands entry looked up by that text.
                            sb.append(AppState.ledCommands.get(AppState.ledCommandKey));
                            sb.append("\r\n");
                        }

                        if (AppState.deviceName.equals("HCSR")) {
                            sb.append("红外超声波当前模式：");
                            sb.append(AppState.hcsrMode);
                            sb.append("红外超声波当前数据：");
                            sb.append("Person:");
                            sb.append(AppState.personCount);
                            sb.append("    Distance:");
                            sb.append(AppState.distance);
                            sb.append("\r\n");
                        }

                        if (AppState.deviceName.equals("HKVS")) {
                            sb.append("海康威视区域入侵当前状态(ture代表有人,false代表无人)：");
                            sb.append(AppState.hkvsState);
                            sb.append("\r\n");
                        }

                        if (AppState.deviceName.equals("BLE_DONGLE")) {
                            sb.append("BLE_DONGLE 发送的字符序列：");
                            sb.append(AppState.serialText);
                            sb.append("\r\n");
                        }

                        if (AppState.deviceName.equals("RFID")) {
                            sb.append("RFID 接受的字符序列：");
                            sb.append(AppState.serialText);
                            sb.append("|length:");
                            sb.append(AppState.serialText.length());
                            sb.append("\r\n");
                        }

                        // Unlike the branches above, these last three append no line break after
                        // their value.
                        if (AppState.deviceName.equals("TFmini-T-01")) {
                            sb.append("Current Distance:");
                            sb.append(AppState.distance);
                        }

                        if (AppState.deviceName.equals("wirless_KeyCall")) {
                            sb.append("Last Number:");
                            sb.append(AppState.lastNumber);
                        }

                        if (AppState.deviceName.equals("无线触发")) {
                            sb.append("触发信号字符串:");
                            sb.append(AppState.serialText);
                        }

                    } else if (AppState.transportState == -1) {
                        // Only a transportState of -1 reaches here; a value that is neither 1 nor
                        // -1 adds nothing after the connect line.
                        sb.append(App.getAppContext().getResources().getString(R.string.disconnectLabel));
                        sb.append("\r\n");
                        sb.append(App.getAppContext().getApplicationContext().getString(R.string.errorPrefix));
                        sb.append(AppState.errorMessage);

                        if (AppState.deviceName.equals("wirless_KeyCall")) {
                            // For the key-call device the name and version are still listed even
                            // though the transport has failed.
                            sb.append("未收到任何按键信息\r\n");
                            sb.append(App.getAppContext().getResources().getString(R.string.nameLabel));
                            sb.append(AppState.deviceName);
                            sb.append("\r\n");
                            sb.append(App.getAppContext().getResources().getString(R.string.versionLabel));
                            sb.append(AppState.deviceVersion);
                            sb.append("\r\n");
                        }
                    }
                } else {
                    sb.append(App.getAppContext().getResources().getString(R.string.connectErrorLabel));
                    sb.append("\r\n");
                    sb.append(App.getAppContext().getApplicationContext().getString(R.string.errorPrefix));
                    sb.append(AppState.errorMessage);
                }
            } else {
                sb.append(App.getAppContext().getResources().getString(R.string.deviceErrorLabel));
                sb.append("\r\n");
            }
        } else {
            sb.append(App.getAppContext().getResources().getString(R.string.serviceErrorLabel));
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * Builds the arduino:firewire reply with the same service, device and connect gating as
     * getHardwareDump, but shows only name and version on success. Here every transportState other
     * than 1 is reported as disconnected, not just -1.
     */
    private String getFirewireDump() {
        StringBuilder sb = new StringBuilder();
        if (AppState.serviceOk == 1) {
            if (AppState.deviceOk == 1) {
                if (AppState.connectOk == 1) {
                    if (AppState.transportState == 1) {
                        sb.append(App.getAppContext().getResources().getString(R.string.nameLabel));
                        sb.append(AppState.deviceName);
                        sb.append("\r\n");
                        sb.append(App.getAppContext().getResources().getString(R.string.versionLabel));
                        sb.append(AppState.deviceVersion);
                        sb.append("\r\n");
                    } else {
                        sb.append(App.getAppContext().getResources().getString(R.string.disconnectLabel));
                        sb.append("\r\n");
                        sb.append(App.getAppContext().getApplicationContext().getString(R.string.errorPrefix));
                        sb.append(AppState.errorMessage);
                    }
                } else {
                    sb.append(App.getAppContext().getResources().getString(R.string.connectErrorLabel));
                    sb.append("\r\n");
                    sb.append(App.getAppContext().getApplicationContext().getString(R.string.errorPrefix));
                    sb.append(AppState.errorMessage);
                }
            } else {
                sb.append(App.getAppContext().getResources().getString(R.string.deviceErrorLabel));
                sb.append("\r\n");
            }
        } else {
            sb.append(App.getAppContext().getResources().getString(R.string.serviceErrorLabel));
            sb.append("\r\n");
        }

        return sb.toString();
    }

    /**
     * Reads versionCode for this app's own package from PackageManager; on NameNotFoundException
     * the trace is printed and 0 is returned.
     */
    private int getVersionCode() {
        int versionCode = 0;
        PackageManager packageManager = App.getAppContext().getPackageManager();
        try {
            versionCode = packageManager.getPackageInfo(App.getAppContext().getPackageName(), 0).versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private String getSerialStatusText() {
        // Text for serial:dump, joining the SerialStatus static fields with CRLF; string
        // concatenation turns a null field into the text null.
        return "串口状态如下\r\n" +
                "读取状态:" + SerialStatus.readStatus +
                "\r\n写入状态:" + SerialStatus.writeStatus +
                "\r\n当前读到的数据:" + SerialStatus.lastCommand +
                "\r\n屏幕ID登录状态:" + SerialStatus.loginMessage;
    }

    private String getRfidStatusText() {
        // Text for serialrfid:dump from RfidManager's port, last EPC and status, ending in CRLF.
        return "串口路径:" + RfidManager.getInstance().getPort() +
                "\r\nRFID收到数据:" + RfidManager.getInstance().getEpc() +
                "\r\nRFID状态:" + RfidManager.getInstance().getStatus() + "\r\n";
    }

    /**
     * Branches are tried in order and the first match wins. Prefix commands use startsWith, so
     * extra text after the prefix still matches and the case must be exact. The JSON-style
     * commands only need both cmd and a keyword anywhere in the text.
     */
    private void handleCommand(String msg) {
        ImClient imClient = ImClient.getInstance();

        if (msg != null) {
            if (msg.startsWith("arduino:led")) {
                handleLedCommand(msg);
            } else if (msg.startsWith("arduino:dump")) {
                imClient.sendMsg(sender, getHardwareDump());
                // getHardwareDump runs again for the log line, so the logged text is built a
                // second time rather than reused from the reply.
                HardwareLog.logInfo("Hardware",  "[Arduino][ArduinoImDataTask][IM_DUMP]:" + getHardwareDump());
            } else if (msg.startsWith("arduino:firewire")) {
                imClient.sendMsg(sender, getFirewireDump());
                HardwareLog.logInfo("Hardware",  "[Arduino][ArduinoImDataTask][IM_FIREWIRE]:" + getFirewireDump());
            } else if (msg.startsWith("arduino:running")) {
                handleRunCommand(msg);
            } else if (msg.startsWith("keycall:dump")) {
                String text = StatusReport.buildReport();
                imClient.sendMsg(sender, text);
            }  else if (msg.startsWith("keycall:start")) {
                // keycall:start and keycall:stop only change static StatusReport fields and send
                // no reply; stop also sets errorCount to 4.
                StatusReport.enabled = true;
            } else if (msg.startsWith("keycall:stop")) {
                StatusReport.enabled = false;
                StatusReport.errorCount = 4;
            } else if (msg.startsWith("serial:dump")) {
                String text = getSerialStatusText();
                imClient.sendMsg(sender, text);
            } else if (msg.startsWith("serialrfid:dump")) {
                String text = getRfidStatusText();
                imClient.sendMsg(sender, text);
            } else if (msg.startsWith("screen:Open")) {
                // screen:Open and screen:Close only switch the backlight through
                // ScreenConfigManager and send nothing back.
                ScreenConfigManager.getScreenConfigManager().openScreenBackLight();
            } else if (msg.startsWith("screen:Close")) {
                ScreenConfigManager.getScreenConfigManager().closeScreenBackLight();
            } else if (msg.contains("cmd") && msg.contains("chk_ds_peripheral")) {
                // The registry refresh is started here without any reply to the sender.
                DeviceRegistry.getInstance().refresh();
            } else if (msg.contains("cmd") && msg.contains("chk_ds_ex_state")) {
                String deviceStatusJson = getDeviceStatusJson();
                // This status reply goes to the fixed recipient cloudapi-engine, not to sender.
                imClient.sendMsg("cloudapi-engine", deviceStatusJson);
                HardwareLog.logInfo("Hardware",  "[Arduino][ArduinoImDataTask][Send Successful]"
                        + "[From]" + sender
                        + "[Result]" + deviceStatusJson);
            } else if (msg.contains("cmd") && msg.contains("exds_bind")) {
                UsbManager2.getInstance().startReadDataTask();
            }  else if (msg.contains("cmd") && msg.contains("exds_func_config_ch_r")) {
                // The keyword tests rely on their order because contains also matches substrings.
                // exds_func_config_ch_r must come before exds_func_config_ch, which must come
                // before ds_func_config_ch, and exds_upgrade_r before exds_upgrade. Otherwise a
                // message holding exds_func_config_ch_r would start the open task instead of the
                // read task.
                UsbManager2.getInstance().startReadTask();
            }  else if (msg.contains("cmd") && msg.contains("exds_func_config_ch")) {
                UsbManager2.getInstance().startOpenTask();
            } else if (msg.contains("cmd") && msg.contains("ds_func_config_ch")) {
                UsbManager2.getInstance().startWriteTask();
            } else if (msg.contains("cmd") && msg.contains("exds_upgrade_r")) {//设备升级
                UsbManager2.getInstance().startPollTask();
            } else if (msg.contains("cmd") && msg.contains("exds_upgrade")) {
                UsbManager2.getInstance().startCloseTask();
            } else if (msg.contains("cmd") && msg.contains("hdl_doords_set")) {
                // CALL is checked first, so a message containing both CALL and NORMAL sets mode 3;
                // with none of the three words the mode is left unchanged.
                if (msg.contains("CALL")) {
                    DoorsetManager.getInstance().setMode(3);
                } else if (msg.contains("DND")) {
                    DoorsetManager.getInstance().setMode(2);
                } else if (msg.contains("NORMAL")) {
                    DoorsetManager.getInstance().setMode(1);
                }
            } else {
                // Unrecognised text is logged with its full content and otherwise dropped.
                HardwareLog.logInfo("Hardware", "[Arduino][ArduinoImDataTask][ReceiveIM]:" + msg);
            }
        }
    }

    /**
     * Handles arduino:led:<n>. For example, arduino:led:2 splits into three parts and passes "2"
     * to ArduinoController for ExternalDeviceService.mPort. Any other part count, or a value
     * outside 0 to 3, is dropped after at most a debug log.
     */
    private void handleLedCommand(String msg) {
        String[] arr = msg.split(":");
        if (arr.length == 3) {
            Log.d("Hardware",  "[Arduino][ArduinoImDataTask][LedCommand]:" + arr[2]);
            if (ExternalDeviceService.mPort != null || AppState.deviceName.equals("LED")) {
                if (arr[2].equals("1") || arr[2].equals("2") || arr[2].equals("0") || arr[2].equals("3")) {
                    ArduinoController.getInstance().writeString(ExternalDeviceService.mPort, arr[2]);
                }
            }
        }
    }

    /**
     * Handles arduino:running:<n>. 0 clears AppState.runEnabled, which makes SerialWriteTask skip
     * every write, and 1 sets it again; other values are only logged. A message that does not
     * split into exactly three parts is ignored without a log.
     */
    private void handleRunCommand(String msg) {
        String[] arr = msg.split(":");
        if (arr.length == 3) {
            Log.d("Hardware", "[Arduino][ArudinoImDataTask][RunState]:" + arr[2]);

            switch (arr[2]) {
                case "0":
                    AppState.runEnabled = false;
                    break;
                case "1":
                    AppState.runEnabled = true;
                    break;
                default:
                    HardwareLog.logInfo("Hardware",  "[Arduino][ArduinoImDataTask][不处理RunCommand]:" + arr[2]);
                    break;
            }
        }
    }

    /**
     * Called when this task is taken off its message queue; it logs and then dispatches the stored
     * message.
     */
    @Override
    public void execute() {
        HardwareLog.logInfo("Hardware", "[Arduino][ArduinoImDataTask]");
        handleCommand(message);
    }
}
