/*
 * A thread named real-serial-write-thread that runs a MessageLoop over its own MessageQueue;
 * setListener queues a non-null HardwareMessage and wakes the loop.
 */
package app.serial;

import app.hardware.arduino.message.HardwareMessage;
import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class SerialWriteThread extends Thread {

    private MessageQueue msgQueue = new MessageQueue();
    private MessageLoop msgLoop = new MessageLoop(msgQueue);

    public SerialWriteThread(){
        this.setName("real-serial-write-thread");
    }

    public void setListener(HardwareMessage listener) {

        if (listener != null) {
            msgQueue.push(listener);
        }else {
            return;
        }

        // notify must hold the loop's monitor, otherwise Java throws IllegalMonitorStateException.
        synchronized (msgLoop) {
            msgLoop.notify();
        }
    }

    /**
     * Overrides the Thread's run() method and starts the message loop
     */
    @Override
    public void run() {
        super.run();
        msgLoop.loop();
    }

}
