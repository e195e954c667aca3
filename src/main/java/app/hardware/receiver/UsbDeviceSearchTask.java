/*
 * Asks every default driver for the attached adapters it recognizes, flattens their ports into one
 * list (one adapter may give several) and logs the count. It then passes the list to
 * UsbManager2.startConnectTask.
 */
package app.hardware.receiver;

import android.hardware.usb.UsbManager;

import app.hardware2.UsbManager2;

import ashy.earl.common.app.App;

import com.dorsazo.hardware.arduino.driver.UsbSerialDriver;
import com.dorsazo.hardware.arduino.driver.UsbSerialPort;
import com.dorsazo.hardware.arduino.driver.UsbSerialProber;

import hardware.HardwareLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the ports of every attached USB-serial adapter and hands them to UsbManager2's connect
 * task (which also runs for none, to clear what was known).
 */
public class UsbDeviceSearchTask implements Runnable {
    @Override
    public void run() {
        // "usb" is the name of the USB system service, the value of Context.USB_SERVICE.
        UsbManager usbManager = (UsbManager) App.getAppContext().getSystemService("usb");
        List<UsbSerialPort> ports = new ArrayList<>();
        if (usbManager != null) {
            for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(usbManager)) {
                ports.addAll(driver.getPorts());
            }
        }
        HardwareLog.logInfo("Hardware", "[UsbDeviceSearchTask][Port Size]" + ports.size());
        // Reached even when the manager is null, so the connect task then gets an empty list.
        UsbManager2.getInstance().startConnectTask(ports);
    }
}
