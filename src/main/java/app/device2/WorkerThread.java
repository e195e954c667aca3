/*
 * Named thread that owns its own MessageQueue and a MessageLoop bound to it, and runs that loop on
 * this thread once started.
 */
package app.device2;

import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class WorkerThread extends Thread {
    private MessageQueue buffer = new MessageQueue();
    private MessageLoop processor = new MessageLoop(buffer);

    public WorkerThread(String name) {
        super();
        this.setName(name);
    }

    @Override
    public void run() {
        // Thread.run with no Runnable does nothing, so control passes straight to the loop.
        super.run();
        processor.loop();
    }
}
