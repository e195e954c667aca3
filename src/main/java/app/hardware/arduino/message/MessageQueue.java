// First-in first-out queue of HardwareMessages, filled by any thread and drained by one
// MessageLoop.
package app.hardware.arduino.message;

import java.util.concurrent.ConcurrentLinkedQueue;

public class MessageQueue {
    /**
     * Lets producers add messages without taking a lock. push doesn't notify the loop; callers do
     * that.
     */
    private final ConcurrentLinkedQueue<HardwareMessage> messages = new ConcurrentLinkedQueue<>();

    public void push(HardwareMessage message) {
        // A null message throws NullPointerException here, which keeps null free to mean empty in
        // next().
        messages.offer(message);
    }

    /**
     * Returns null when the queue is empty.
     */
    public HardwareMessage next() {
        return messages.poll();
    }
}
