// One unit of hardware work (a read, a write, a parse, a report) that a MessageLoop runs on its
// worker thread.
package app.hardware.arduino.message;

public interface HardwareMessage {
    /**
     * If it throws a RuntimeException, MessageLoop logs the failure and moves on to the next
     * message.
     */
    void execute();
}
