/*
 * A named thread that runs a MessageLoop over its own MessageQueue; enqueue pushes a non-null
 * message and then wakes the loop, while run blocks inside worker.loop().
 */
package keycall;

import app.hardware.arduino.message.HardwareMessage;
import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class KeyCallReceiver extends Thread {

    private MessageQueue queue = new MessageQueue();
    private MessageLoop worker = new MessageLoop(queue);

    public KeyCallReceiver() {
        this.setName("KeyCallReceiver-thread");
    }

    public void enqueue(HardwareMessage message) {
        if (message == null) {
            return;
        }
        queue.push(message);
        // notify must be called while holding worker's monitor, or it throws
        // IllegalMonitorStateException.
        synchronized (worker) {
            worker.notify();
        }
    }


    @Override
    public void run() {
        super.run();
        worker.loop();
    }
}
