/*
 * Discovers USB serial adapters and depth cameras, gets USB permission for them, opens one serial
 * port and serves an AIDL binder for status text, LED commands, depth-skeleton control, backlight
 * and ultrasonic settings. A permission pass over attached devices picks a baud rate and serial
 * type from each adapter's product name, then MyAsyncTask probes drivers and getConnectionDevice
 * opens the first port and starts a SerialInputOutputManager whose listener forwards bytes to
 * ArduinoController. Status lives in static AppState fields plus the static mPort and mCallbacks.
 * Depth tracking runs through an AstraContext whose permission callback builds the tracker, and
 * its observers broadcast skeleton states 0, 1 and 2 to registered callbacks.
 */
package com.dorsazo.hardware.arduino.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import ashy.earl.common.app.App;

import app.device3.NfcManager;
import com.dorsazo.hardware.aidl_arduino.ExternalDeviceCallback;
import com.dorsazo.hardware.aidl_arduino.ExternalDeviceInterface;
import com.dorsazo.hardware.arduino.driver.UsbSerialDriver;
import com.dorsazo.hardware.arduino.driver.UsbSerialPort;
import com.dorsazo.hardware.arduino.driver.UsbSerialProber;
import com.dorsazo.hardware.screencontrol.ScreenConfigManager;
import com.selvalix.astrakernel.AstraContext;
import com.selvalix.astrakernel.PermissionCallbacks;
import com.selvalix.astrastartlibs.DepthData;
import com.selvalix.astrastartlibs.UserTracker;

import hardware.HardwareLog;

import app.hardware.arduino.ArduinoController;
import state.AppState;
import com.dorsazo.hardware.R;
import app.status.SerialStatus;
import app.im.ImClient;
import message.ImMessageListener;
import app.device.FirmwareDeviceInfo;
import app.hardware.DeviceRegistry;
import app.screen.ScreenClient2;
import serial.SerialInputOutputManager;
import shell.client.MagicShellClient;
import shell.client.UsbModule;
import app.hardware2.UsbManager2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openni.CalibrationProgressEventArgs;
import org.openni.CalibrationProgressStatus;
import org.openni.IObservable;
import org.openni.IObserver;
import org.openni.PoseDetectionEventArgs;
import org.openni.SceneAnalyzer;
import org.openni.UserEventArgs;

public class ExternalDeviceService extends Service {
    /**
     * Notification id passed to startForeground in onCreate.
     */
    private static final int SERVICE_NOTIFICATION_ID = 1;
    /**
     * The same id is used to create the channel and to build the notification, so the two must
     * stay equal.
     */
    public static final String DEFAULT_CHANNEL_ID = "1";
    private static final CharSequence DEFAULT_CHANNEL_NAME = "Hardware";
    private UsbManager usbManager;
    /**
     * The one port that the IO manager reads and setLedState writes. Static, so every instance
     * shares it; resetAllState and a failed open in getConnectionDevice set it back to null.
     */
    public static UsbSerialPort mPort = null;
    /**
     * Thread pool that runs SerialInputOutputManager tasks; stopIoManager stops the previous
     * manager before startIoManager submits a new one.
     */
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
    /**
     * Filled by SearchUsbAsyncTask, which only ever appends; only resetSerialPort empties it.
     */
    private List<UsbSerialPort> UsbserialPorts = new ArrayList<>();
    /**
     * Message code that mainHandler handles by rerunning getPermissionForDevices on the thread
     * that owns the handler.
     */
    private final static int USERENQUIRE =  1;
    /**
     * Static list of remote listeners for skeleton events; every broadcast pairs beginBroadcast
     * with finishBroadcast while holding this object's lock.
     */
    public static RemoteCallbackList<ExternalDeviceCallback> mCallbacks = new RemoteCallbackList<>();
    private ArduinoController arduinoDataDistributeManage;
    private ScreenClient2 screenClient;
    private ScreenConfigManager screenConfigManager = ScreenConfigManager.getScreenConfigManager();
    /**
     * Set by the binder's open/close depth calls and cleared by DepthAsyncTask when it meets a
     * non-camera device; initDepthConfig runs from the permission pass or DepthAsyncTask only
     * while this is true.
     */
    private boolean userWant = false;
    /**
     * Sent with each HG_TOGGLE broadcast and inverted afterwards, so the broadcast always carries
     * the value from before the toggle.
     */
    private boolean isShow = false;
    /**
     * Non-null while a depth session exists: initDepthConfig creates one only when this is null,
     * and closeDepth closes it and sets it back to null.
     */
    private AstraContext mContext;
    private DepthData mDepthData;
    private SceneAnalyzer mSceneAnalyzer;
    private UserTracker mUserTracker;
    /**
     * closeDepth clears these three fields, but the permission callback registers freshly created
     * observer instances rather than these fields.
     */
    private CalibrationCompleteObserver calibrationCompleteObserver;
    private NewUserObserver newUserObserver;
    private PoseDetectedObserver poseDetectedObserver;
    /**
     * Calibration pose name read from the user tracker when permission is granted and passed to
     * every startPoseDetection call.
     */
    private String mCalibPose;

    /**
     * Attached to this service in onCreate, which also starts its init task.
     */
    UsbManager2 usb2SerialManager = UsbManager2.getInstance();
    /**
     * Probes USB serial drivers on a background thread, then on the main thread connects the first
     * port found or resets all state when none are found.
     */
    private class MyAsyncTask extends AsyncTask<Void,Void,List<UsbSerialPort>> {
        @Override
        public List<UsbSerialPort> doInBackground(Void... voids) {
            //在doInBackground内部执行工作
            AppState.errorMessage = "";
            // A list means at least one driver was found; null, set in the else branch, tells
            // onPostExecute that none were.
            List<UsbSerialPort> result = new ArrayList<>();
            // Reads the service's usbManager field, which init, checkDepthSensor and
            // DepthAsyncTask assign.
            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(getUsbManager(ExternalDeviceService.this));
            if (availableDrivers.size() > 0) {
                // Ports of every driver are flattened into one list; for example, two drivers with
                // one port each give two entries, yet onPostExecute connects only the first.
                for (UsbSerialDriver usbSerialDriver:availableDrivers) {
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][MyAsyncTask]" + "ProductId:" + usbSerialDriver.getDevice().getProductId() + "[VendorId]"+ usbSerialDriver.getDevice().getVendorId());
                    result.addAll(usbSerialDriver.getPorts());
                }
            }
            else {
                // Clearing the registry and DeviceRegistry.dirty lets the key-call device be added
                // again the next time it appears.
                DeviceRegistry.dirty = false;
                DeviceRegistry.getInstance().clear();
                result = null;
            }
            return result;
        }

        @Override
        public void onPostExecute(List<UsbSerialPort> ports) {
            //处理回傳結果於UI元件之
            if (ports != null) {
                // Logs how many ports were collected across all drivers.
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][onPostExecute]" + "numbers of support online device:" + ports.size());
                // The product name of the first port's device chooses the broadcast: exactly
                // "USB2.0-Serial" sends ARDUINODEVICEATTACHED, and any other name sends
                // OTHERDEVICEATTACHED.
                if(ports.get(0).getDriver().getDevice().getProductName().equals("USB2.0-Serial")){
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.ARDUINODEVICEATTACHED");
                    App.getAppContext().sendBroadcast(intent);
                }else {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.OTHERDEVICEATTACHED");
                    App.getAppContext().sendBroadcast(intent);
                }
                // deviceFound is set before the connection attempt, so the status text reports a
                // found device even if opening it fails.
                AppState.deviceFound = 1;
                // Only the first port is opened; getConnectionDevice stores it in mPort and
                // restarts the IO manager on it.
                getConnectionDevice(ports.get(0));
                // The count is fixed at 1, however many ports were collected.
                AppState.deviceCount = 1;
            }
            else {
                // Resets the count that getDeviceCount reports, then clears AppState, sends the
                // detach broadcasts and refreshes the registry that doInBackground just emptied.
                AppState.deviceCount = 0;
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][onPostExecute]" + "None device support");
                resetAllState();
                DeviceRegistry.getInstance().refresh();
            }
        }
    }

    /**
     * Variant probe that gathers the ports of all drivers into the shared UsbserialPorts list and
     * opens each through getConnectionDevices, without setting mPort or starting the IO manager.
     */
    private class SearchUsbAsyncTask extends AsyncTask<Void,Void,List<UsbSerialPort>> {
        @Override
        protected List<UsbSerialPort> doInBackground(Void... voids) {
            //在doInBackground内部执行工作

            List<UsbSerialDriver> availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(getUsbManager(ExternalDeviceService.this));
            if (availableDrivers.size() > 0) {
                for (UsbSerialDriver usbSerialDriver:availableDrivers) {
                    // Appends to the shared list, so a second run without resetSerialPort adds the
                    // same ports again.
                    getUsbSerialPorts(ExternalDeviceService.this).addAll(usbSerialDriver.getPorts());
                }
                // Counts drivers, not ports: two drivers holding three ports in total give a
                // deviceCount of 2.
                AppState.deviceCount = availableDrivers.size();
                // Returns the shared list object itself, so onPostExecute works on the same list
                // the service keeps.
                return getUsbSerialPorts(ExternalDeviceService.this);
            }
            else return null;
        }

        @Override
        protected void onPostExecute(List<UsbSerialPort> ports) {
            //处理回傳結果於UI元件之
            if (ports != null) {
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][onPostExecute]" + "numbers of support online device:" + ports.size());
                Intent intent = new Intent();
                // Unlike MyAsyncTask, this always sends ARDUINODEVICEATTACHED, whatever the
                // product name.
                intent.setAction("android.intent.action.ARDUINODEVICEATTACHED");
                App.getAppContext().sendBroadcast(intent);
                AppState.deviceFound = 1;
                // Opens every collected port, each at a baud rate picked from its own product
                // name.
                getConnectionDevices(ports);
            }
            else {
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][onPostExecute]" + "None device support");
                // No driver found: status fields are cleared and detach broadcasts are sent.
                resetAllState();
            }
        }
    }

    /**
     * Maps the attached USB devices to a depth code: 0 for no camera or nothing to do, 1 for a
     * camera without granted depth permission, 2 for a camera already open; onPostExecute acts on
     * it.
     */
    private class DepthAsyncTask extends AsyncTask<Void,Void,Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][DepthAsyncTask][doInBackground]");
            // Fetches the system UsbManager when the field is still unset, so this task can run
            // before init.
            if(getUsbManager(ExternalDeviceService.this)==null){
                setUsbManager(ExternalDeviceService.this,(UsbManager) getSystemService(USB_SERVICE));
            }
            if (getUsbManager(ExternalDeviceService.this)!=null){
                // With no USB devices at all the result is 0, which makes onPostExecute close an
                // open depth session.
                if(getUsbManager(ExternalDeviceService.this).getDeviceList().size() == 0){
                    return 0;
                }else{
                    // Returns at the first camera that is open or lacks permission; a camera with
                    // permission granted but depth not open falls through, so the loop can still
                    // end with 0.
                    for (UsbDevice device: getUsbManager(ExternalDeviceService.this).getDeviceList().values()) {
                        // Only these two exact product names count as depth cameras.
                        if ("ASTRA S".equals(device.getProductName())||"Astra Pro HD Camera".equals(device.getProductName())) {
                            if (AppState.depthOpen) {
                                return 2;
                            }else if(!AppState.depthPermissionGranted){
                                return 1;
                            }
                        }else{
                            // Any other device clears userWant. Order matters: with a serial
                            // adapter listed before an unpermitted camera, userWant is cleared
                            // first, the result is 1 and onPostExecute then skips initDepthConfig.
                            setUserWant(ExternalDeviceService.this,false);
                        }
                    }
                }
            }
            // Also reached when the UsbManager is still null after the lookup.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer depthModel) {
            //处理回傳結果於UI元件之
            super.onPostExecute(depthModel);
            if (depthModel != null){
                // Code 0 while depth is open, for example after the camera was unplugged, closes
                // the session.
                if(depthModel==0){
                    if(AppState.depthOpen){
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][DepthAsyncTask][onPostExecute]" + "---->[closeDepht()]");
                        closeDepth();
                    }
                }else if(depthModel==1){
                    // Code 1 starts a depth context only if a client asked for depth through
                    // openDepthSkeletonDevice.
                    if (isUserWant(ExternalDeviceService.this)){
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][DepthAsyncTask][onPostExecute]" + "---->[initDepthConfig()]");
                        initDepthConfig();
                    }
                }else if(depthModel==2){
                    // Code 2 needs no action; the session is already running.
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][DepthAsyncTask][onPostExecute]" + "Depth Sensor Device is working now");
                }
            }else{
                // Reached only for a null result, which this task's doInBackground never returns,
                // since it only returns 0, 1 or 2.
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][DepthAsyncTask][onPostExecute]" + "Can't Get The UsbMananger");
            }
        }
    }

    /**
     * Runnable for its own thread that keeps sending the screen id as a framed message to the
     * controller until the login flag is set.
     */
    private class SerialWriteScreenId implements Runnable{
        /**
         * Frame counter placed in each frame and incremented afterwards; being a byte, it wraps
         * from 127 to -128.
         */
        private byte frameNum = 0;
        // Frame: 0xA5, 0x01, length, screen id digits, frame number, 0, checksum, CR, LF
        private byte[] GetScreenId() {
             // Digits of the screen id's decimal text, so an id of 305 gives the characters '3',
             // '0', '5'.
             char[]saveScreenId = String.valueOf(getScreenClient(ExternalDeviceService.this).awaitScreenInfo().getId()).toCharArray();
             byte[] AssembleData = new byte[]{};
             byte[] CheckSumData = new byte[]{};
            // Eight bytes around the digits: three header bytes, frame number, zero, checksum, CR
            // and LF; a 3-digit id gives an 11-byte frame.
            AssembleData = new byte[saveScreenId.length + 8];
            AssembleData[0] = (byte) 0xA5;
            AssembleData[1] = (byte) 0x01;
            AssembleData[2] = (byte) saveScreenId.length;
            // The checksum covers the type byte, length, digits, frame number and zero, but not
            // the 0xA5 lead byte or the CR LF trailer.
            CheckSumData = new byte[saveScreenId.length + 4];
            CheckSumData[0] = AssembleData[1];
            CheckSumData[1] = AssembleData[2];
            for(int i = 0;i < saveScreenId.length;i++){
                // Each digit is stored as its numeric value 0–9, not its ASCII code: '3' becomes
                // 3.
                AssembleData[i+3] = (byte) (Integer.parseInt(String.valueOf(saveScreenId[i])) & 0xFF);
                CheckSumData[i+2] = (byte) (Integer.parseInt(String.valueOf(saveScreenId[i])));
            }
             AssembleData[saveScreenId.length+3] = frameNum;
             AssembleData[saveScreenId.length+4] = 0;
             CheckSumData[saveScreenId.length+2] = frameNum;
             CheckSumData[saveScreenId.length+3] = 0;
             // Worked example for id 305 and frame 0: the checksum input is 1,3,3,0,5,0,0, summing
             // to 12, so the frame is A5 01 03 03 00 05 00 00 0C 0D 0A.
             AssembleData[saveScreenId.length+5] = (byte) (sendCheckSum(CheckSumData)&0xFF);
             AssembleData[saveScreenId.length+6] = (byte) 13;
             AssembleData[saveScreenId.length+7] = (byte) 10;
            // Incremented after the frame is built, so the first frame carries 0.
            frameNum++;
            return AssembleData;
        }
        /**
         * Adds the bytes as signed values and keeps the low 8 bits; two's complement makes that
         * equal to the unsigned sum modulo 256, so a frame number of -128 counts as 128.
         */
        private byte sendCheckSum(byte[] cmd) {
            int sum = 0;
            for (byte b : cmd) {
                sum = sum + b;
            }
            return (byte) (sum & 0xFF);
        }
        /**
         * Builds a fresh frame, which advances frameNum, and hands it to
         * ArduinoController.sendDisplayData; the id is read again only for the log line.
         */
        private void WriteScrrenId(){
            getArduinoDataDistributeManage(ExternalDeviceService.this).sendDisplayData(GetScreenId());
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][init()][SerialWriteScreenId]" + " Have Writed ScreenID:" + getScreenClient(ExternalDeviceService.this).awaitScreenInfo().getId());
        }
        @Override
        public void run() {
            // screenClient is first assigned here, so getScreenClient returns null until this
            // thread has started running.
            setScreenClient(ExternalDeviceService.this,ScreenClient2.getInstance());
            // Sends the screen id every 3 seconds until SerialStatus.loginSuccess becomes true.
            // Nothing else ends this thread, and an interrupt is logged and ignored.
            while(!SerialStatus.loginSuccess){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][init()]Elevator Loging");
                long screenId = getScreenClient(ExternalDeviceService.this).awaitScreenInfo().getId();
                // An id of 0 is treated as not yet available; the loop logs it and tries again
                // after the pause.
                if(screenId != 0 && String.valueOf(screenId).length() >0){
                    WriteScrrenId();
                }else {
                    HardwareLog.logError("Hardware","[Arduino][ExternalDeviceService][init()]Retry Get ScreenID");
                }
                try {
                    // Pause between attempts, so frames go out at most once every 3 seconds.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][init()]Elevator Logined In");
        }
    }
    //广播接收
    private BroadcastReceiver deviceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action are ignored.
            if (action != null) {
                switch (action) {
                    case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][BroadcastReceiver]" +"USB_DEVICE_ATTACHED");
                        // A newly attached device triggers a full permission pass, which starts
                        // MyAsyncTask once a serial adapter has permission.
                        getPermissionForDevices();
                        break;
                    case UsbManager.ACTION_USB_DEVICE_DETACHED:
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][BroadcastReceiver]" +"USB_DEVICE_DETACHED");
                        // On detach, DepthAsyncTask may close the depth session and MyAsyncTask
                        // either reconnects to the first remaining port or resets all state when
                        // no driver is left.
                        new DepthAsyncTask().execute();
                        new MyAsyncTask().execute();
                        break;
                    default:
                        break;
                }
            }
        }
    };



    /**
     * Returns true if any attached device carries one of the two depth-camera product names,
     * fetching the UsbManager first when the field is unset.
     */
    private boolean checkDepthSensor(){
        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][checkDepthSensor()]");
        if(usbManager==null){
            usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        }
        if (usbManager!=null){
            if(usbManager.getDeviceList().values().size() == 0){
                return false;
            }else {
                for (UsbDevice device: usbManager.getDeviceList().values()) {
                    if ("ASTRA S".equals(device.getProductName())||"Astra Pro HD Camera".equals(device.getProductName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the flags first, so status checks and openDepthSkeletonDevice see depth as closed, then
     * closes the AstraContext; because mContext becomes null, the next initDepthConfig creates a
     * new context.
     */
    private void closeDepth(){
        AppState.depthClosed = true;
        AppState.depthOpen = false;
        if(newUserObserver!=null){
            newUserObserver = null;
        }
        if(calibrationCompleteObserver!=null){
            calibrationCompleteObserver = null;
        }
        if(poseDetectedObserver!=null){
            poseDetectedObserver = null;
        }
        if(mContext!=null){
            mContext.close();
            mContext = null;
        }
        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][closeDepth()]");
    }

    /**
     * Fills the LED mode labels under keys "0" to "3" (all off, white chase, colour chase, all
     * on); getDebugMessage looks up AppState.ledMode here, and setLedState writes the same decimal
     * digits.
     */
    private void configInit(){
        AppState.lightModes.put("0","所有灯灭");
        AppState.lightModes.put("1","白色跑马灯");
        AppState.lightModes.put("2","彩色跑马灯");
        AppState.lightModes.put("3","所有灯亮");
    }

    /**
     * Opens the given port with AppState.baudRate, which the permission pass set, restarts the IO
     * manager on it and, for 115200 baud on any serial type other than 3, writes a fixed init
     * sequence.
     */
    private void getConnectionDevice(UsbSerialPort port){
        if(port!=null){
            // mPort is set before opening, and the early return below leaves it set even when
            // openDevice fails.
            mPort = port;
            // openDevice gives null when the device cannot be opened, for example without
            // permission.
            UsbDeviceConnection usbConnection = usbManager.openDevice(port.getDriver().getDevice());
            if(usbConnection==null){
                AppState.connectionState = -1;
                AppState.serialState = -1;
                AppState.errorMessage = "usbConnection is null";
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getConnectionDevice()]" + "Build Connection Error");
                return;
            }else {
                AppState.connectionState = 1;
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getConnectionDevice()]" + "Build Connection Success");
            }
            try {
                mPort.open(usbConnection);
                // Arguments after the baud rate are 8 data bits, 1 stop bit and parity code 0.
                mPort.setParameters(AppState.baudRate, 8, 1, 0);
            }catch (IOException e){
                AppState.serialState = -1;
                AppState.errorMessage = "Open USB Device Error";
                e.printStackTrace();
                // Closing and clearing mPort keeps startIoManager, which checks mPort, from
                // starting on a port that failed to open; if close throws, mPort stays set.
                if(mPort!=null){
                    try {
                        mPort.close();
                        mPort = null;

                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }
        // Runs even when port is null; the restart then only stops the old manager, because
        // startIoManager does nothing without mPort.
        onDeviceStateIoManager();
        // The init bytes go only to 115200-baud adapters that are not type 3: the CP2102 adapter
        // (type 1) receives them, the type 3 adapter and all 9600-baud types do not.
        if(AppState.baudRate == 115200 && AppState.serialType!=3){
            byte [] ArduinoInit =  new byte[]{
                    (byte)0xA0,0x03,0x6A,0x00,(byte)0xF3
            };
            arduinoDataDistributeManage.writeBytes(mPort,ArduinoInit);
        }
    }

    /**
     * Opens every port in the list with a baud rate chosen from its product name; the first port
     * whose openDevice fails ends the loop, so later ports are left unopened.
     */
    private void getConnectionDevices(List<UsbSerialPort> ports){
        for (UsbSerialPort port:ports) {
            if(port!=null){
                UsbDeviceConnection usbConnection = usbManager.openDevice(port.getDriver().getDevice());
                if(usbConnection==null){
                    AppState.connectionState = -1;
                    AppState.serialState = -1;
                    AppState.errorMessage = "usbConnection is null";
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getConnectionDevice()]" + "Build Connection Error");
                    return;
                }else {
                    AppState.connectionState = 1;
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getConnectionDevice()]" + "Build Connection Success");
                }
                UsbDevice device = port.getDriver().getDevice();
                // Default used for any product name not matched below.
                int baudType = 115200;
                // The CP2102 name passes the first list but is excluded by the second clause, so
                // only the other four names enter, and the CP2102 adapter keeps 115200.
                if((device.getProductName().equals("USB-Serial Controller") ||
                        device.getProductName().equals("USB2.0-Serial") ||
                        device.getProductName().equals("CP2102 USB to UART Bridge Controller") ||
                        device.getProductName().equals("USB2.0-Ser!")||
                        device.getProductName().equals("USB-Serial Controller D"))
                        && !device.getProductName().equals("CP2102 USB to UART Bridge Controller")){
                    // Resulting rates: "USB2.0-Serial", "USB-Serial Controller" and "USB-Serial
                    // Controller D" get 9600; "USB2.0-Ser!" keeps 115200 and only logs.
                    if(device.getProductName().equals("USB2.0-Serial")){
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[Set BaduRate]" +"9600");
                        baudType = 9600;
                    }else if(device.getProductName().equals("USB2.0-Ser!")){
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[RS232]");
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[Set BaduRate]" +"115200");
                    }else if(device.getProductName().equals("USB-Serial Controller")){
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[ZigBee]");
                        baudType = 9600;
                    }else if(device.getProductName().equals("USB-Serial Controller D")){
                        AppState.deviceType = "wirless_KeyCall";
                        AppState.deviceVersion = "1.0";
                        // DeviceRegistry.dirty keeps the key-call device from being registered twice.
                        // MyAsyncTask resets it, together with the registry, when no driver is
                        // found.
                        if(!DeviceRegistry.dirty){
                            // Registers the key-call device, with its vendor and product ids as
                            // decimal strings.
                            DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("KEYCALL", "PD-26-D", String.valueOf(device.getVendorId()),String.valueOf(device.getProductId()),"多功能叫号器","Example Devices Ltd.", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB, "wirless_KeyCall", "1.0"));
                            DeviceRegistry.dirty = true;
                            // Refreshes the registry right after the addition.
                            DeviceRegistry.getInstance().refresh();
                        }
                        baudType = 9600;
                    }
                }
                try {
                    // Uses the local baudType rather than AppState.baudRate, unlike
                    // getConnectionDevice.
                    port.open(usbConnection);
                    port.setParameters(baudType, 8, 1, 0);
                } catch (IOException e) {
                    AppState.serialState = -1;
                    AppState.errorMessage = "Open USB Device Error";
                    e.printStackTrace();
                    try {
                        // The port is closed after a failed open but stays in the caller's list.
                        port.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Walks the attached devices: known serial adapters set AppState serial type and baud rate and
     * get permission directly or through UsbModule; depth cameras get the same treatment.
     * Afterwards it starts MyAsyncTask and, if a client wants depth, initDepthConfig.
     */
    private void getPermissionForDevices(){
        // Dereferences usbManager without a null check, so it must be assigned before this runs;
        // init assigns it just before its call.
        if(usbManager.getDeviceList().size() == 0){
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" +"NONE USB DEVICES");
            AppState.deviceFound = 0;
        }else{
            // flagUsbSerial and flag2 record that a serial adapter or a camera was seen; the
            // Permission flags hold the result for the last one examined; serialHadPermission
            // stops further serial adapters from being examined.
            boolean flagUsbSerial = false;
            boolean flagUsbSerialPermission = false;
            boolean flag2 = false;
            boolean flagPermission2 = false;
            boolean serialHadPermission = false;
            for (UsbDevice device: usbManager.getDeviceList().values()) {
                // Devices with a null product name are skipped by both branches.
                if(device.getProductName()!=null && !serialHadPermission){
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[ProductName]" + device.getProductName()
                            + "[DeviceName]" + device.getDeviceName()
                            + "[SerialNumber]" + device.getSerialNumber()
                            + "[ConfigurationCount]"+device.getConfigurationCount()
                            + "[VenderID]"+ device.getVendorId()
                            + "[ProductID]"+ device.getProductId());
                    // Name table: CP2102 gives type 1 at 115200, "USB2.0-Serial" type 0 at 9600,
                    // "USB2.0-Ser!" type 3 at 115200, "USB-Serial Controller" type 4 at 9600, "…
                    // D" type 5 at 9600. AppState is overwritten per adapter, so the last adapter
                    // examined decides what getConnectionDevice uses.
                    if(device.getProductName().equals("USB-Serial Controller")||device.getProductName().equals("USB2.0-Serial")||device.getProductName().equals("CP2102 USB to UART Bridge Controller") || device.getProductName().equals("USB2.0-Ser!")||device.getProductName().equals("USB-Serial Controller D")){
                        if(device.getProductName().equals("CP2102 USB to UART Bridge Controller")){
                            AppState.baudRate = 115200;
                            AppState.serialType = 1;
                        }else if(device.getProductName().equals("USB2.0-Serial")){
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[Set BaduRate]" +"9600");
                            AppState.serialType = 0;
                            AppState.baudRate = 9600;
                        }else if(device.getProductName().equals("USB2.0-Ser!")){
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[RS232]");
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[Set BaduRate]" +"115200");
                            AppState.serialType = 3;
                            AppState.baudRate = 115200;
                        }else if(device.getProductName().equals("USB-Serial Controller")){
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "[ZigBee]");
                            AppState.serialType = 4;
                            AppState.baudRate = 9600;
                        }else if(device.getProductName().equals("USB-Serial Controller D")){
                            AppState.serialType = 5;
                            AppState.baudRate = 9600;
                            AppState.deviceType = "wirless_KeyCall";
                            AppState.deviceVersion = "1.0";
                            if(!DeviceRegistry.dirty){
                                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("KEYCALL", "PD-26-D", String.valueOf(device.getVendorId()),String.valueOf(device.getProductId()),"多功能叫号器","Example Devices Ltd.", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB, "wirless_KeyCall", "1.0"));
                                DeviceRegistry.dirty = true;
                                DeviceRegistry.getInstance().refresh();
                            }
                        }
                        // An adapter that already has permission ends serial examination; an
                        // earlier unpermitted adapter may already have written AppState, and this
                        // one overwrites it.
                        if(usbManager.hasPermission(device)){
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" +"HadPermissionDevices:" + device.getProductName());
                            flagUsbSerial = true;
                            flagUsbSerialPermission = true;
                            // Serial adapters listed after the first adapter that already has
                            // permission are not examined in this pass, but a depth camera still
                            // is.
                            serialHadPermission = true;
                        }else{
                            // Any shell-client state other than 3 defers the work: runWhenReady
                            // reruns the whole pass later, and the return abandons this pass, so
                            // no task is started now.
                            if(MagicShellClient.getInstance().getState() != 3) {
                                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "MagicShellClient connecting");
                                MagicShellClient.runWhenReady(new Runnable() {
                                    @Override
                                    public void run() {
                                        callGetPermissionForDevices(ExternalDeviceService.this);
                                    }
                                });
                                return;
                            }else{
                                // Permission is requested through UsbModule; its boolean becomes
                                // flagUsbSerialPermission, and a later adapter's result overwrites
                                // an earlier one.
                                boolean permissionGranted = UsbModule.getInstance().grantDefaultPermission(device);
                                //permissionGranted - 是否授予了权限。
                                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "NeedGetPermissionDevices:" + device.getProductName() + permissionGranted);
                                flagUsbSerial = true;
                                flagUsbSerialPermission = permissionGranted;
                            }
                        }
                    }
                }
                // The camera check runs for every named device, even after serial examination has
                // stopped.
                if(device.getProductName()!=null){
                    if ("ASTRA S".equals(device.getProductName())||"Astra Pro HD Camera".equals(device.getProductName())) {
                        if(usbManager.hasPermission(device)){
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" +"HadPermissionDevices:" + device.getProductName());
                            flag2 = true;
                            flagPermission2 = true;
                        }else{
                            // Same deferral as for serial adapters: the whole pass is retried once
                            // the shell client is ready.
                            if(MagicShellClient.getInstance().getState() != 3) {
                                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "MagicShellClient connecting");
                                MagicShellClient.runWhenReady(new Runnable() {
                                    @Override
                                    public void run() {
                                        callGetPermissionForDevices(ExternalDeviceService.this);
                                    }
                                });
                                return;
                            }else{
                                boolean permissionGranted = UsbModule.getInstance().grantDefaultPermission(device);
                                //permissionGranted - 是否授予了权限。
                                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "NeedGetPermissionDevices:" + device.getProductName() + permissionGranted);
                                flag2 = true;
                                flagPermission2 = permissionGranted;
                            }
                        }
                    }
                }
            }
            // MyAsyncTask starts only when the last serial adapter examined had or obtained
            // permission.
            if(flagUsbSerial){
                if(flagUsbSerialPermission){
                    new MyAsyncTask().execute();
                }else{
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "Can't get the Permisson for Device " + "USB2.0-Serial");
                }
            }else{
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "NONE USB DEVICES");
                // deviceFound drops to 0 when no known serial adapter was seen, even if other USB
                // devices are attached.
                AppState.deviceFound = 0;
            }
            // Camera results are used only after a client has asked for depth.
            if(isUserWant(ExternalDeviceService.this)){
                if(flag2){
                    if(flagPermission2){
                        // A new context is created only while depth is flagged closed; otherwise
                        // the session already running is kept.
                        if(AppState.depthClosed){
                            initDepthConfig();
                        }else{
                            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "Depth Sensor Device is working now");
                        }
                    }else{
                        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "Can't get the Permisson for Device " + "DepthSensor");
                    }
                }else{
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][getPermissionForDevices()]" + "NONE DEPTH SENSOR DEVICES");
                }
            }
        }
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the service, which on
     * Android is the main thread, so openDepthSkeletonDevice can post from a binder thread and the
     * permission pass, with its AsyncTask starts, runs on the main thread.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            if(msg.what==USERENQUIRE){
                getPermissionForDevices();
            }
        }
    };

    /**
     * Setup path that, besides the controller and model handling, registers the USB attach/detach
     * receiver, marks the service started, fetches the UsbManager and runs the first permission
     * pass; usbManager must be assigned before that pass, which dereferences it.
     */
    private void init(){
        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][init()]");
        configInit();
        ImClient.getInstance().addListener(new ImMessageListener());
        if(arduinoDataDistributeManage==null){
            arduinoDataDistributeManage = ArduinoController.getInstance();
            // Stops and then starts the controller's scan, so scanning restarts from scratch.
            arduinoDataDistributeManage.stopScan();
            arduinoDataDistributeManage.startScan();
            // One model disables the controller, queries its state and starts the screen-id
            // thread; two models only log; every other model calls sendAlert with a serial device
            // path.
            if(Build.MODEL.equals("A2204H1")){
                arduinoDataDistributeManage.setEnabled(false);
                arduinoDataDistributeManage.queryState();
                new Thread(new SerialWriteScreenId()).start();
            }else if (Build.MODEL.equals("st-krs905x-01")||Build.MODEL.equals("st-p212-01")) {
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][init()]" + " Model:st-krs905x-01 || st-p212-01");
            }else{
                arduinoDataDistributeManage.sendAlert("/dev/ttyS4");
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(deviceBroadcastReceiver, filter);
        AppState.serviceState = 1;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        getPermissionForDevices();
    }


    /**
     * Passed to AstraContext. On grant, builds a 320×240 depth stream at 30 frames per second, a
     * user tracker with its three observers and a scene analyzer, starts the context, then sets
     * the depth flags and starts skeleton tracking in the controller.
     */
    private PermissionCallbacks m_callbacks = new PermissionCallbacks() {
        @Override
        public void onDevicePermissionDenied() {
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][PermissionCallbacks]" + "onDevicePermissionDenied()");
        }

        @Override
        public void onDevicePermissionGranted() {
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][PermissionCallbacks]" + "onDevicePermissionGranted()");
            try{
                mDepthData = new DepthData(getAstraContext(ExternalDeviceService.this));
                mDepthData.setMapOutputMode(320, 240, 30);
                mUserTracker = new UserTracker(getAstraContext(ExternalDeviceService.this));
                // The pose read here is what every later startPoseDetection call uses.
                mCalibPose = mUserTracker.getSkeletonCalibrationPose();
                mUserTracker.addUserDetectObserver(new NewUserObserver());
                mUserTracker.addPositionObserver(new PoseDetectedObserver());
                mUserTracker.addCalibrationObserver(new CalibrationCompleteObserver());
                mSceneAnalyzer = SceneAnalyzer.create(getAstraContext(ExternalDeviceService.this).m_opennicontext);
            }catch (Exception e){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][PermissionCallbacks]" + "onDevicePermissionGranted()" + e.getMessage());
                e.printStackTrace();
            }
            try{
                getAstraContext(ExternalDeviceService.this).start();
            }catch (Exception e){
                e.printStackTrace();
            }
            // depthClosed goes false here, so the permission pass will not create a second context
            // while this one is active.
            AppState.depthPermissionGranted = true;
            AppState.depthClosed = false;
            // Fetches the controller when it has not been set up yet, since startSkeletonTracking
            // needs it.
            if (getArduinoDataDistributeManage(ExternalDeviceService.this) == null) {
                setArduinoDataDistributeManage(ExternalDeviceService.this,ArduinoController.getInstance());
            }
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][PermissionCallbacks][onDevicePermissionGranted]" + "Start Read Depth Skeleton Data");
            getArduinoDataDistributeManage(ExternalDeviceService.this).startSkeletonTracking(getAstraContext(ExternalDeviceService.this), getDepthData(ExternalDeviceService.this), getUserTracker(ExternalDeviceService.this));
            // Set last, after tracking has started, so openDepthSkeletonDevice reports 1 only from
            // this point on.
            AppState.depthOpen = true;
        }
    };

    /**
     * Creates a context only when none exists; the stream and tracker are built later in
     * m_callbacks. If the constructor throws, mContext stays null and the next call tries again.
     */
    private void initDepthConfig(){
        if(mContext==null){
            try {
                mContext = new AstraContext(getApplicationContext(), m_callbacks);
            }catch (Exception e){
                e.printStackTrace();
                HardwareLog.logInfo("Hardware","[Arduino][initDepthConfig][Excption]" + e.getMessage());
            }
        }
    }

    /**
     * Stops the current reader before starting a new one, so each call leaves at most one manager
     * from this service reading mPort.
     */
    private void onDeviceStateIoManager() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Closes every port gathered by SearchUsbAsyncTask, logging close errors, then empties the
     * list so the next search starts fresh.
     */
    private void resetSerialPort(){
        for (UsbSerialPort port:UsbserialPorts) {
            if(port!=null){
                try {
                    port.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        UsbserialPorts.clear();
    }

    private SerialInputOutputManager mSerialInputOutputManager;

    /**
     * Binds a new manager to the current mPort and serialListener and runs it on the thread pool;
     * with no port it does nothing.
     */
    private void startIoManager() {
        if (mPort != null) {
            mSerialInputOutputManager = null;
            mSerialInputOutputManager = new SerialInputOutputManager(mPort, serialListener);
            mExecutor.submit(mSerialInputOutputManager);
        }
    }

    /**
     * Tells the running manager to stop and drops the reference, so startIoManager can create a
     * new one.
     */
    private void stopIoManager() {
        if (mSerialInputOutputManager != null) {
            mSerialInputOutputManager.stop();
            mSerialInputOutputManager = null;
        }
    }

    /**
     * Start of the tracking chain: a new user either goes to pose detection, with state 0
     * broadcast, or straight to skeleton calibration when no pose is needed.
     */
    class NewUserObserver implements IObserver<UserEventArgs> {
        @Override
        public void update(IObservable<UserEventArgs> iObservable, UserEventArgs userEventArgs) {
            Log.d("Hardware", "[Arduino][ExternalDeviceService][NewUserObserver->Update]");
            try{
                if (getUserTracker(ExternalDeviceService.this).needPoseForCalibration()) {
                    getUserTracker(ExternalDeviceService.this).startPoseDetection(getCalibPose(ExternalDeviceService.this), userEventArgs.getId());
                    // Holding the list's lock keeps two observers from starting overlapping
                    // broadcasts, which RemoteCallbackList does not allow.
                    synchronized (mCallbacks) {
                        int poseCount = mCallbacks.beginBroadcast();
                        for (int i = 0; i < poseCount; i++){
                            try {
                                mCallbacks.getBroadcastItem(i).onSkeletonChanged(0);
                            }catch (RemoteException e){
                                e.printStackTrace();
                            }
                        }
                        mCallbacks.finishBroadcast();
                    }
                }else{
                    // No pose needed: calibration is requested directly, and its result arrives in
                    // CalibrationCompleteObserver.
                    getUserTracker(ExternalDeviceService.this).requestSkeletonCalibration(userEventArgs.getId(), true);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * A successful calibration starts tracking and broadcasts state 2; a failed one goes back to
     * pose detection when the tracker needs a pose.
     */
    class CalibrationCompleteObserver implements IObserver<CalibrationProgressEventArgs>{
        @Override
        public void update(IObservable<CalibrationProgressEventArgs> iObservable, CalibrationProgressEventArgs calibrationProgressEventArgs) {
            Log.d("Hardware", "[Arduino][ExternalDeviceService][CalibrationCompleteObserver->Update]");
            if (calibrationProgressEventArgs.getStatus() == CalibrationProgressStatus.OK) {
                getUserTracker(ExternalDeviceService.this).startTracking(calibrationProgressEventArgs.getUser());
                synchronized (mCallbacks) {
                    int count = mCallbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).onSkeletonChanged(2);
                        }catch (RemoteException e){
                            e.printStackTrace();
                        }
                    }
                    mCallbacks.finishBroadcast();
                }
            }else{
                if (getUserTracker(ExternalDeviceService.this).needPoseForCalibration()) {
                    getUserTracker(ExternalDeviceService.this).startPoseDetection(getCalibPose(ExternalDeviceService.this), calibrationProgressEventArgs.getUser());
                }
            }
        }
    }

    /**
     * A detected pose broadcasts state 1, stops pose detection and requests calibration, which
     * leads on to CalibrationCompleteObserver.
     */
    class PoseDetectedObserver implements IObserver<PoseDetectionEventArgs>{

        @Override
        public void update(IObservable<PoseDetectionEventArgs> iObservable, PoseDetectionEventArgs poseDetectionEventArgs) {
            Log.d("Hardware", "[Arduino][ExternalDeviceService][CalibrationCompleteObserver->Update]");
            synchronized(mCallbacks) {
                int count = mCallbacks.beginBroadcast();
                    for (int i = 0; i < count; i++) {
                        try{
                            mCallbacks.getBroadcastItem(i).onSkeletonChanged(1);
                        }catch (RemoteException e){
                            e.printStackTrace();
                        }
                }
            }
            mCallbacks.finishBroadcast();
            getUserTracker(ExternalDeviceService.this).stopPoseDetection(poseDetectionEventArgs.getUser());
            getUserTracker(ExternalDeviceService.this).requestSkeletonCalibration(poseDetectionEventArgs.getUser(), true);
        }
    }

    private final SerialInputOutputManager.Listener serialListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            // Marks the serial state failed, so getDebugMessage shows the failure line with this
            // message.
            AppState.serialState = -1;
            AppState.errorMessage = "onRunError() 数据读取错误" + e.getMessage();
        }

        // Does nothing; incoming bytes are handled in onUsbSerialPort below.
        public void onNewData(byte[] data) {
        }

        // Incoming data is dropped, with the reason stored in errorMessage, until an auth token
        // exists and AppState.runEnabled is true.
        public void onUsbSerialPort(byte[] data, UsbSerialPort usbSerialPort) {
            if (App.getAuthToken() == null) {
                AppState.errorMessage = "authToken is null";
                return;
            }
            if(!AppState.runEnabled){
                AppState.errorMessage = "running is false";
                return;
            }
            // Forwards the raw bytes together with the port they came from.
            if (getArduinoDataDistributeManage(ExternalDeviceService.this)!=null){
                getArduinoDataDistributeManage(ExternalDeviceService.this).sendBytesToPort(data, usbSerialPort);
            }
        }
    };


    /**
     * Binder handed to every client in onBind; its calls run on binder threads and read or write
     * the shared AppState fields.
     */
    private ExternalDeviceInterface.ExternalDeviceInterfaceStub iBinder = new ExternalDeviceInterface.ExternalDeviceInterfaceStub() {
        @Override
        public String getDebugMessage() {

            StringBuilder text = new StringBuilder();
            if (AppState.serviceState == 1){
                text.append(getResources().getString(R.string.labelStarted));
                text.append("\r\n");
                if (AppState.deviceFound == 1){
                    text.append(getResources().getString(R.string.labelDeviceFound));
                    text.append("\r\n");
                    if(AppState.connectionState == 1){
                        text.append(getResources().getString(R.string.labelConnected));
                        text.append("\r\n");
                        if(AppState.serialState == 1){
                            text.append(getResources().getString(R.string.labelSerialReady));
                            text.append("\r\n");
                            text.append(getResources().getString(R.string.deviceTypeLabel));
                            text.append(AppState.deviceType);
                            text.append("\r\n");
                            text.append(getResources().getString(R.string.versionLabel));
                            text.append(AppState.deviceVersion);
                            text.append("\r\n");
                            // Extra lines depend on the exact deviceType string; after
                            // resetAllState the type is empty and none of them match.
                            if (AppState.deviceType.equals("LED")){
                                text.append("LED当前运行下发命令：");
                                text.append(AppState.lightModes.get(AppState.ledMode));
                                text.append("\r\n");
                            }
                            if (AppState.deviceType.equals("HKVS")){
                                text.append("海康威视区域入侵当前状态(ture代表有人,false代表无人)：");
                                text.append(AppState.personPresent);
                                text.append("\r\n");
                            }
                            if (AppState.deviceType.equals("BLE_DONGLE")){
                                text.append("BLE_DONGLE 发送的字符序列：");
                                text.append(AppState.receivedData);
                                text.append("\r\n");
                            }
                            if (AppState.deviceType.equals("RFID")){
                                text.append("RFID 接受的字符序列：");
                                // RFID lines also show the length of the received text.
                                text.append(AppState.receivedData + "|length:" + AppState.receivedData.length());
                                text.append("\r\n");
                            }
                            if (AppState.deviceType.equals("wirless_KeyCall")){
                                text.append("Last Number:"+AppState.lastNumber);
                            }
                            if (AppState.deviceType.equals("无线触发")){
                                text.append("触发信号字符串:");
                                text.append(AppState.receivedData);
                            }
                        }else{
                            text.append(getResources().getString(R.string.labelSerialFailed));
                            text.append("\r\n");
                            text.append(getResources().getString(R.string.errorLabel));
                            text.append(AppState.errorMessage);
                        }
                    }else{
                        text.append(getResources().getString(R.string.labelConnectFailed));
                        text.append("\r\n");
                        text.append(getResources().getString(R.string.errorLabel));
                        text.append(AppState.errorMessage);
                    }
                }else{
                    text.append(getResources().getString(R.string.labelNoDeviceFound));
                    text.append("\r\n");
                }
            }else{
                text.append(getResources().getString(R.string.labelStopped));
                text.append("\r\n");
            }
            return text.toString();
        }

        @Override
        public int getDeviceCount() {
            // A negative count is reported as 0.
            return AppState.deviceCount > 0 ? AppState.deviceCount : 0;
        }

        @Override
        public void registerCallback(ExternalDeviceCallback cb) {
            if(cb!=null){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][registerCallback]");
                // Null callbacks are ignored; the callback is registered before the registry state
                // is broadcast.
                mCallbacks.register(cb);
                DeviceRegistry.broadcastState();
            }
        }

        @Override
        public void unRegisterCallback(ExternalDeviceCallback cb) {
            if(cb!=null){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][unRegisterCallback]");
                mCallbacks.unregister(cb);
            }
        }


        @Override
        public void setLedState(int ledState) {
            // LED commands are dropped silently while AppState.runEnabled is false, and logged
            // when no port is open.
            if(AppState.runEnabled){
                if(mPort!=null){
                    if(getArduinoDataDistributeManage(ExternalDeviceService.this)!=null){
                        // Writes the decimal text of ledState, so 2 becomes "2", matching the
                        // lightModes keys. Ignored while AppState.runEnabled is false.
                        getArduinoDataDistributeManage(ExternalDeviceService.this).writeString(mPort,String.valueOf(ledState));
                    }
                }else {
                    HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService]mPort is null");
                }
            }
        }

        @Override
        public int openDepthSkeletonDevice() {
            callStopGesture(ExternalDeviceService.this);//先关后开
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][openDepthSkeletonDevice()]");
            setUserWant(ExternalDeviceService.this, true);//开启Depth
            if(AppState.depthOpen&&!AppState.depthClosed){
                return 1;
            }else{
                if(checkDepthSensor()){
                    // Posting rather than calling lets the permission pass and its AsyncTasks run
                    // on the main thread.
                    getMainHandler(ExternalDeviceService.this).sendEmptyMessage(USERENQUIRE);
                }
            }
            return 0;
        }

        @Override
        public void closeDepthSkeletonDevice() {
            // Clears the request first, so a concurrent permission pass will not reopen depth.
            setUserWant(ExternalDeviceService.this, false);//关闭Depth
            HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][closeDepthSkeletonDevice()]");
            if(AppState.depthOpen&&!AppState.depthClosed){
                // Closes the session on the binder thread, then restarts the gesture service that
                // openDepthSkeletonDevice stopped.
                callCloseDepth(ExternalDeviceService.this);
            }
            callStartGesture(ExternalDeviceService.this);//先关后开
        }

        @Override
        public void openScreenBackLight() {
            // Each backlight call only logs when ScreenConfigManager.getScreenConfigManager() gave
            // null at construction.
            if(getScreenConfigManager(ExternalDeviceService.this) == null){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][openScreenBackLight()][ScreenConfigManager Is Null]");
            }else{
                getScreenConfigManager(ExternalDeviceService.this).openScreenBackLight();
            }
        }

        @Override
        public void closeScreenBackLight() {
            if(getScreenConfigManager(ExternalDeviceService.this) == null){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][closeScreenBackLight()][ScreenConfigManager Is Null]");
            }else{
                getScreenConfigManager(ExternalDeviceService.this).closeScreenBackLight();
            }
        }

        @Override
        public void setScreenBackLight(int backLightValue) {
            if(getScreenConfigManager(ExternalDeviceService.this) == null){
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][setScreenBackLight()][ScreenConfigManager Is Null]");
            }else{
                getScreenConfigManager(ExternalDeviceService.this).setScreenLight(backLightValue);
            }
        }

        @Override
        public void setSuperSonicWaveMode2(String thresholdStr) {
            if (thresholdStr == null){
                return;
            }
            String[] params = thresholdStr.split("-");
            if (params.length != 2){
                return;
            }
            AppState.superSonicMode = 2;
            AppState.superSonicMinDistance = Float.valueOf(params[0]);
            AppState.superSonicMaxDistance = Float.valueOf(params[1]);
        }

        @Override
        public void setSupersonicWaveMode1(int skipValue) {
            AppState.superSonicMode = 1;
            if (skipValue > 1){
                //每skipValue帧提交一次
                AppState.superSonicSkip = skipValue - 1;
            }
        }

        @Override
        public void setSupersonicWaveMode0() {
            // Mode 0 keeps the stored distances and skip for a later switch back.
            AppState.superSonicMode = 0;
        }
    };

    /**
     * Clears device and error status, sends the two detach broadcasts, drops mPort and pending
     * items and sets both session ids to -1; the IO manager is not stopped here.
     */
    private void resetAllState(){
        AppState.deviceFound = 0;
        AppState.connectionState = -1;
        AppState.serialState = -1;
        AppState.deviceType = "";
        AppState.deviceVersion = "";
        AppState.errorMessage = "";
        AppState.receivedData = "";
        Intent intent = new Intent();
        // Receivers must match this exact action string.
        intent.setAction("android.intent.action.ARDUINODEVICEDETACHDE");
        App.getAppContext().sendBroadcast(intent);
        Intent intent2 = new Intent();
        intent2.setAction("android.intent.action.OTHERDEVICEDETACHED");
        App.getAppContext().sendBroadcast(intent2);
        mPort = null;
        AppState.pendingItems.clear();
        AppState.sessionIdA = -1;
        AppState.sessionIdB = -1;
    }

    @Override
    public void onCreate() {
        HardwareLog.logInfo("ddd","ddd");
        NfcManager.getInstance().start7();
        usb2SerialManager.attach(this);
        AppState.serviceState = 1;
        ImClient.getInstance().addListener(new ImMessageListener());
        if(arduinoDataDistributeManage==null){
            arduinoDataDistributeManage = ArduinoController.getInstance();
            String model = Build.MODEL;

            // One model, and any model whose name contains "3288", skip the scan restart.
            if(!model.equals("dorsazo-ms358-01") && !model.contains("3288")) {
                arduinoDataDistributeManage.stopScan();
                arduinoDataDistributeManage.startScan();
            }

            // The same model-specific startup as init, with more models: one disables the
            // controller and starts the screen-id thread, a group only logs, 3288 boards query
            // state, and one model queries the version once the shell client is ready.
            if(model.equals("A2204H1")){
                arduinoDataDistributeManage.setEnabled(false);
                arduinoDataDistributeManage.queryState();
                new Thread(new SerialWriteScreenId()).start();
            }else if (model.equals("st-krs905x-01")||model.equals("st-p212-01")||
                    model.equals("Dorsazo_S905")||model .equals("Dorsazo_S905_g9x")) {
                HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][init()]" + " Model:st-krs905x-01 || st-p212-01 || Example_S905 || Example_S905_g9x ");
            }else if(model.equals("st-tx3288-00") || model.equals("st-tx3288-01")
                    || model.equals("st-tx3288-ah-00") || model.equals("st-tx3288-ah-01")){
                HardwareLog.logInfo("Hardware","[ExternalDeviceService][init()]" +"[st-tx]");
                arduinoDataDistributeManage.queryState();
            }else if(model.equals("dorsazo-ms358-01")){
                HardwareLog.logInfo("Hardware","[example-ms358-01][Start Serial RS232]");
                // The version query waits until the shell client is ready.
                MagicShellClient.runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        getArduinoDataDistributeManage(ExternalDeviceService.this).queryVersion();
                    }
                });
            }
        }

        // Notification channels exist only from Android 8.0 on, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            mChannel.enableVibration(false);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.setSound(null,null);
            NotificationManager mManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Returning here also skips UsbManager2.getInstance().startInitTask() at the end of
            // onCreate.
            if (mManager == null) {
                return;
            }
            mManager.createNotificationChannel(mChannel);
            Notification notification = new Notification.Builder(App.getAppContext(), DEFAULT_CHANNEL_ID).build();
            // The service becomes a foreground service and stopForeground(true) at once removes
            // that state and its notification.
            startForeground(SERVICE_NOTIFICATION_ID, notification);
            stopForeground(true);
        }
        UsbManager2.getInstance().startInitTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (arduinoDataDistributeManage!=null){
            // Resets the controller's display output when the service is destroyed.
            arduinoDataDistributeManage.resetDisplay();
        }
        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][onDestroy()]");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same stub instance.
        return iBinder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
        HardwareLog.logInfo("Hardware","[Arduino][ExternalDeviceService][unbindService()]");
    }

    /**
     * Broadcasts HG_SENSITIVITY with the extra "sensitity" set to 30 in every case.
     */
    private void sensitivityGesture(int value){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.HG_SENSITIVITY");
        intent.putExtra("sensitity",30);
        sendBroadcast(intent);
    }

    private void toggleGesture(){
        Intent intent = new Intent();
        intent.setAction("android.intent.action.HG_TOGGLE");
        intent.putExtra("isShow",isShow);
        sendBroadcast(intent);
        isShow = !isShow;
    }
    /**
     * Starts the gesture service by explicit package and class name, with the HANDGESTURE action.
     */
    private void startGesture(){
        //hand gesture
        Intent intent = new Intent();
        intent.setAction("android.intent.action.HANDGESTURE");
        intent.setClassName("com.selvalix.TouchCursorExample","com.selvalix.TouchCursorExample.service.GestureService");
        startService(intent);
    }
    /**
     * Stops the same gesture service, then blocks the calling thread for 2 seconds.
     */
    private void stopGesture(){

        Intent intent = new Intent();
        intent.setAction("android.intent.action.HANDGESTURE");
        intent.setClassName("com.selvalix.TouchCursorExample","com.selvalix.TouchCursorExample.service.GestureService");
        stopService(intent);
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessors and setters below let inner classes and Runnables reach private fields
     * through an explicit service instance.
     */
    static String getCalibPose(ExternalDeviceService extervice){
        return extervice.mCalibPose;
    }

    static AstraContext getAstraContext(ExternalDeviceService extervice){
        return extervice.mContext;
    }
    static UserTracker getUserTracker(ExternalDeviceService extervice){
        return extervice.mUserTracker;
    }
    static DepthData getDepthData(ExternalDeviceService extervice){
        return extervice.mDepthData;
    }
    static List getUsbSerialPorts(ExternalDeviceService extervice){
        return extervice.UsbserialPorts;
    }
    static UsbManager getUsbManager(ExternalDeviceService extervice){
        return extervice.usbManager;
    }
    static ArduinoController getArduinoDataDistributeManage(ExternalDeviceService extervice){
        return extervice.arduinoDataDistributeManage;
    }
    static ScreenClient2 getScreenClient(ExternalDeviceService extervice){
        return extervice.screenClient;
    }
    static ScreenConfigManager getScreenConfigManager(ExternalDeviceService extervice){
        return extervice.screenConfigManager;
    }
    static boolean isUserWant(ExternalDeviceService extervice){
        return extervice.userWant;
    }

    static Handler getMainHandler(ExternalDeviceService extervice){
        return extervice.mainHandler;
    }

    static void setUserTracker(ExternalDeviceService extervice,UserTracker userTracker){
        extervice.mUserTracker = userTracker;
    }
    static void setSceneAnalyzer(ExternalDeviceService extervice,SceneAnalyzer sceneAnalyzer){
        extervice.mSceneAnalyzer = sceneAnalyzer;
    }
    static void setDepthData(ExternalDeviceService extervice,DepthData depthData){
        extervice.mDepthData = depthData;
    }
    static void setCalibPose(ExternalDeviceService extervice,String mCalibPose){
        extervice.mCalibPose = mCalibPose;
    }
    static void setUserWant(ExternalDeviceService extervice,boolean userWant){
         extervice.userWant = userWant;
    }
    static void setArduinoDataDistributeManage(ExternalDeviceService extervice,ArduinoController arduinoDataDistributeManager){
        extervice.arduinoDataDistributeManage = arduinoDataDistributeManager;
    }
    static void setScreenClient(ExternalDeviceService extervice,ScreenClient2 client){
        extervice.screenClient = client;
    }
    static void setUsbManager(ExternalDeviceService extervice,UsbManager manager){
        extervice.usbManager = manager;
    }
    /**
     * The call* wrappers expose the private helpers in the same way, each running on the caller's
     * thread.
     */
    static boolean callCheckDepthSensor(ExternalDeviceService extervice){
        return extervice.checkDepthSensor();
    }
    static void callInitDepthConfig(ExternalDeviceService extervice){
        extervice.initDepthConfig();
    }
    static void callCloseDepth(ExternalDeviceService extervice){
        extervice.closeDepth();
    }
    static void callResetAllState(ExternalDeviceService extervice){
        extervice.resetAllState();
    }
    static void callStartGesture(ExternalDeviceService extervice){
        extervice.startGesture();
    }
    static void callStopGesture(ExternalDeviceService extervice){
        extervice.stopGesture();
    }
    static void callGetConnectionDevice(ExternalDeviceService extervice,UsbSerialPort port){
        extervice.getConnectionDevice(port);
    }
    static void callGetConnectionDevices(ExternalDeviceService extervice,List ports){
        extervice.getConnectionDevices(ports);
    }
    static void callGetPermissionForDevices(ExternalDeviceService extervice){
        extervice.getPermissionForDevices();
    }
}
