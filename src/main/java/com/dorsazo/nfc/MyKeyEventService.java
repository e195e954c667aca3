/*
 * An accessibility service that sees hardware key events and USB attach and detach broadcasts.
 * onCreate posts both managers' config loads, registers the USB receiver, takes a first device
 * census, reads the disable flag from screen config and tracks ImClient state. Each key event is
 * matched through InputEventManager.findInputDevice; key-downs from matched devices go to
 * InstallInputDevice.handleKey. Each USB change rebuilds the DeviceRegistry list, reporting each
 * matched device by type.
 */
package com.dorsazo.nfc;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import app.device.BasicDeviceInfo;
import app.device.ExtendedDeviceInfo;
import app.hardware.DeviceRegistry.DeviceType2;
import app.im.ImClient;
import app.im.MsgListenerAdapter;
import app.hardware.DeviceRegistry;
import app.screen.ConfigListener;
import app.screen.ScreenClient2;

import com.dorsazo.data.ConfigInfo;

import hardware.HardwareLog;

import java.util.Collection;

import org.json.JSONObject;

public class MyKeyEventService extends AccessibilityService {

    private UsbManager usbManager;
    /**
     * Mirrors the "disable" flag under config key "hardware_keyevent", and is refreshed whenever
     * the screen config changes.
     */
    private boolean disabled = false;
    /**
     * True while ImClient reports state 5. Together with disabled, it decides whether unmatched
     * keys are swallowed.
     */
    private boolean ready = false;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][onAccessibilityEvent] event: " + event);
    }

    @Override
    public void onInterrupt() {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][onAccessibilityEvent] onInterrupt");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][OnCreate()]");

        // Both loads are only posted here. The census at collectExternalDevices("exist") then
        // matches against whatever the lists hold at that moment.
        CameraDeviceManager.getInstance().scheduleLoad();
        InputEventManager.getInstance().scheduleLoadIfIdle();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, intentFilter);
        // Must be assigned before collectExternalDevices, which reads the USB device list through
        // it.
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        collectExternalDevices("exist");
        loadDisableConfig();
        ScreenClient2.getInstance().addConfigListener(new ConfigListener() {
            @Override
            public void onConfigChanged(ConfigInfo info) {
                loadDisableConfig();
            }

            @Override
            public void onConfigExtraInfo(String name, String data) {
            }
        });
        // Takes the current state first, because the listener reports only later changes.
        ready = ImClient.getInstance().getState() == 5;
        ImClient.getInstance().addListener(new MsgListenerAdapter() {
            @Override
            public void onStateChanged(int i) {
                ready = i == 5;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(usbReceiver);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][onServiceConnected]");
        InputEventManager.getInstance().setServiceConnected(true);
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][OnKeyEvent][Event Key]" + event.getKeyCode());
        // Returning true consumes the event. A matched device's key is always consumed. An
        // unmatched key is consumed only when disabled and ready are both true: with disabled true
        // and ready false, it passes through.
        return handleKeyEvent(event) || (disabled && ready);
    }

    private boolean handleKeyEvent(KeyEvent event) {
        InputDevice device = event.getDevice();
        InstallInputDevice inputDevice = InputEventManager.getInstance().findInputDevice(device);
        if (inputDevice == null) {
            InputEventManager.getInstance().setErrorCode(1);
            // Records error code 1 and the unmatched ids through InputEventManager's setters.
            InputEventManager.getInstance().setDebugMessage("pid: " + device.getProductId() + "  vid: " + device.getVendorId() + "  not match! ");
            HardwareLog.logInfo("Hardware", "[MyKeyEventService][OnKeyEvent][Event Key]" + event.getKeyCode() + "[return false]");
            return false;
        }
        // Only key-down reaches handleKey, but key-up is still consumed below, so apps see neither
        // half of a matched key press.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            inputDevice.handleKey(event, inputDevice);
        }
        return true;
    }

    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    HardwareLog.logInfo("Hardware", "[MyKeyEventService][BroadcastReceiver]USB_DEVICE_ATTACHED");
                    collectExternalDevices("IN");
                }
                break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    HardwareLog.logInfo("Hardware", "[MyKeyEventService][BroadcastReceiver]USB_DEVICE_DETACHED");
                    collectExternalDevices("OUT");
                }
                break;
            }
        }
    };

    private void collectExternalDevices(String state) {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][collectExternalDevice()][Start]");
        // The registry is cleared and refilled between beginCollect and endCollect on every
        // attach, detach or start. Each USB device is checked both as a camera and as an input
        // device, so one matching both lists is added twice.
        DeviceRegistry.getInstance().beginCollect();
        DeviceRegistry.getInstance().clearDevices();
        Collection<UsbDevice> collection = usbManager.getDeviceList().values();
        for (UsbDevice device : collection) {
            Log.w("Hardware", "collectExternalDevice: UsbDevice" + device);
            checkCamera2(device);
            checkInputDevice(device);
        }

        DeviceRegistry.getInstance().endCollect();
    }

    private void checkCamera2(UsbDevice device) {
        CameraDevice cameraDevice = CameraDeviceManager.getInstance().findCamera(device);
        if (cameraDevice != null) {
            HardwareLog.logInfo("Hardware", "[MyKeyEventService][checkCamera()][Find Camera Device]");
            BasicDeviceInfo deviceInfo = new BasicDeviceInfo("摄像头",
                    cameraDevice.getModel(),
                    String.valueOf(cameraDevice.getVendorId()),
                    String.valueOf(cameraDevice.getProductId()),
                    "uncertaion",
                    "uncertaion",
                    "1.0",
                    DeviceType2.USB_CAMERA);
            DeviceRegistry.getInstance().addDevice(deviceInfo);
        }
    }

    private void checkInputDevice(UsbDevice device) {
        InstallInputDevice installInputDevice = InputEventManager.getInstance().findUsbDevice(device);
        if (installInputDevice != null) {
            reportDevice(installInputDevice);
        }
    }

    private void reportDevice(InstallInputDevice device) {
        // Classification is case-sensitive. Exactly "NFC" is reported as NFC, any type containing
        // "Call" as a call keypad, and everything else, including "" or "nfc", as a scanner.
        if (device.deviceType.equals("NFC")) {
            reportNfc(device);
        } else if (device.deviceType.contains("Call")) {
            reportCall2(device);
        } else {
            reportScan(device);
        }
    }

    private void reportNfc(InstallInputDevice device) {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][reportNFC()]");
        ExtendedDeviceInfo info = new ExtendedDeviceInfo("NFC",
                "uncertain",
                String.valueOf(device.vendorId),
                String.valueOf(device.productId),
                "NFC贴片触发",
                "示例公司",
                "1.0",
                DeviceType2.USB_HID_NFC);
        DeviceRegistry.getInstance().addDevice(info);
    }

    private void reportScan(InstallInputDevice device) {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][reportSCAN()]");
        ExtendedDeviceInfo info = new ExtendedDeviceInfo("扫码枪",
                device.deviceType,
                String.valueOf(device.vendorId),
                String.valueOf(device.productId),
                "扫码读取码值",
                "uncertain",
                "1.0",
                DeviceType2.USB_HID_SCAN);
        DeviceRegistry.getInstance().addDevice(info);
    }


    private void reportCall2(InstallInputDevice device) {
        HardwareLog.logInfo("Hardware", "[MyKeyEventService][reportCall()]");
        ExtendedDeviceInfo info = new ExtendedDeviceInfo("2.4G叫号键盘",
                "uncertain",
                String.valueOf(device.vendorId),
                String.valueOf(device.productId),
                "餐饮叫号",
                "示例公司",
                "1.0",
                DeviceType2.USB_HID_CALL);
        DeviceRegistry.getInstance().addDevice(info);
    }


    /**
     * With no config, keys are not disabled. A missing "hardware_keyevent" object, or a missing or
     * non-boolean "disable", also yields false.
     */
    private void loadDisableConfig() {
        ConfigInfo info = ScreenClient2.getInstance().getConfigInfo();
        if (info == null) {
            disabled = false;
            return;
        }
        JSONObject json = info.get("hardware_keyevent");
        disabled = json != null && json.optBoolean("disable", false);
        Log.e("Hardware", "disable key event: " + disabled);
    }

}
