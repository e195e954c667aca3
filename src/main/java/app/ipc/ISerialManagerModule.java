/*
 * Client proxy for a serial manager module. openSerialPort sends a device path and a baud rate as
 * transaction 3. The reply carries a binder, which is wrapped as an ISerialPort, so reads on the
 * port become further binder calls through that object.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Serial manager module

public interface ISerialManagerModule extends IInterface {

    abstract class Stub extends Binder implements ISerialManagerModule {
        public static ISerialManagerModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface("ashy.earl.magicshell.module.ISerialManagerModule");
            // Falls back to a proxy when no matching local object is attached.
            if (local == null || !(local instanceof ISerialManagerModule)) {
                return new Proxy2(obj);
            }
            return (ISerialManagerModule) local;
        }

        private static class Proxy2 implements ISerialManagerModule {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ISerialPort openSerialPort(String path, int baudRate) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.ISerialManagerModule");
                    _data.writeString(path);
                    // The path comes before the baud rate, which is the order the service must
                    // read them in.
                    _data.writeInt(baudRate);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // readStrongBinder may return null, and asInterface passes that through as a
                    // null port. Otherwise the binder becomes either the local object or a proxy.
                    return ISerialPort.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    ISerialPort openSerialPort(String path, int baudRate) throws RemoteException;
}
