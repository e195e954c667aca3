// Client of the shell service's "usb" module: grants this app the default permission for a USB device.
package shell.client;

import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import app.ipc.UsbManagerModule;

/**
 * Single per-process client for the "usb" module.
 */
public class UsbModule extends ServiceClient {
    private static UsbModule instance;

    private UsbModule() {
        super("usb");
    }

    /**
     * An unlocked fast path, then a class-locked second check, so only one client is built.
     */
    public static UsbModule getInstance() {
        if (UsbModule.instance != null) {
            return UsbModule.instance;
        }
        synchronized (UsbModule.class) {
            if (UsbModule.instance == null) {
                UsbModule.instance = new UsbModule();
            }
        }
        return UsbModule.instance;
    }

    /**
     * Asks the module to allow device for this app's uid; false when the service is missing.
     */
    public boolean grantDefaultPermission(UsbDevice device) {
        // A null remoteService means no service: the method logs and returns false without a
        // remote call.
        UsbManagerModule s = (UsbManagerModule) this.remoteService;
        if (s == null) {
            logError("grantDefaultPermission", "service not available!", null);
            return false;
        }
        try {
            // The result is the module's isDeviceAllowed answer for this device and this process's
            // own uid.
            return s.isDeviceAllowed(device, Process.myUid());
        } catch (RemoteException ex) {
            // String.valueOf keeps the log line valid when device is null.
            logError("grantDefaultPermission", String.valueOf(device), ex);
            return false;
        }
    }

    /**
     * Turns the service binder into the usb module's IPC proxy.
     */
    @Override
    protected UsbManagerModule toInterface(IBinder binder) {
        return UsbManagerModule.Stub.asInterface(binder);
    }
}
