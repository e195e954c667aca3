/*
 * Client proxy for a serial port object obtained from ISerialManagerModule. read sends transaction
 * 1 with the buffer size, offset and length. It then takes the count from the reply and copies the
 * returned bytes into the caller's buffer.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Serial port

public interface ISerialPort extends IInterface {

    abstract class Stub extends Binder implements ISerialPort {
        public static ISerialPort asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface("ashy.earl.magicshell.module.ISerialPort");
            // Falls back to a proxy when no matching local object is attached.
            if (local == null || !(local instanceof ISerialPort)) {
                return new Proxy2(obj);
            }
            return (ISerialPort) local;
        }

        private static class Proxy2 implements ISerialPort {
            private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.ISerialPort");
                    // Only the buffer size is sent; the reply fills the buffer
                    _data.writeInt(buffer.length);
                    _data.writeInt(offset);
                    _data.writeInt(length);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // The count is read first and returned only after the bytes are copied, so the
                    // reply must hold the int before the array.
                    int readInt = _reply.readInt();
                    // readByteArray fills the given array in place and throws if the array in the
                    // reply has a different length. The reply array therefore has to match
                    // buffer.length.
                    _reply.readByteArray(buffer);
                    return readInt;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    int read(byte[] buffer, int offset, int length) throws RemoteException;
}
