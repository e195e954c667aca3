// Root binder of the server app com.dorsazo.server: its version and one IBinder per named module.
// Hand-written AIDL in the style of screen/ipc/ScreenModule.java.
package app.dorsazo.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each call a client makes becomes one synchronous binder transaction. The server subclasses Stub
 * and implements both methods. Clients get a Proxy from Stub.asInterface.
 */
public interface ServerApi extends IInterface {
    int getVersion() throws RemoteException;

    /** Returns the binder of the module named name, or null when the server has none. */
    IBinder getService(String name) throws RemoteException;

    /**
     * The server side. Transaction codes 1 and 2 map to the methods in declaration order.
     */
    public static abstract class Stub extends Binder implements ServerApi {
        /**
         * Proxy writes this interface token at the head of every request and onTransact checks it,
         * so both sides must carry the same string.
         */
        private static final String DESCRIPTOR = "app.dorsazo.api.ServerApi";

        public Stub() {
            // Registering the token makes queryLocalInterface on this binder return the stub
            // itself. asInterface in the same process then calls it directly, without parcels.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object for a binder of this process, and a
         * proxy otherwise.
         */
        public static ServerApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test sends a local object that is registered under this token but has
            // another type to a Proxy, instead of failing a cast.
            if ((iin != null) && ((iin instanceof ServerApi))) {
                return (ServerApi) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // enforceInterface throws a SecurityException, before any method runs, when the
                // token at the head of the request differs.
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: {
                    int result = getVersion();
                    // The no-exception header goes first because Proxy calls readException before
                    // it reads the result.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 2: {
                    // The name may arrive as null and is passed on as is. A null result travels
                    // back as a null binder.
                    IBinder result = getService(data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                default:
                    // Codes other than 1 and 2 go to Binder's own handling, which returns false
                    // for codes it doesn't know.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ServerApi {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: transact blocks until the server has
                    // written the reply.
                    remote.transact(1, _data, _reply, 0);
                    // readException rethrows an exception the server wrote into the reply, before
                    // the result is read.
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    // Both parcels go back to the pool in finally, so they are returned even when
                    // transact or a read throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IBinder getService(String name) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(name);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
