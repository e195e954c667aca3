/*
 * Manages USB serial devices through one shared instance. attach registers a receiver for USB
 * attach and detach, submits a device search, and after ten seconds starts a worker thread. Each
 * attach or detach broadcast, like refreshDevices, stops every reader in queue, clears both lists
 * and searches again. connectDevice records a device's reader and info in queue and devices, runs
 * the reader on the six-thread executor and sends a start command chosen by the device's index.
 * Writes go through G, which picks the first recorded device whose index matches the requested
 * type; most start methods only submit one task to the same executor.
 */
package app.hardware2;

import app.device2.SerialDeviceInfo;
import app.device2.WorkerThread;
import app.ebyte.FrameListener;
import app.ebyte.SerialProtocolDevice;
import app.hardware.arduino.ArduinoController;
import app.hardware.receiver.DisplayScaleConfig;
import app.hardware.receiver.SerialInputOutManager;
import app.hardware.receiver.SerialWriteTask;
import app.hardware.receiver.UsbDeviceSearchTask;
import app.hardware.tasks.DeviceStartTask;
import app.hardware.tasks.DeviceSyncTask;
import app.hardware.tasks.FirmwareRequestTask;
import app.hardware.tasks.ImageRequestTask;
import app.hardware.tasks.OrderListTask;
import app.hardware.tasks.SingleScreenQrTask;
import app.hardware.tasks.V3sResetImageTask;
import app.hardware.tasks.V3sUpdateImageTask;
import app.dorsazo.client.KeyValueStore;

import com.dorsazo.hardware.arduino.driver2.UsbSerialPort;
import com.dorsazo.hardware.usb2Serial.task.UsbSerialConnectTask;

import hardware.HardwareLog;
import state.AppState;

import app.common.ChannelConfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbManager2 {
    private static UsbManager2 instance = null;
    /**
     * Readers, writes and every start task share these six threads, so while six tasks are
     * running, further submissions wait in the executor's queue.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(6);
    /**
     * Readers added by connectDevice; stopSerial calls requestStop on each one and empties the
     * list.
     */
    private List queue = new ArrayList();
    /**
     * SerialDeviceInfo entries added alongside their readers in queue; G searches this list by
     * index to pick a write target.
     */
    private List devices = new ArrayList();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SerialProtocolDevice serialHelper;
    /**
     * Stays null until the delayed runnable in z runs, about ten seconds after attach.
     */
    private WorkerThread serialPort;
    private Context context;

    /**
     * Passed to every reader; it only logs the device type and exception of a reported error.
     */
    private SerialInputOutManager.ReadListener deviceListener = new SerialInputOutManager.ReadListener() {
        @Override
        public void onRunError(int type, Exception e) {
            HardwareLog.logError("Hardware", "[DorsazoUsbManager][Device Type]" +
                    type +
                    "[Exception]" +
                    e);


        }
    };

    /**
     * Any broadcast with a non-null action restarts discovery: all readers stop, both lists empty,
     * and a new search is submitted.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {// 广播接收者
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            HardwareLog.logInfo("Hardware", "[Usb Broadcast Receiver]");
            if (action != null) {
                stopSerial();
                startSerialTask();
            }
        }
    };

    public static UsbManager2 getInstance() {
        if (instance == null) {
            instance = new UsbManager2();
        }
        return instance;
    }

    private UsbManager2() {
        HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][DorsazoUsb2SerialManager()][Start]");
    }

    /**
     * Must run before anything that needs context, since B registers the receiver on it; context
     * is stored first for that reason.
     */
    public void attach(Context context){
        this.context = context;
        z();
        x();
    }

    private void z(){
        // The no-argument Handler binds to the calling thread's Looper, so attach must be called
        // on a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //execute the task
                UsbManager2.this.serialPort = new WorkerThread("aidlCallBackThread");
                UsbManager2.this.serialPort.start();
            }
        }, 10000);

    }

    private void x(){

        // The receiver is registered before the first search, and that search finds devices
        // already plugged in without waiting for a broadcast.
        B();
        startSerialTask();
    }

    public void startWriteTask() {

        V3sResetImageTask resetImageTask = new V3sResetImageTask();
        executor.submit(resetImageTask);
    }

    public void startReadDataTask() {

        V3sUpdateImageTask updateImageTask = new V3sUpdateImageTask();
        executor.submit(updateImageTask);
    }

    public void refreshDevices(){
        stopSerial();
        startSerialTask();
    }

    /**
     * Loads display scale settings from KeyValueStore into DisplayScaleConfig. A missing or empty
     * key leaves the current value as it is, and a non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void A(){

        String width = KeyValueStore.getInstance().getString("width");
        if(width != null && width.length() > 0){
            int max_width = Integer.parseInt(width);
            DisplayScaleConfig.rawMax = max_width;
        }
        String height = KeyValueStore.getInstance().getString("height");
        if(height != null && height.length() > 0){
            int min_width = Integer.parseInt(height);
            DisplayScaleConfig.rawMin = min_width;
        }
        String layer = KeyValueStore.getInstance().getString("layer");
        if(layer != null && layer.length() > 0){
            int mid_width = Integer.parseInt(layer);
            DisplayScaleConfig.rawMid = mid_width;
        }
        String columns = KeyValueStore.getInstance().getString("columns");
        if(columns != null && columns.length() > 0) {
            int scaleWidth = Integer.parseInt(columns);
            DisplayScaleConfig.scale = scaleWidth;
        }
        String height_Detial_Config = KeyValueStore.getInstance().getString("height_detial_config");
        if(height_Detial_Config != null && height_Detial_Config.length() > 0){
            // With "{10=1, 2=3}" the braces are removed, the parts are "10=1" and " 2=3", and the
            // map holds "10" with 1 and " 2" with 3. A part without "=" throws
            // ArrayIndexOutOfBoundsException.
            height_Detial_Config = height_Detial_Config.replace("{", "");
            height_Detial_Config = height_Detial_Config.replace("}", "");
            String [] stringArray = height_Detial_Config.split(",");
            // Keys are ordered by their trimmed numeric value, so " 2" comes before "10" although
            // "10" sorts first as text; the stored keys keep any spaces.
            Map levelMap = new TreeMap(
                    new Comparator() {
                        @Override
                        public int compare(Object obj1, Object obj2) {
                            Integer integer1,integer2;
                            integer1 = Integer.parseInt(((String)obj1).trim());
                            integer2 = Integer.parseInt(((String)obj2).trim());
                            return integer1 - integer2;
                        }
                    }
            );
            for(String str:stringArray){
                String [] strArray = str.split("=");
                levelMap.put(strArray[0],Integer.parseInt(strArray[1]));
            }
            DisplayScaleConfig.setLevelMap(levelMap);
        }
        // A missing or empty offset defaults to 0.
        String value = KeyValueStore.getInstance().getString("radar_x_offset");
        if(value == null || value.length() == 0){
            value = "0";
        }
        DisplayScaleConfig.scaleOffset = Integer.parseInt(value);
    }


    private void B(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
    }

    public void stopSerial(){

        // An empty reader queue returns at once without touching devices; connectDevice adds to
        // both lists together, so they normally empty together.
        if((byte)queue.size() == 0)
        {
            HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][Queue Is Empty]");
            return;
        }
        else
        {
            HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][Queue Size]" + queue.size());
            for(Iterator iterator = queue.iterator(); iterator.hasNext();)
            {
                SerialInputOutManager device = (SerialInputOutManager)iterator.next();
                device.requestStop();
            }

            queue.clear();
            HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][Current Queue Size]" + queue.size());
        }
        // Reached only after readers were stopped; device info is dropped, so G has no write
        // targets until devices connect again.
        byte deviceSize = (byte)devices.size();
        if(deviceSize == 0)
        {
            HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][DeviceList Is Empty]");
        }
        else
        {
            HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][Device Size]" + deviceSize);
            devices.clear();
            HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][Current Queue Size]" + deviceSize);
        }
    }

    public void startSerialTask(){
        UsbDeviceSearchTask searchDeviceTask = new UsbDeviceSearchTask();
        executor.submit(searchDeviceTask);
    }

    /**
     * serialHelper is replaced on the main thread, so until the posted runnable has run,
     * getSerialHelper returns the previous helper, or null before any port.
     */
    public void onPortAttached(final UsbSerialPort port){
        // Create the protocol device on the main thread.
        Runnable runnable = new Runnable()
        {

            @Override
            public  void  run()
            {
                serialHelper = new SerialProtocolDevice(port);
            }

        };
        mainHandler.post(runnable);

    }

    public int getSerialState(){
        return AppState.connectionState;
    }

    public SerialProtocolDevice getSerialHelper(){
        return serialHelper;
    }

    public FrameListener u(){
        return null;
    }

    public void startInitTask(){

        DeviceStartTask deviceStartTask = new DeviceStartTask();
        executor.submit(deviceStartTask);
    }

    public void startOpenTask(){

        ImageRequestTask imageRequestTask = new ImageRequestTask();
        executor.submit(imageRequestTask);
    }

    public void startPollTask(){

        DeviceSyncTask deviceSyncTask = new DeviceSyncTask();
        executor.submit(deviceSyncTask);
    }

    public void startCloseTask(){

        OrderListTask orderListTask = new OrderListTask();
        executor.submit(orderListTask);
    }

    public void startReadTask(){

        FirmwareRequestTask firmwareRequestTask = new FirmwareRequestTask();
        executor.submit(firmwareRequestTask);
    }

    public void sendBytes(byte[] value){

        SingleScreenQrTask singleScreenQrTask = new SingleScreenQrTask(value);
        executor.submit(singleScreenQrTask);
    }

    public void startConnectTask(List usbDevices){

        UsbSerialConnectTask usbSerialConnectTask = new UsbSerialConnectTask(usbDevices);
        executor.submit(usbSerialConnectTask);
    }

    /**
     * Reader and info are recorded before g runs, because g's start command reaches G, which only
     * writes to devices already in the list.
     */
    public void connectDevice(SerialDeviceInfo device){
        HardwareLog.logInfo("Hardware", "[connectUsb2SerialDevice]");
        SerialInputOutManager device2Serial = new SerialInputOutManager(device.getPort(), deviceListener, device.getIndex());
        queue.add(device2Serial);
        devices.add(device);
        executor.submit(device2Serial);
        g(device);
        HardwareLog.logInfo("Hardware", "[DorsazoUsbManager][Build Connect Successfully]");
    }

    /**
     * The device index picks the start command. Index 6 loads display settings and writes
     * DisplayScaleConfig.commandStart; index 8 writes a four-byte sequence, waits and switches
     * Zigbee to Protocol mode; -1 is logged as an error; any other index sends nothing. A null
     * device is ignored.
     */
    private void g(SerialDeviceInfo device){
        if(device != null)
        {
            int type = device.getIndex();
            if(type == -1)
            {
                HardwareLog.logError("Hardware", "[communicatWithDevices()][Device Type Error]");
            }
            else
            {
                switch(type)
                {
                    default:
                        break;

                    case 6:
                        n(DisplayScaleConfig.commandStart);
                        break;

                    case 8:
                        byte value[] = new byte[4];
                        value[0] = -2;
                        value[1] = 1;
                        value[2] = -2;
                        value[3] = -1;
                        controlEbt(value);
                        // SystemClock.sleep blocks the thread that called connectDevice for one
                        // second and ignores interruption.
                        SystemClock.sleep(1000);
                        // setMode(false) selects Protocol mode and sends nothing if that mode is
                        // already recorded.
                        ZigbeeManager.getInstance().setMode(false);
                        break;
                }
            }
        } else
        {
            return;
        }
    }

    private void n(byte[] value){
        HardwareLog.logInfo("Hardware", "[Usb2SerialManager][read_radar_info()]");
        // Settings are reloaded on every type-6 connection, so changes in the store take effect on
        // the next connect.
        A();
        HardwareLog.logInfo("Hardware", "[Usb2SerialManager][control_radar()]");
        G(6, value);
    }

    public void controlEbt(byte[] value){
        HardwareLog.logInfo("Hardware", "[Usb2SerialManager][control_ebt()]");
        G(8, value);
    }

    /**
     * Submits one write to the first recorded device whose index equals deviceType, then stops
     * looking; with devices of index 6 and 8, G(8, v) writes only to the second. If no device
     * matches, nothing is written, and a log entry appears only when the list is empty.
     */
    void G(int deviceType, byte[] value){

        int deviceSize = devices.size();
        if(deviceSize == 0)
        {
            HardwareLog.logInfo("[DorsazoUsbManager]", "[DorsazoUsbManager][usb2SerialWrite()][Online Device Is 0]");
        } else
        {
            Iterator iterator;
            iterator = devices.iterator();

            while (iterator.hasNext()) {
                SerialDeviceInfo devices = (SerialDeviceInfo) iterator.next();
                if(devices.getIndex() == deviceType)
                {
                    SerialWriteTask writeTask = new SerialWriteTask(devices, value);
                    executor.submit(writeTask);
                    break;
                }

            }
        }
    }

    /**
     * The same bytes go to the type-8 serial device and to the ArduinoController display.
     */
    public void writeRaw(byte[] value){

        ArduinoController controller = ArduinoController.getInstance();
        controlEbt(value);
        controller.sendDisplayData(value);
    }

    /**
     * Sends "+++", then "AT+GROUP=" with the id (5 gives "AT+GROUP=5"), then "AT+EXIT". Each
     * command goes to both the type-8 device and the ArduinoController, with one-second pauses, so
     * the caller blocks about two seconds. An interrupt skips the remaining commands, including
     * "AT+EXIT".
     */
    public void setGroupId(int groupId){


        ArduinoController controller = ArduinoController.getInstance();

        try {

            controlEbt("+++".getBytes());
            controller.sendDisplayData("+++".getBytes());
            Thread.sleep(1000);

            String tmp = "AT+GROUP=" + groupId;
            controlEbt(tmp.getBytes());
            controller.sendDisplayData(tmp.getBytes());
            Thread.sleep(1000);

            controlEbt("AT+EXIT".getBytes());
            controller.sendDisplayData("AT+EXIT".getBytes());

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setChannel(int channel){
        // Only indexes up to the last one in ChannelConfig.channels are accepted: with three
        // channels, 0 to 2 pass and 3 returns without writing.
        if(channel > ChannelConfig.channels.size()-1)
        {
            return;
        }

        // The channel is sent as decimal text, so 12 becomes the bytes of "12", to the first
        // type-0 device; selectedChannel is updated even when no such device is connected.
        G(0, String.valueOf(channel).getBytes());
        ChannelConfig.selectedChannel = channel;
    }

}
