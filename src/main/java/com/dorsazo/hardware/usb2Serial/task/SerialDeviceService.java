/*
 * A bound service that passes text messages from binder clients to one listener shared by the
 * whole process. The binder stub stores any registered callback and routes sendNotification
 * through notifyListener to the static listener that another class installs with setListener.
 * Messages that arrive while no listener is set are dropped.
 */
package com.dorsazo.hardware.usb2Serial.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import service.Callback;
import service.ServiceInterface;

import java.util.ArrayList;
import java.util.List;

public class SerialDeviceService extends Service {
    /**
     * Static, so a listener installed before the service is bound, or by a class that never sees
     * the instance, still gets every message.
     */
    private static MessageListener listener;
    private static List pending = new ArrayList();
    private Callback callback;
    private final ServiceInterface.ServiceStub binder = new ServiceInterface.ServiceStub() {

        @Override
        public void registerCallback(Callback callback) {
            SerialDeviceService.this.callback = callback;
        }

        @Override
        public void sendNotification(String message) {
            Log.d("SerialDeviceService", "notifyX() -> " + message);
            notifyListener(message);
        }

        @Override
        public Callback getCallback() {
            return null;
        }
    };

    interface MessageListener {
        void onMessage(String message);
    }

    public static void setListener(MessageListener listener) {
        SerialDeviceService.listener = listener;
    }

    public void notifyListener(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
