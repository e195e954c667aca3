/*
 * Opens each given USB serial port, picking a baud rate and a device-type code from the device's
 * USB product name, then hands the open port to UsbManager2. run() installs a message listener on
 * SerialDeviceService, gets the system USB manager, calls connectPort for each port in list order,
 * and then refreshes DeviceRegistry. For some products a firmware entry is added to DeviceRegistry
 * before the port is opened. A port is skipped when it has no connection, has a null or unknown
 * product name, or fails to open, and open failures also record -1 and the message in AppState.
 */
package com.dorsazo.hardware.usb2Serial.task;

import hardware.HardwareLog;

import ashy.earl.common.app.App;
import app.device.FirmwareDeviceInfo;
import app.hardware2.UsbManager2;
import app.hardware2.ZigbeeManager;
import app.hardware.receiver.DisplayScaleConfig;
import app.hardware.DeviceRegistry;
import app.device2.SerialDeviceInfo;
import state.AppState;
import app.rfid.PreferenceStore;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dorsazo.hardware.arduino.driver.UsbSerialPort;
import com.dorsazo.hardware.arduino.driver2.UsbSerialProber;

import java.io.IOException;
import java.util.List;

public class UsbSerialConnectTask implements Runnable {
    /**
     * Both "init" and "start" messages make UsbManager2 report its serial state; a message
     * containing both words takes only the first branch, with the same effect.
     */
    SerialDeviceService.MessageListener serialListener = new SerialDeviceService.MessageListener() {

        @Override
        public void onMessage(String message) {
            if (message.contains("init")) {
                UsbManager2.getInstance().getSerialState();
            } else if (message.contains("start")) {
                UsbManager2.getInstance().getSerialState();
            }
        }
    };

    private List ports;
    private UsbManager usbManager;

    public UsbSerialConnectTask(List ports) {
        this.ports = ports;
    }

    @Override
    public void run() {
        HardwareLog.logInfo("[" + "BuildConnectUsb2SerialDeviceTask" + "]", "[" + "BuildConnectionUsb2SerialDeviceTask" + "][run()]");

        // Installed before any port is connected, so service messages sent during connection
        // already reach this task; it replaces any earlier listener.
        SerialDeviceService.setListener(serialListener);

        initUsbManager();

        if (usbManager == null) {
            HardwareLog.logError("Hardware", "[" + "BuildConnectUsb2SerialDeviceTask" + "]" + "[doWork()][UsbManager Is Null]");
            return;
        }

        // With no ports the Zigbee MAC list is cleared and the loop does nothing, but the registry
        // refresh below still runs.
        if (ports.size() == 0) {
            ZigbeeManager.getInstance().clearMacs();
        }

        // The list must hold driver.UsbSerialPort objects, because the cast is unchecked.
        for (UsbSerialPort port : (List<UsbSerialPort>) ports) {
            connectPort(port);
        }
        // Runs once after all ports, whether each one connected or was skipped.
        DeviceRegistry.getInstance().refresh();
    }

    private void connectPort(com.dorsazo.hardware.arduino.driver.UsbSerialPort port) {
        HardwareLog.logInfo("Hardware", "[" + "BuildConnectUsb2SerialDeviceTask" + "]" + "[" + "BuildConnectUsb2SerialDeviceTask" + "]" + "[buildUsbDeviceConnect()]");
        UsbDevice device = port.getDriver().getDevice();

        // Permission is only logged here; the openDevice call below decides whether this port goes
        // on.
        HardwareLog.logInfo("Hardware", "[" + "BuildConnectUsb2SerialDeviceTask" + "]" + "[" + "BuildConnectUsb2SerialDeviceTask" + "][Device Permission]" + usbManager.hasPermission(device));

        UsbDeviceConnection usbDeviceConnect = usbManager.openDevice(device);
        if (usbDeviceConnect == null) {
            HardwareLog.logError("Hardware", "[" + "BuildConnectUsb2SerialDeviceTask" + "]" + "[" + "BuildConnectUsb2SerialDeviceTask" + "]" + "[buildUsbDeviceConnect()]" + "[UsbDeviceConnect Is Null]");
            return;
        }

        String productName = device.getProductName();
        String serialName = device.getSerialNumber();
        if (productName == null) {
            HardwareLog.logInfo("Hardware", "[buildUsbDeviceConnect()][ProductName Is Error]");
            return;
        } else {
            HardwareLog.logInfo("Hardware", "[buildUsbDeviceConnect()][Device ProductName]" + productName + ", [Device SerialName]" + serialName);

        }
        // tmp_baudRate stays -1 only when no case below matches, and that is what marks a product
        // as unsupported. baudRate's 9600 is the rate for products that take it unchanged.
        int deviceType = -1;
        int baudRate = 9600;
        int tmp_baudRate = -1;
        // Matching is exact on the string, so the trailing-space "USB-Serial Controller " is a
        // separate case from "USB-Serial Controller".
        switch (productName) {
            case "HIDKeyBoard":
            case "NLS-FR20-BP-LU USB HID Keyboard":
            case "WCM COM":
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("WCM COM", "QR", String.valueOf(device.getVendorId()),String.valueOf(device.getProductId()), "WCM COM", "扫码机", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB, "wcm com", "1.0"));
                deviceType = 9;
                tmp_baudRate = baudRate;
                break;
            case "USB Serial":
                deviceType = 8;
                tmp_baudRate = 115200;
                sendDeviceAttachedBroadcast();
                break;
            case "CP2102 USB to UART Bridge Controller":
                // The stored rate also picks the device. For example, an unset value reads as 0,
                // which becomes 115200 and gives type 1 plus the BLE dongle entry. A stored 128000
                // gives type 6 plus the radar entry. Any other stored rate such as 57600 keeps
                // type -1 and adds no entry. missCount gets the raw stored value, 0 when unset.
                baudRate = (int) PreferenceStore.getPreference("cp2102_baud_rate", 0);
                DisplayScaleConfig.missCount = baudRate;
                if (baudRate == 0) {
                    baudRate = 115200;
                }
                // any other stored rate is still used, with an unknown device type
                tmp_baudRate = baudRate;
                if (baudRate == 115200) {
                    deviceType = 1;
                    //蓝牙dongle加固件配置项
                    DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("BleDongle", "BLE USB Dongle", "4292", "60000", "摇一摇感应触发", "杭州美斯特", "uncertain", DeviceRegistry.DeviceType2.SERIAL2USB, "BLE_DONGLE", "1.0.1"));
                } else if (baudRate == 128000) {
                    deviceType = 6;
                    //雷达加固件配置项
                    DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("RADAR", "X4", String.valueOf(device.getVendorId()), String.valueOf(device.getProductId()), "2维雷达", "eaibot", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB, "radar", "1.0"));
                }
                break;
            case "USB-Serial Controller":
                tmp_baudRate = 115200;
                deviceType = 8;
                break;
            // Both product names register the call device and open at the default 9600.
            case "USB-Serial Controller D":
            case "USB-Serial Controller ":
                HardwareLog.logInfo("Hardware", "buildUsbDeviceConnect: KEYCALL");
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("KEYCALL", "PD-26-D", String.valueOf(device.getVendorId()), String.valueOf(device.getProductId()), "多功能叫号器", "深圳市永泰新欣欣科技有限公司", "1.0", DeviceRegistry.DeviceType2.SERIAL2USB, "wirless_KeyCall", "1.0"));
                deviceType = 5;
                tmp_baudRate = baudRate;
                break;
            case "USB2.0-Serial":
                sendDeviceAttachedBroadcast();
                // Works like the CP2102 case: hitCount gets the raw stored value, and 0 (unset)
                // falls back to 9600.
                baudRate = (int) PreferenceStore.getPreference("ch340_baud_rate", 0);
                DisplayScaleConfig.hitCount = baudRate;
                if (baudRate == 0) {
                    baudRate = 9600;
                }
                deviceType = 0;
                tmp_baudRate = baudRate;
                break;
            case "FT232R USB UART":
                ZigbeeManager.getInstance().clearMacs();
                deviceType = 8;
                tmp_baudRate = 115200;
                break;
            case "USB2.0-Ser!":
                deviceType = 3;
                tmp_baudRate = 115200;
                //RFID加固件配置项
                DeviceRegistry.getInstance().addDevice(new FirmwareDeviceInfo("RFID", "RFID_JT_6210", "0000", "0000", "RFID标签触发", "深圳市捷通科技有限公司", "568", DeviceRegistry.DeviceType2.SERIAL2USB, "RFID", "1.0.1"));
                break;
        }
        // Reached only for product names that no case matched; no connection is made for them.
        if (tmp_baudRate == -1) {
            HardwareLog.logInfo("Hardware", "[doWork()][" + "buildUsbDeviceConnect()][BaudRate == -1 && DeviceType ==-1]");
            return;
        }

        // these two controllers are opened through the second driver package
        if ("FT232R USB UART".equals(productName) || "USB-Serial Controller".equals(productName)) {
            try {
                // These ports are probed again with the driver2 prober and only the first port is
                // used. On success the port goes to onPortAttached, deviceType is not used, and
                // connectionState is left as it was.
                com.dorsazo.hardware.arduino.driver2.UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(port.getDriver().getDevice());
                com.dorsazo.hardware.arduino.driver2.UsbSerialPort usbSerialPort = driver.getPorts().get(0); // Most devices have just one port
                usbSerialPort.open(usbDeviceConnect);
                // The data settings 8, 1, 0 are the same on both paths; only the baud rate depends
                // on the product.
                usbSerialPort.setParameters(tmp_baudRate, 8, 1, 0);

                HardwareLog.logInfo("Hardware", "[doWork()][" + "buildUsbDeviceConnect][tmp_baudRate]" + tmp_baudRate);
                UsbManager2.getInstance().onPortAttached(usbSerialPort);
            } catch (IOException e) {
                e.printStackTrace();
                AppState.connectionState = -1;
                AppState.errorMessage = e.getMessage();
                HardwareLog.logError("Hardware", e.getLocalizedMessage());
            }
        } else {
            try {
                port.open(usbDeviceConnect);
                port.setParameters(tmp_baudRate, 8, 1, 0);
                HardwareLog.logInfo("Hardware", "[doWork()][" + "buildUsbDeviceConnect][tmp_baudRate]" + tmp_baudRate);
            } catch (IOException e) {
                e.printStackTrace();
                AppState.connectionState = -1;
                AppState.errorMessage = e.getMessage();
                HardwareLog.logError("Hardware", e.getLocalizedMessage());
                // Returning here keeps a port that failed to open out of UsbManager2.
                return;
            }
            AppState.connectionState = 1;
            // deviceType can still be -1 here, for a CP2102 with an unrecognised stored rate.
            SerialDeviceInfo serialDeviceInfo = new SerialDeviceInfo(port, deviceType);

            UsbManager2.getInstance().connectDevice(serialDeviceInfo);
        }
    }

    private void initUsbManager() {
        // "usb" is the system service name for UsbManager; a null result stops run() before any
        // port is touched.
        usbManager = (UsbManager) App.getAppContext().getSystemService("usb");
    }

    /**
     * Sent for "USB Serial" and "USB2.0-Serial" products before their port is opened.
     */
    private void sendDeviceAttachedBroadcast() {
        Intent intent2 = new Intent();
        intent2.setAction("android.intent.action.ARDUINODEVICEATTACHED");
        App.getAppContext().sendBroadcast(intent2);
    }
}
