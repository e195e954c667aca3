/*
 * Tracks the Zigbee module's identity and the devices it knows, and switches the module's mode
 * with text commands. The module's own MAC, parent MAC, type and name are kept in KeyValueStore.
 * devicesMap holds ExternalDevice entries keyed by MAC, and the type-1 entry is also kept as
 * activeDevice. Commands are sent through UsbManager2.controlEbt, which writes to the serial
 * device of index 8, and to ArduinoController; UsbManager2 calls setMode(false) when that device
 * connects.
 */
package app.hardware2;

import app.device2.ExternalDevice;
import app.hardware.arduino.ArduinoController;
import app.dorsazo.client.KeyValueStore;

import hardware.HardwareLog;

import util.HexUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ashy.earl.common.app.App;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class ZigbeeManager{
    private static ZigbeeManager instance;
    /**
     * Starts as Unknow, which setMode never assigns, so the first setMode call always sends its
     * commands.
     */
    public static ZigbeeMode mode = ZigbeeMode.Unknow;
    public static boolean connected = false;
    private List pendingFrames = new ArrayList();
    private Vector history = new Vector();
    private Vector macAddresses = new Vector();
    private int index;
    private ZigbeeCallback callback = new ZigbeeCallback() {
    };
    /**
     * Keyed by MAC address; adding a device with an existing MAC replaces the earlier entry.
     */
    private Hashtable devicesMap = new Hashtable();
    private ExternalDevice activeDevice;

    public static ZigbeeManager getInstance() {
        if (instance == null) {
            instance = new ZigbeeManager();
        }
        return instance;
    }

    private void m(String value){
        KeyValueStore.getInstance().putString("zigbee_mac_facther_address", value, null);
    }

    private void n(String value){
        KeyValueStore.getInstance().putString("zigbee_mac_address", value, null);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get the
     * address, in the "mac_address" extra.
     */
    private void o(String macAddr){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(App.getAppContext());
        Intent intent = new Intent();
        intent.setAction("action.com.dorsazo.hardware.zigbeemacaddress");
        intent.putExtra("mac_address", macAddr);
        localBroadcastManager.sendBroadcast(intent);
        HardwareLog.logInfo("Hardware", "[ReceiverDataTask()][sendLocalBroadcast()]");
    }

    public interface ZigbeeCallback {

    }

    public void writeBytes(byte[] data){
        UsbManager2.getInstance().controlEbt(data);
    }

    /**
     * The first address is saved as this module's MAC and the second as the parent MAC; the second
     * call also adds a type-1 device that becomes activeDevice, and later calls only append. With
     * "A" then "B", the stored MAC is A, the parent is B and the device is keyed by A.
     */
    public void addMacAddress(String addr){

        macAddresses.add(addr);
        if(macAddresses.size() == 1){
            n((String)macAddresses.get(0));
        }
        if(macAddresses.size() == 2){
            m((String)macAddresses.get(1));
            ExternalDevice master = new ExternalDevice((String)macAddresses.get(0), (String)macAddresses.get(1), "协调器", 0, 1);
            addDevice(master);
        }
    }

    public void addDevice(ExternalDevice device){
        if(device.deviceType == 1){
            activeDevice = device;
        }
        devicesMap.put(device.macAddress, device);
    }

    /**
     * Emptying the list lets the next two addMacAddress calls set both addresses again; devicesMap
     * is left unchanged.
     */
    public void clearMacs(){
        macAddresses.clear();
        m("");
        n("");
    }

    /**
     * Keeps only activeDevice, if one was ever added, so the type-1 device survives a reset.
     */
    public void resetDevices(){
        devicesMap.clear();
        if(activeDevice != null)
        {
            devicesMap.put(activeDevice.macAddress, activeDevice);
        }
    }

    /**
     * Returns the map object itself, so callers see later updates and can change it.
     */
    public Hashtable getDevices(){
        return devicesMap;
    }

    public int getZigbeeType(){
        String s =KeyValueStore.getInstance().getString("zigbee_type");
        return ExternalDevice.parseDeviceType(s);
    }

    public String getZigbeeName(){
        String s = KeyValueStore.getInstance().getString("zigbee_name");
        return s == null ? "" : s;
    }

    public String getParentMac(){
        return KeyValueStore.getInstance().getString("zigbee_mac_facther_address");
    }

    public String getMac(){
        return KeyValueStore.getInstance().getString("zigbee_mac_address");
    }

    public enum ZigbeeMode{
        Penetrate,
        SemiPenetrate,
        Protocol,
        Unknow
    };

    /**
     * Names longer than eight characters are cut to eight: "ABCDEFGHIJ" is stored as "ABCDEFGH".
     */
    public void setName(String name){
        if(name.length() > 8){
            HardwareLog.logError("Hardware", "name too long, cut it!");
            name = name.substring(0, 8);
        }
        KeyValueStore.getInstance().putString("zigbee_name", name, null);
    }

    /**
     * true selects Penetrate and sends "AT+MODE=1" and "AT+RMODE=4"; false selects Protocol with
     * "AT+MODE=3" and "AT+RMODE=0". Each pair is sent between "+++" and "AT+EXIT" with 200 ms
     * pauses, blocking the caller for about 600 ms.
     */
    public void setMode(boolean penetrate){
        Log.e("ddd","setMode:"+penetrate);
        ZigbeeMode newMode;
        if(penetrate){
            newMode = ZigbeeMode.Penetrate;
        }else{
            newMode = ZigbeeMode.Protocol;
        }

        // A request for the mode already recorded returns without sending anything.
        if(newMode == mode)
            return;

        // mode is recorded before any command is sent, so if an interrupt cuts the sequence short,
        // a repeat call with the same argument still returns early.
        mode =newMode;
        try {
            String cmdON1 = "+++";
            byte[] byteArray1;
            byteArray1 = cmdON1.getBytes();
            UsbManager2.getInstance().controlEbt(byteArray1);
            ArduinoController.getInstance().sendDisplayData(byteArray1);
            Thread.sleep(200);

            if(penetrate) {

                String cmdON2 = "AT+MODE=1";
                byte[] byteArray2;
                byteArray2 = cmdON2.getBytes();
                UsbManager2.getInstance().controlEbt(byteArray2);
                ArduinoController.getInstance().sendDisplayData(byteArray2);
                Thread.sleep(200);

                String cmdON3 = "AT+RMODE=4";
                byte[] byteArray3;
                byteArray3 = cmdON3.getBytes();
                UsbManager2.getInstance().controlEbt(byteArray3);
                ArduinoController.getInstance().sendDisplayData(byteArray3);
            }
            else {

                String cmdON2 = "AT+MODE=3";
                byte[] byteArray2;
                byteArray2 = cmdON2.getBytes();
                UsbManager2.getInstance().controlEbt(byteArray2);
                ArduinoController.getInstance().sendDisplayData(byteArray2);
                Thread.sleep(200);

                String cmdON3 = "AT+RMODE=0";
                byte[] byteArray3;
                byteArray3 = cmdON3.getBytes();
                UsbManager2.getInstance().controlEbt(byteArray3);
                ArduinoController.getInstance().sendDisplayData(byteArray3);
            }


            Thread.sleep(200);
            String cmdOFF = "AT+EXIT";
            byte[] byteArrayOFF;
            byteArrayOFF = cmdOFF.getBytes();

            UsbManager2.getInstance().controlEbt(byteArrayOFF);
            ArduinoController.getInstance().sendDisplayData(byteArrayOFF);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores mac and parent as hex text, announces the MAC by local broadcast and adds the module
     * as a device. The raw type maps 0 to 1, 1 to 2 and anything else to 3, so a raw 0 makes this
     * module activeDevice.
     */
    public void updateBasicInfo(byte[] mac, byte[] parent, byte _type){
        KeyValueStore kv = KeyValueStore.getInstance();
        String macStr = HexUtil.toHexString(mac);
        String parentStr = HexUtil.toHexString(parent);
        kv.putString("zigbee_mac_address", macStr, null);
        kv.putString("zigbee_mac_facther_address", parentStr, null);
        o(macStr);
        int type = 3;
        switch(_type){
            default:
                break;
            case 0: type = 1; break;
            case 1: type = 2; break;
        }

        kv.putString("zigbee_type", ExternalDevice.deviceTypeName(type), null);
        String name = getZigbeeName();
        HardwareLog.logInfo("Hardware", "updateBasicInfo, mac: " + macStr + ", parent mac: " + parentStr + ", type:" + ExternalDevice.deviceTypeName(type));
        // The name is the one setName stored earlier, or empty if none was stored.
        addDevice(new ExternalDevice(macStr, parentStr, name, 0, type));
    }
}
