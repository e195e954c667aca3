package app.hardware.arduino;

import app.hardware.common.HardwareMessage;
import app.hardware.common.MessageLoop;
import app.hardware.common.MessageQueue;

public class DepthSkeletonThread extends Thread {

    private MessageQueue queue;
    private MessageLoop worker;

    public DepthSkeletonThread() {
        queue = new MessageQueue();
        worker = new MessageLoop(queue);
        setName("depth-skeleton-thread");
    }

    /**
     * Null messages are dropped. Object.notify requires holding the worker's lock, hence the
     * synchronized block.
     */
    public void enqueue(HardwareMessage message) {
        if (message != null) {
            queue.enqueue(message);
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
