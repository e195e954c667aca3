package exceptions;

/**
 * A device that did not answer or refused a request (DeviceCommander's blocking calls).
 */
public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }
}
