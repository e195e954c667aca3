/*
 * Contract for a local binder: ServiceStub lets an implementation be returned as an Android Binder
 * while keeping these calls.
 */
package service;

import android.os.Binder;

/** SerialDeviceService's binder: clients register a callback and send notifications. */
public interface ServiceInterface {
    void registerCallback(Callback callback);

    void sendNotification(String message);

    Callback getCallback();

    abstract class ServiceStub extends Binder implements ServiceInterface {
    }
}
