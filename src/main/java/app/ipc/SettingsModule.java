/*
 * Client side of a Binder interface for reading and writing named settings for a user and target.
 * Stub.asInterface returns the local implementation when the binder lives in the same process;
 * otherwise it wraps the binder in Proxy2, which packs each call into a Parcel and sends it with
 * transact. Transaction code 1 is putSetting and code 2 is getSetting. The argument order in each
 * Parcel must match the order the receiving side reads.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SettingsModule extends IInterface {
    boolean putSetting(int userId, int target, String name, String val) throws RemoteException;

    String getSetting(int userId, int target, String name) throws RemoteException;

    public static abstract class Stub extends Binder implements SettingsModule {
        public static SettingsModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // The local lookup finds an object only for a binder created in this process under
            // this descriptor; otherwise calls go through the proxy.
            IInterface iInterface = obj.queryLocalInterface("ashy.earl.magicshell.module.ISettingsModule");
            if (iInterface == null || !(iInterface instanceof SettingsModule)) {
                return new Proxy2(obj);
            }
            return  (SettingsModule) iInterface;
        }

        private static class Proxy2 implements SettingsModule {
            private IBinder remote;

            Proxy2(IBinder binder) {
                this.remote = binder;
            }

            public boolean putSetting(int userId, int target, String name, String val) throws RemoteException {
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The interface token lets the receiver check the descriptor before it reads
                    // userId, target, name and val in that order.
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.ISettingsModule");
                    _data.writeInt(userId);
                    _data.writeInt(target);
                    _data.writeString(name);
                    _data.writeString(val);
                    // Flags 0 make this a blocking call that waits for the reply.
                    this.remote.transact(1, _data, _reply, 0);
                    // Rethrows any exception written by the remote side before the result is read.
                    _reply.readException();
                    // The boolean comes back as an int, and any non-zero value means true.
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    // Parcels from obtain are returned to the pool in finally, including when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public String getSetting(int userId, int targert, String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.ISettingsModule");
                    _data.writeInt(userId);
                    _data.writeInt(targert);
                    _data.writeString(name);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    // A null string written by the remote side is returned as null.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
