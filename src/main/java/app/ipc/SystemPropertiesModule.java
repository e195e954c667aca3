/*
 * Client side of a Binder interface with one call that sets a named property to a string value.
 * Stub.asInterface hands back the local object for an in-process binder. Otherwise it returns a
 * Proxy2 that sends the name and value under transaction code 1 and reads back a boolean result.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SystemPropertiesModule extends IInterface {
    boolean setProperty(String name, String val) throws RemoteException;

    public static abstract class Stub extends Binder implements SystemPropertiesModule {
        public static SystemPropertiesModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface("ashy.earl.magicshell.module.ISystemPropertiesModule");
            if (iInterface == null || !(iInterface instanceof SystemPropertiesModule)) {
                return new Proxy2(obj);
            }
            return (SystemPropertiesModule) iInterface;
        }

        private static class Proxy2 implements SystemPropertiesModule {
            private IBinder remote;

            Proxy2(IBinder binder) {
                this.remote = binder;
            }

            public boolean setProperty(String name, String value) throws RemoteException {
                // result starts false, so a zero int in the reply yields false.
                boolean result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.ISystemPropertiesModule");
                    _data.writeString(name);
                    _data.writeString(value);
                    // This is a blocking transact. The reply holds an exception marker first, then
                    // the int result.
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        result = true;
                    }
                    return result;
                } finally {
                    // Both parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.remote;
            }
        }
    }
}
