/*
 * Gives callers one entry point to the worker threads that WorkerHub starts. Each public method
 * wraps its arguments in a new task object and hands it to one worker, either through enqueue or
 * through setListener. Beyond the hub, the controller keeps only the receiver last built by
 * startScan, so no call depends on an earlier one here. One instance is created lazily by
 * getInstance.
 */
package app.hardware.arduino;

import android.os.Build;

import app.hardware.receiver.ReceiverDataTask;
import app.rfid.RfidInitTask;
import app.rfid.RfidPowerTask;
import app.rfid.RfidStopTask;
import app.serial.CallNumberReceiver;
import app.serial.SerialReadTask;
import app.serial.SerialWriteTask;
import app.serial.UartPowerWriter;
import com.dorsazo.hardware.arduino.driver.UsbSerialPort;
import com.selvalix.astrakernel.AstraContext;
import com.selvalix.astrastartlibs.DepthData;
import com.selvalix.astrastartlibs.UserTracker;
import keycall.KeyCallUdpListener;
import keycall.UdpReceiverBase;

public class ArduinoController {

    private static ArduinoController sInstance;

    private WorkerHub hub;
    private UdpReceiverBase scanner;

    /**
     * Fetching the hub here means the first getInstance call also creates the hub, which starts
     * all of its threads.
     */
    private ArduinoController() {
        hub = WorkerHub.getInstance();
    }

    /**
     * Double-checked locking: the unlocked read returns at once after the first call, and the
     * second check inside the lock stops two racing callers from both constructing.
     */
    public static ArduinoController getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (ArduinoController.class) {
            if (sInstance == null) {
                sInstance = new ArduinoController();
            }
        }
        return sInstance;
    }

    public void setEnabled(boolean isEnabled) {
        UartPowerWriter usbSerialWriter = new UartPowerWriter(isEnabled);
        hub.getCommandWorker().setListener(usbSerialWriter);
    }

    public void queryVersion() {
        CallNumberReceiver usbSerialReceiver = new CallNumberReceiver();
        hub.getDisplayWorker().setListener(usbSerialReceiver);
    }

    public void queryState() {
        SerialReadTask serialReaderTask = new SerialReadTask();
        hub.getDisplayWorker().setListener(serialReaderTask);
    }

    /**
     * getUsbWriter returns the hub's SerialReceiverThread, so sendRaw, sendBytesWithOffset and
     * sendBytesToPort all queue onto that thread.
     */
    public void sendRaw(byte[] rawMessage) {
        ArduinoReceiverDataTask response = new ArduinoReceiverDataTask(rawMessage);
        hub.getUsbWriter().enqueue(response);
    }

    public void sendBytesWithOffset(byte[] data, int offset) {
        ReceiverDataTask responseData = new ReceiverDataTask(data, offset);
        hub.getUsbWriter().enqueue(responseData);
    }

    public void sendBytesToPort(byte[] rawMessage, UsbSerialPort serialPort) {
        ArduinoReceiverDataTask response2 = new ArduinoReceiverDataTask(rawMessage, serialPort);
        hub.getUsbWriter().enqueue(response2);
    }

    public void startScan() {
        // The new receiver is kept in scanner and replaces any earlier one; stopScan never reads
        // that field but enqueues a separate KeyCallUdpListener on the poll worker.
        scanner = new UdpReceiverBase();
        hub.getScanWorker().enqueue(scanner);
    }

    public void stopScan() {
        KeyCallUdpListener task = new KeyCallUdpListener();
        hub.getPollWorker().enqueue(task);
    }

    public void sendCommand(String address, String command) {
        ArduinoImDataTask txTask = new ArduinoImDataTask(address, command);
        // getSerialReader returns the hub's ImThread, so the command task goes to that thread.
        hub.getSerialReader().enqueue(txTask);
    }

    public void writeString(UsbSerialPort serialPort, String str) {
        // Fully qualified because the import of app.serial.SerialWriteTask shadows the
        // same-package class of that name; sendDisplayData, which uses the short name, therefore
        // builds the app.serial one. getMessageSender returns the SerialSendThread.
        app.hardware.arduino.SerialWriteTask task = new app.hardware.arduino.SerialWriteTask(serialPort, str);
        hub.getMessageSender().enqueue(task);
    }

    public void writeBytes(UsbSerialPort serialPort, byte[] data) {
        app.hardware.arduino.SerialWriteTask task = new app.hardware.arduino.SerialWriteTask(serialPort, data);
        hub.getMessageSender().enqueue(task);
    }

    public void sendMessage(String message) {
        RfidPowerTask powerTask = new RfidPowerTask(message);
        hub.getDisplayWorker().setListener(powerTask);
    }

    public void sendAlert(String alert) {
        RfidInitTask initTask = new RfidInitTask(alert);
        hub.getDisplayWorker().setListener(initTask);
    }

    public void startSkeletonTracking(AstraContext context, DepthData depthData, UserTracker tracker) {
        DepthSkeletonTask task = new DepthSkeletonTask(context, depthData, tracker);
        hub.getDepthSkeletonThread().enqueue(task);
    }

    public void resetDisplay() {
        RfidStopTask stopTask = new RfidStopTask();
        hub.getDisplayWorker().setListener(stopTask);
    }

    public void sendDisplayData(byte[] data) {
        // When Build.MODEL equals this string, the data is dropped and no task is created.
        if(Build.MODEL.equals("V350S-2-HDL"))
            return;
        SerialWriteTask task = new SerialWriteTask(data);
        hub.getCommandWorker().setListener(task);
    }

}
