/*
 * Owns one instance of each worker thread that ArduinoController uses and starts them all when the
 * single hub is first created. The constructor is private, so the only way to get the hub is
 * getInstance. The getters just return the thread objects started there.
 */
package app.hardware.arduino;

import app.serial.SerialReadThread;
import app.serial.SerialWriteThread;
import keycall.KeyCallReceiver;
import keycall.KeyCallUdpReceiver;
import keycall.NetPrintThread;

class WorkerHub {

    private DepthSkeletonThread depthSkeletonThread;

    private NetPrintThread statusWorker;
    private SerialReadThread displayWorker;
    private SerialWriteThread commandWorker;
    private KeyCallReceiver scanWorker;
    private KeyCallUdpReceiver pollWorker;

    private SerialReceiverThread serialReader;
    private SerialSendThread usbWriter;
    private ImThread messageSender;

    private static WorkerHub sInstance;

    private WorkerHub() {
        startThreads();
    }

    /**
     * Same double-checked locking as ArduinoController; the thread start-up in the constructor
     * runs once, inside the lock.
     */
    static WorkerHub getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (WorkerHub.class) {
            if (sInstance == null) {
                sInstance = new WorkerHub();
            }
        }
        return sInstance;
    }

    /**
     * Starts nine threads in a fixed order, so every worker has had start called before
     * getInstance returns and before the controller can enqueue work or set a listener on it. No
     * getter returns statusWorker.
     */
    private void startThreads() {
        serialReader = new SerialReceiverThread();
        serialReader.start();
        usbWriter = new SerialSendThread();
        usbWriter.start();

        messageSender = new ImThread();
        messageSender.start();

        scanWorker = new KeyCallReceiver();
        scanWorker.start();
        pollWorker = new KeyCallUdpReceiver();
        pollWorker.start();

        displayWorker = new SerialReadThread();
        displayWorker.start();
        commandWorker = new SerialWriteThread();
        commandWorker.start();

        depthSkeletonThread = new DepthSkeletonThread();
        depthSkeletonThread.start();

        statusWorker = new NetPrintThread();
        statusWorker.start();
    }

    /**
     * Getter names and field names do not line up: getUsbWriter returns the SerialReceiverThread,
     * getMessageSender returns the SerialSendThread and getSerialReader returns the ImThread.
     */
    SerialReceiverThread getUsbWriter() {
        return serialReader;
    }

    SerialSendThread getMessageSender() {
        return usbWriter;
    }

    ImThread getSerialReader() {
        return messageSender;
    }

    DepthSkeletonThread getDepthSkeletonThread() {
        return depthSkeletonThread;
    }

    KeyCallReceiver getScanWorker() {
        return scanWorker;
    }

    KeyCallUdpReceiver getPollWorker() {
        return pollWorker;
    }

    SerialReadThread getDisplayWorker() {
        return displayWorker;
    }

    SerialWriteThread getCommandWorker() {
        return commandWorker;
    }
}
