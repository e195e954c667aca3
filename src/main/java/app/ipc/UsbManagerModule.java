/*
 * Client side of a Binder interface that asks whether a USB device is allowed, given an extra int
 * argument. asInterface returns the in-process object, or else a Proxy2. The proxy writes the
 * device behind a null marker, then the int, and sends transaction code 1. The reply carries an
 * exception marker followed by an int that is read as a boolean.
 */
package app.ipc;

import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface UsbManagerModule extends IInterface {
    boolean isDeviceAllowed(UsbDevice usbDevice, int i) throws RemoteException;

    public static abstract class Stub extends Binder implements UsbManagerModule {
        public static UsbManagerModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("ashy.earl.magicshell.module.IUsbManagerModule");
            if (iInterface == null || !(iInterface instanceof UsbManagerModule)) {
                return new Proxy2(obj);
            }
            return (UsbManagerModule) iInterface;
        }

        private static class Proxy2 implements UsbManagerModule {
            private IBinder remote;

            Proxy2(IBinder binder) {
                this.remote = binder;
            }

            public boolean isDeviceAllowed(UsbDevice device, int status) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IUsbManagerModule");
                    // A null device is sent as a single 0 int; otherwise a 1 comes before the
                    // device's own parcel data, so the receiver must read the marker first.
                    ParcelUtil.writeParcelable(_data, device, 0);
                    _data.writeInt(status);
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero reply int means the device is allowed.
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }
    }

    abstract class ParcelUtil {

        /**
         * Writes 1 followed by the object's writeToParcel output, or only 0 when the object is
         * null; flags are passed through unchanged.
         */
        private static void writeParcelable(Parcel dest, Parcelable val, int flags) {
            if (val != null) {
                dest.writeInt(1);
                val.writeToParcel(dest, flags);
                return;
            }
            dest.writeInt(0);
        }

    }

}
