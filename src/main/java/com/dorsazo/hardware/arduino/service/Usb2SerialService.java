/*
 * Bound Android service that hands clients one ExternalDeviceInterface binder. LED state calls go
 * to the USB-serial manager, backlight calls go to the ScreenConfigManager instance, and client
 * callbacks are held in a shared RemoteCallbackList. Android calls onCreate before onBind, so the
 * manager is attached to this service before any client holds the binder.
 */
package com.dorsazo.hardware.arduino.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import app.hardware2.UsbManager2;

import com.dorsazo.hardware.aidl_arduino.ExternalDeviceCallback;
import com.dorsazo.hardware.aidl_arduino.ExternalDeviceInterface;
import com.dorsazo.hardware.screencontrol.ScreenConfigManager;

public class Usb2SerialService extends Service {
    /**
     * Obtained from UsbManager2.getInstance() when the service object is constructed; onCreate
     * then attaches it to this service.
     */
    private UsbManager2 usb2SerialManager = UsbManager2.getInstance();


    /**
     * Public and static, so registered callbacks are shared by every instance of this service and
     * reachable from other classes; RemoteCallbackList drops entries whose client process dies.
     */
    public static RemoteCallbackList<ExternalDeviceCallback> mCallBacks = new RemoteCallbackList<>();

    private ExternalDeviceInterface.ExternalDeviceInterfaceStub iBinder = new ExternalDeviceInterface.ExternalDeviceInterfaceStub() {

        @Override
        public void setSupersonicWaveMode0() {
        }

        @Override
        public void setSuperSonicWaveMode2(String skeletonID) {
        }

        @Override
        public void setSupersonicWaveMode1(int supersonicDistance) {
        }

        @Override
        public int openDepthSkeletonDevice() {
            return 0;
        }

        @Override
        public void closeDepthSkeletonDevice() {
        }

        @Override
        public void registerCallback(ExternalDeviceCallback callBack) {
            // A null callback returns early instead of reaching register; RemoteCallbackList keys
            // entries by the callback's binder, so a repeated registration does not add a second
            // entry.
            if (callBack == null) return;
            //通过IPC，将远程调用端提供的Callback操作对象添加到服务端进行管理
            mCallBacks.register(callBack);
        }

        @Override
        public void unRegisterCallback(ExternalDeviceCallback callBack) {
            if (callBack == null) return;
            //通过IPC，将远程调用端提供的Callback操作对象从服务端移除
            mCallBacks.unregister(callBack);
        }

        // The raw ledState integer goes to setChannel unchanged, with no range check at this
        // level.
        @Override
        public void setLedState(int ledState) {
            //发送led灯信号
            usb2SerialManager.setChannel(ledState);


        }

        @Override
        public int getDeviceCount() {
            return 0;
        }

        @Override
        public String getDebugMessage() {
            return null;
        }

        // Range checking happens in ScreenConfigManager.setScreenLight, which only accepts 10 to
        // 255 and acts only on one device model.
        @Override
        public void setScreenBackLight(int screenBackLight) {
            ScreenConfigManager.getScreenConfigManager().setScreenLight(screenBackLight);
        }

        @Override
        public void openScreenBackLight() {
            ScreenConfigManager.getScreenConfigManager().openScreenBackLight();
        }

        @Override
        public void closeScreenBackLight() {
            ScreenConfigManager.getScreenConfigManager().closeScreenBackLight();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        usb2SerialManager.attach(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub instance, so all clients share one callback list and
        // one manager.
        return iBinder;
    }
}
