// Base of the hardware tasks that handle data received from a device; they run on a worker
// thread's MessageLoop like every HardwareMessage.
package app.hardware.arduino.message;

/**
 * Declares nothing itself; subclasses supply execute() from HardwareMessage.
 */
public abstract class BaseReceiver implements HardwareMessage {
}
