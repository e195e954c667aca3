/*
 * Wraps a MessageQueue and a MessageLoop in a named thread: enqueue pushes non-null messages and
 * wakes the loop, and run hands the thread over to the loop.
 */
package app.hardware.arduino;

import app.hardware.arduino.message.HardwareMessage;
import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class DepthSkeletonThread extends Thread {

    private MessageQueue queue;
    private MessageLoop worker;

    public DepthSkeletonThread() {
        queue = new MessageQueue();
        worker = new MessageLoop(queue);
        setName("depth-skeleton-thread");
    }

    public void enqueue(HardwareMessage message) {
        if (message != null) {
            queue.push(message);
            // notify must be called while holding the worker's monitor, or Java throws
            // IllegalMonitorStateException.
            synchronized (worker) {
                worker.notify();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        worker.loop();
    }

}
