// Worker loop of a hardware thread: runs the queued HardwareMessages one by one and waits on its
// own monitor while the queue is empty. Whoever pushes a message calls notify() on this loop,
// holding its monitor.
package app.hardware.arduino.message;

import android.util.Log;

public class MessageLoop {
    private static final String TAG = "MessageLoop";
    /**
     * The queue may be filled from any thread, but only this loop takes messages from it.
     */
    private final MessageQueue queue;

    public MessageLoop(MessageQueue queue) {
        this.queue = queue;
    }

    /**
     * Runs on the calling thread until it is interrupted.
     */
    public void loop() {
        while (true) {
            HardwareMessage message;
            synchronized (this) {
                // Checked under the monitor, so a push and notify between the check and the wait
                // is not lost.
                while ((message = queue.next()) == null) {
                    try {
                        // Waiting releases the monitor, so pushers can take it to notify.
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop only when it reaches this wait. While
                        // messages keep coming, the loop keeps running them.
                        return;
                    }
                }
            }
            try {
                // The message runs outside the monitor, so pushers calling notify aren't blocked
                // during long work.
                message.execute();
            } catch (RuntimeException e) {
                // Only RuntimeExceptions are caught; an Error ends the loop.
                Log.e(TAG, "hardware message failed: " + message, e);
            }
        }
    }
}
