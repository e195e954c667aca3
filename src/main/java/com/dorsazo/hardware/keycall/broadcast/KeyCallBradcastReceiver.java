/*
 * Routes broadcast intents by action string to hardware settings. It toggles static debug flags,
 * stores serial baud rates in preferences and refreshes USB devices, forwards LED and RFID
 * commands to the ArduinoController instance, and answers a connection-state query with a reply
 * broadcast. It also records the receipt position and, on one device model, opens the Ethernet
 * configuration screen when the network changes. Every change lands in static fields or
 * preferences on other classes, so the receiver keeps no state between broadcasts.
 */
package com.dorsazo.hardware.keycall.broadcast;

import app.hardware.arduino.ArduinoController;

import app.rfid.PreferenceStore;

import ashy.earl.common.app.App;

import hardware.HardwareLog;

import state.AppState;

import app.hardware.DeviceRegistry;

import app.status.SerialStatus;

import app.diagnostics.StatusReport;

import app.hardware.receiver.DisplayScaleConfig;

import app.hardware2.UsbManager2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dorsazo.ethernetconfig.EthernetConfigActivity;
import com.dorsazo.hardware.arduino.service.ExternalDeviceService;

public class KeyCallBradcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored, which also keeps the string switch from throwing
        // on null.
        if(intent==null||intent.getAction()==null) return;
        switch (intent.getAction()){
            case "android.intent.action.ARDUINODEBUG":
                String debug = intent.getStringExtra("debug");
                // Only the exact strings "true" and "false" change the flag; a missing or other
                // value leaves it as it was but is still logged.
                if (debug != null && debug.equals("true"))
                    AppState.arduinoDebug = true;
                else if (debug != null && debug.equals("false"))
                    AppState.arduinoDebug = false;
                HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReceiver][Action][android.intent.action.ARDUINODEBUG][debug]" + debug);

                break;
            case "android.intent.action.setch340baud":
                String baudRate = intent.getStringExtra("ch340_baud_rate");

                // parseInt throws NumberFormatException when the extra is missing or not a decimal
                // number, and nothing here catches it, so the preference and the refresh are then
                // skipped. For example "9600" puts 9600 in both DisplayScaleConfig.hitCount and
                // the preference.
                DisplayScaleConfig.hitCount= Integer.parseInt(baudRate);
                PreferenceStore.putPreference("ch340_baud_rate", DisplayScaleConfig.hitCount);
                HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReceiver][Action][android.intent.action.setch340baud][baudRate]" + DisplayScaleConfig.hitCount);
                // refreshDevices runs last, after both the static field and the preference hold
                // the new value.
                UsbManager2.getInstance().refreshDevices();
                break;

            case "android.intent.action.setcp2102baud":
                String baudRate1 = intent.getStringExtra("cp2102_baud_rate");
                // Same flow as the CH340 branch, with DisplayScaleConfig.missCount and the cp2102
                // key; a non-numeric extra throws before anything is stored.
                DisplayScaleConfig.missCount =Integer.parseInt(baudRate1);
                PreferenceStore.putPreference("cp2102_baud_rate", DisplayScaleConfig.missCount);
                HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReceiver][Action][android.intent.action.setcp2102baud][baudRate]" + DisplayScaleConfig.missCount);
                UsbManager2.getInstance().refreshDevices();
                break;
            case "android.intent.action.unsetch340baud":
                // Stores 0 under the same key the set action uses, then refreshes devices.
                PreferenceStore.putPreference("ch340_baud_rate", 0);
                UsbManager2.getInstance().refreshDevices();

                break;
            case "android.intent.action.unsetcp2102baud":
                PreferenceStore.putPreference("cp2102_baud_rate", 0);
                UsbManager2.getInstance().refreshDevices();
                break;
            case "com.dorsazo.shutdown.gpio":
                // Disables the ArduinoController; no branch in this receiver enables it again.
                ArduinoController.getInstance().setEnabled(false);
                break;
            case "android.intent.action.ELEVATORDEBUG":
                String debugValue = intent.getStringExtra("debug");
                // As with the Arduino debug flag, only "true" or "false" changes
                // SerialStatus.debug; this branch logs nothing.
                if (debugValue != null && debugValue.equals("true"))
                    SerialStatus.debug = true;
                else if (debugValue != null && debugValue.equals("false"))
                    SerialStatus.debug = false;
                break;

            case "android.intent.action.TEST_LED_COMMAND":
                String Command = intent.getStringExtra("Command");

                // The write happens only when both the static port on ExternalDeviceService and
                // the command extra are non-null; the log line runs either way.
                if(ExternalDeviceService.mPort!=null&&Command!=null) {
                    ArduinoController.getInstance().writeString(ExternalDeviceService.mPort,Command);
                }
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][androd.intent.action.LED_STATE][Command]"+Command);
                break;
            case "android.intent.action.REPORT":
                HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReciver][Action][android.intent.action.REPORT]");
                // Only triggers a registry refresh; no extras are read.
                DeviceRegistry.getInstance().refresh();
                break;
            case "com.android.hardware.MULTI_PROCESS":{

                HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReciver][Action][com.android.hardware.MULTI_PROCESS]");
                String ProcessNfc = intent.getStringExtra("PROCESS_NFC");

                // The PROCESS_NFC extra is passed through as is, including null when it is absent.
                DeviceRegistry.getInstance().processNfc(ProcessNfc);
                HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReciver][Value]" + ProcessNfc);
                break;
            }
            case "android.intent.action.HDMI_PLUGGED":
                // Defaults to false when the extra is missing; the value is only logged.
                boolean state = intent.getBooleanExtra("state",false);
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][android.intent.action.HDMI_PLUGGED][Result]"+state);
                break;
            case "android.intent.action.RFIDSTART":{
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][android.intent.action.RFIDSTART]");
                String device_path = intent.getStringExtra("device_path");
                // Only paths containing "/dev/" reach sendAlert; any other value, or a missing
                // extra, is dropped without a log entry beyond the action line.
                if(device_path!=null&&device_path.contains("/dev/")){
                    HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][Device_Path]"+device_path);
                    ArduinoController.getInstance().sendAlert(device_path);
                }
                break;
            }
            case "android.intent.action.RFIDPOWER":{
                String device_power = intent.getStringExtra("device_power");
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][android.intent.action.RFIDPOWER]Power:"+device_power);
                // device_power is forwarded without a null check, so a missing extra sends null.
                ArduinoController.getInstance().sendMessage(device_power);
                break;
            }
            case "android.intent.action.RFIDSTOP":{
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][android.intent.action.RFIDSTOP]");
                ArduinoController.getInstance().resetDisplay();

                break;
            }
            case "android.intent.action.KEYCALLMESSAGEOPEN":
                // Opening only enables StatusReport and leaves errorCount as it was.
                StatusReport.enabled = true;
                Log.d("Hardware","[KeyCallBroadcastReceiver][Action][OPEN_KEYCALL]");
                break;
            case "android.intent.action.KEYCALLMESSAGECLOSE":
                StatusReport.enabled = false;
                // Closing disables StatusReport and also sets its errorCount to 4.
                StatusReport.errorCount = 4;
                Log.d("Hardware","[KeyCallBroadcastReceiver][Action][CLOSE_KEYCALL]");
                break;
            case "android.intent.action.KEYCALLSENDCONNECTIONSTATE":{
                // Replies on a different action, carrying StatusReport.buildReport() in the
                // "state" extra, and sends it through the application context instead of the
                // receiver's context.
                Intent connectionState = new Intent("android.intent.action.KEYCALLGETCONNECTIONSTATE");
                connectionState.putExtra("state",StatusReport.buildReport());
                App.getAppContext().sendBroadcast(connectionState);
                Log.d("Hardware","[KeyCallBroadcastReceiver][Action][SEND_CONNECT_STATE]");
                break;
            }
            case "android.intent.action.RECEIPT_USB":
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][Change Pos PECEIPT_USB]");
                // USB sets position 1 and network sets 2; these are the only two values this
                // receiver writes.
                AppState.receiptPosition=1;
                break;
            case "android.intent.action.RECEIPT_NET":
                HardwareLog.logInfo("Hardware","[KeyCallBroadcastReceiver][Action][Change Pos PECEIPT_NET]");
                AppState.receiptPosition=2;
                break;
            // Both network actions share one branch; on any model other than the one checked below
            // they do nothing.
            case "android.net.wifi.WIFI_STATE_CHANGED":
            case "android.net.conn.CONNECTIVITY_CHANGE":
                if (Build.MODEL.equals("dorsazo-jk3288-h")) {
                    Intent mNetCardIntnet=new Intent();
                    mNetCardIntnet.setClass(App.getAppContext(), EthernetConfigActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    mNetCardIntnet.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.getAppContext().startActivity(mNetCardIntnet);
                    HardwareLog.logInfo("Hardware", "[KeyCallBroadcastReceiver][Action]" + intent.getAction());
                }
                break;
        }
    }


}
