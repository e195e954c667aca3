/*
 * A thread named real-serial-read-thread that runs a MessageLoop over its own MessageQueue;
 * setListener queues a non-null HardwareMessage such as SerialReadTask and wakes the loop.
 */
package app.serial;

import app.hardware.arduino.message.HardwareMessage;
import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class SerialReadThread extends Thread{

    private MessageQueue msgQueue = new MessageQueue();
    private MessageLoop msgLoop = new MessageLoop(msgQueue);

    public SerialReadThread(){
        this.setName("real-serial-read-thread");
    }

    public void setListener(HardwareMessage listener) {

        if (listener != null) {
            msgQueue.push(listener);
        } else {
            return;
        }

        // notify needs the loop's monitor; without it Java throws IllegalMonitorStateException.
        synchronized (msgLoop) {
            msgLoop.notify();
        }
    }

    /**
     * Overrides the Thread's run() method and starts the message loop
     */
    @Override
    public void run() {
        // super.run() does nothing because no Runnable was given; loop() runs on this thread.
        super.run();
        msgLoop.loop();
    }
}
