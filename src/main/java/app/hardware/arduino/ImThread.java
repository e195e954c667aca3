/*
 * Runs a thread named IM-thread that drains its own MessageQueue through a MessageLoop. Other
 * threads call enqueue, which drops null, pushes the message and notifies on the loop's monitor to
 * wake it. run() hands this thread to loop(), and enqueue already works before start() because it
 * only pushes and notifies.
 */
package app.hardware.arduino;

import app.hardware.arduino.message.HardwareMessage;
import app.hardware.arduino.message.MessageLoop;
import app.hardware.arduino.message.MessageQueue;

public class ImThread extends Thread {
    private MessageQueue messageQueue = new MessageQueue();
    private final MessageLoop messageLooper = new MessageLoop(messageQueue);

    ImThread() {
        setName("IM-thread");
    }

    public void enqueue(HardwareMessage message) {
        if (message != null) {
            messageQueue.push(message);
            synchronized (messageLooper) {
                messageLooper.notify();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        messageLooper.loop();
    }
}
