/*
 * Drives one serial RS2000Reader as a shared singleton. initHighReader2 records the port, returns
 * early if the reader is already working, releases any old reader, and builds a new one with a
 * listener. It then calls startReader to set the port, start init and apply the saved power. The
 * reader's results arrive in the listener. A successful init queries the version and power, then
 * starts inventory; a failed init waits 2 s and retries once. Each tag read updates epc and is
 * forwarded as a broadcast intent. stopReader stops inventory and releases the reader.
 */
package app.rfid;

import android.content.Intent;
import android.os.Build;

import com.selnodex.reader.RS2000Reader;
import com.selnodex.reader.common.IXDReader;
import com.selnodex.reader.common.ReaderListener;
import com.selnodex.reader.common.Tag;
import com.selnodex.reader.common.XDReader;

import app.device.DeviceInfo2;
import app.hardware.DeviceRegistry.DeviceType2;
import app.hardware.DeviceRegistry;
import hardware.HardwareBroadcaster;
import hardware.HardwareLog;
import ashy.earl.common.app.App;

public class RfidManager{
    /**
     * Set true on init success and false on init failure or release success. While it is true,
     * initHighReader2 does nothing beyond recording the port.
     */
    private boolean working = false;
    /**
     * Counts re-inits after a failed init; the check below allows one per manager.
     */
    private int initRetries;
    private String port = "";
    private String version;
    private String power;
    private String epc = "";
    private String status = "";
    /**
     * The device model read when the manager is built; it decides whether EPC checks are skipped.
     */
    private String deviceModel = Build.MODEL;
    private static RfidManager instance;

    static {
        // Loads the native library when the class is first initialized, before any instance
        // exists.
        System.loadLibrary("native-lib");
    }
    private XDReader reader;


    /**
     * Created on the first call and then shared by the init, power and stop tasks.
     */
    public static RfidManager getInstance(){
        //单例模式
        if(instance == null){
            instance = new RfidManager();
        }
        return instance;
    }
    public String getEpc(){
        return epc;
    }
    public String getPort() {
        return port;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Sends the request only; the value arrives later in "action.getPower" and is stored in power.
     */
    private void requestPower(){
        IXDReader serialClient = reader;
        if (serialClient == null) {
            HardwareLog.logInfo("Hardware","[RfidManager][getPower][Error]serialClient is null");
            return;
        }
        serialClient.getPower();
    }
    /**
     * Sends the request only; the result is stored in version by the "action.getVersion" callback.
     */
    private void requestVersion(){
        IXDReader serialClient = reader;
        if(serialClient == null){
            HardwareLog.logInfo("Hardware","[RfidManager][getVersion][Error]serialClient is null");
            return;
        }
        serialClient.getVersion();
    }
    /**
     * The cast holds because initHighReader2 always creates an RS2000Reader. The port is trimmed,
     * and the init result comes back through "action.init".
     */
    private void startReader(String port){
        ((RS2000Reader) reader).setPort(port.trim());

        reader.init();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The default "0.0" means no power was saved, so none is applied. A saved "20" sets the
        // power to 20.0. Values come from setPower, which stores only strings that parse.
        String savePower = (String)PreferenceStore.getPreference("power", "0.0");
        if(Double.valueOf(savePower) != 0.0)
            reader.setPower(Double.valueOf(savePower));
    }
    /**
     * The result, and the status that follows it, arrive in "action.startInventory".
     */
    private void startInventory(){
        IXDReader serialClient = reader;
        if(serialClient == null){
            HardwareLog.logInfo("Hardware","[RfidManager][startXDReader()][Error]serialClient is null");
            return;
        }else{
            HardwareLog.logInfo("Hardware","[RfidManager][startXDReader()]XDReader StartInventory()");
            serialClient.startInventory();
        }
    }

    public void initHighReader2(String port){
        RfidManager rfidManagerBase = RfidManager.this;
        // The port is stored before the working check, so getPort shows the latest request even
        // when the call is ignored.
        rfidManagerBase.setPort2(port);
        HardwareLog.logInfo("Hardware","[RfidManager][initHighReader()][Start]");
        if(this.working){
            HardwareLog.logInfo("Hardware","[RfidManager][initHighReader()]XDReader Is Working");
            return;
        }

        if(this.reader != null){
            HardwareLog.logInfo("Hardware","[RfidManager][initHighReader()]XDReader had Instanced");
            // Any earlier reader is released before it is replaced.
            this.reader.release();
        }
        this.reader = (XDReader)new RS2000Reader(App.getAppContext());
        /*
        *
        * 串口高频读写器回调函数
        * */
        this.reader.addListener(new ReaderListener() {
            @Override
            public void onActionResult(String action, boolean success, String errorMsg, Object result) {

                switch (action) {
                    case "action.init":
                        // On success, the chain asks for the version, waits 200 ms, asks for the
                        // power, waits 200 ms, then starts inventory. The sleeps block the
                        // callback thread. "Init Success" is set at once and later replaced by the
                        // inventory result.
                        if (success) {
                            HardwareLog.logInfo("Hardware","[RfidManager][initHighReader()]XDReader Init Success");
                            RfidManager.this.working = true;
                            RfidManager.this.requestVersion();
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            RfidManager.this.requestPower();
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            RfidManager.this.startInventory();
                            RfidManager.this.setStatus("Init Success");
                            return;
                        }
                        RfidManager.this.working = false;
                        HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]XDReader Init Failed");

                        // On failure, it waits 2 s and retries once with the port captured from
                        // initHighReader2. The first failure has initRetries at 0, so it restarts,
                        // sets "Init Failed" and counts to 1. Any later failure only logs.
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        }
                        if(RfidManager.this.initRetries < 1){
                            RfidManager.this.startReader(port);
                            RfidManager.this.setStatus("Init Failed");
                            RfidManager.this.initRetries = RfidManager.this.initRetries + 1;
                            return;
                        }
                        return;
                    case "action.getVersion":
                        if (success) {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]GetVersion Success" + result);
                            // Kept as text for the status built when inventory starts.
                            RfidManager.this.version = String.valueOf(result);
                            return;
                        } else {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]GetVersion Failed");
                            return;
                        }
                    case "action.getPower":
                        if (success) {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]GET_POWER Success");
                            RfidManager.this.power = ("" + result);
                            return;
                        } else {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]GET_POWER Failed");
                            return;
                        }
                    case "action.startInventory":
                        if (success) {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]Start_INVENTORY Success");
                            // If the version request failed, version is still null. A status might
                            // then read "Start Success\r\nVersion:nullPower:20".
                            String RFID_Version = "Version:" + RfidManager.this.version;
                            String RFID_Power = "Power:" + RfidManager.this.power;
                            RfidManager.this.setStatus("Start Success\r\n" + RFID_Version + RFID_Power);
                            // Runs on every successful inventory start.
                            DeviceRegistry.getInstance().addDevice(new DeviceInfo2("RFID(高频)", "2000", "无", "无", "无线射频识别", "信达", "unsure", DeviceType2.SERIAL));
                            return;
                        }
                        HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]Start_INVENTORY Failed");
                        RfidManager.this.setStatus("Start Failed");
                        return;
                    case "action.stopInventory":
                        if (success) {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]Stop_INVENTORY Success");
                            RfidManager.this.setStatus("STOP Success");
                            return;
                        } else {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]Stop_INVENTORY Failed");
                            RfidManager.this.setStatus("STOP Failed");
                            return;
                        }
                    case "action.release":
                        if (success) {
                            // Clearing working here lets a later initHighReader2 build a new
                            // reader.
                            RfidManager.this.working = false;
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]RELEASE Success");
                            RfidManager.this.setStatus("RELEASE Success");
                            return;
                        } else {
                            HardwareLog.logInfo("Hardware","[RfidManager][onActionResult()]RELEASE Failed");
                            RfidManager.this.setStatus("RELEASE Failed");
                            return;
                        }
                    default:
                        return;
                }
            }

            @Override
            public void onReceiveTag(Tag tag) {
                // Every tag is stored before validation, so getEpc can return an EPC that was
                // rejected.
                RfidManager.this.setEpc(tag.epc);

                // On models whose name contains "st-tx3288", the EPC is forwarded with no checks.
                if (deviceModel.contains("st-tx3288")) {
                    // The intent uses the action "action.inputevent.askeyboard", vid and pid 9999,
                    // and device type "RFID_RS2000"; content carries the EPC.
                    Intent in = new Intent();
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    in.putExtra("vid", 9999);
                    in.putExtra("pid", 9999);
                    in.setAction("action.inputevent.askeyboard");

                    in.putExtra("device_type", "RFID_RS2000");
                    in.putExtra("content", tag.epc);
                    App.getAppContext().sendBroadcast(in);

                    HardwareBroadcaster.broadcastDevice("RFID", "RS2000", tag.epc);
                    HardwareLog.logDebug("Hardware", "[RfidManager][epc]" + tag.epc);
                } else if (tag.epc.length() == 32) {
                    if (tag.epc.startsWith("AA")
                            || tag.epc.startsWith("BB")) {
                        Intent in = new Intent();
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        in.putExtra("vid", 9999);
                        in.putExtra("pid", 9999);
                        in.setAction("action.inputevent.askeyboard");

                        in.putExtra("device_type", "RFID_RS2000");
                        in.putExtra("content", tag.epc);
                        App.getAppContext().sendBroadcast(in);

                        HardwareBroadcaster.broadcastDevice("RFID", "RS2000", tag.epc);
                    } else {
				/*
				 * 输出错误的EPC
				 */
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.putExtra("vid", 9999);
                        intent.putExtra("pid", 9999);
                        intent.setAction("action.inputevent.askeyboard");

                        intent.putExtra("device_type", "RFID_RS2000");
                        intent.putExtra("content", "RFID_EPC_ERROR");
                        App.getAppContext().sendBroadcast(intent);
                        HardwareLog.logInfo("Hardware","[RfidManager][onReciveTag()][illegal TAG.EPC]");
                    }
                } else{
			/*
			 * 非32位TAG
			 */
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.putExtra("vid", 9999);
                    intent.putExtra("pid", 9999);
                    intent.setAction("action.inputevent.askeyboard");

                    intent.putExtra("device_type", "RFID_RS2000");
                    intent.putExtra("content", "RFID_EPC_ERROR");
                    App.getAppContext().sendBroadcast(intent);

                    HardwareLog.logInfo("Hardware","[RfidManager][onReciveTag()][illegal TAG.EPC]");
                    HardwareBroadcaster.broadcastDevice("RFID", "RS2000", tag.epc);
                }
            }
        });
        // Only starts init; everything after it runs in the listener callbacks.
        startReader(port);
        HardwareLog.logInfo("Hardware","[RfidManager][initHighReader()][End]");
    }

    public void setEpc(String epc){
        this.epc = epc;
    }

    public void setPort2(String port){
        this.port = port;
    }
    public void setStatus(String str){
        this.status = str;
    }
    /**
     * It parses the text, accepts only 10 to 30 inclusive and saves the string. For example, "25"
     * is stored, while "35" and "abc" are logged and dropped. It needs a live reader, yet it only
     * stores the value, which startReader applies on the next start.
     */
    public void setPower(String strPower){
        IXDReader serialClient = reader;
        if (serialClient == null) {
            HardwareLog.logInfo("Hardware","[RfidManager][setPowerXDReader()][Error]serialClient is null");
            return;
        }
        double power;
        try {
            power = Double.parseDouble(strPower);
        } catch (Exception e) {
            HardwareLog.logInfo("Hardware","[RfidManager][setPowerXDReader]" + e.toString());
            return;
        }
        if (power < 10 || power > 30) {
            HardwareLog.logInfo("Hardware","[RfidManager][setPowerXDReader()][Error]Out Of Range");
            return;
        }
        PreferenceStore.putPreference("power", strPower);
    }

    public void stopReader(){
        // It stops inventory and releases the reader, with a 200 ms gap before each step, then
        // drops the reader. Later calls then hit the null-reader log, and working clears only if
        // the release callback reports success.
        IXDReader serialClient = reader;
        if(serialClient == null){
            HardwareLog.logInfo("Hardware","[RfidManager][stopXDReader()][Error]serialClient is null");
            return;
        }else{
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            serialClient.stopInventory();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            serialClient.release();
            reader = null;
        }
    }
}
