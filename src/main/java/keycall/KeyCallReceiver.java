package keycall;

import messaging.HardwareMessage;
import messaging.MessageLoop;
import messaging.MessageQueue;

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
        queue.add(message);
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
