/*
 * One-method listener that ServiceInterface implementations take and hand back.
 */
package service;

/** Callback a client of SerialDeviceService registers. */
public interface Callback {
    void onMessage(String message);
}
