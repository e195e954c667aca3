/*
 * Defines a binder contract for an Ethernet manager service, along with a client-side proxy that
 * turns each call into a binder transaction. asInterface returns the in-process object when the
 * binder already carries this interface; otherwise it wraps the binder in Proxy2. Each proxy
 * method obtains a data parcel and a reply parcel, writes the interface token and then its
 * arguments in a fixed order, and transacts with its own numeric code. It then rethrows any remote
 * exception through readException, reads the result, and recycles both parcels in finally. Configs
 * travel through ParcelUtils with a 0/1 presence flag, and listeners travel as strong binders so
 * the service can call back through IEthernetServiceListener.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import ethernet.EthernetConfig;

public interface IEthernetManagerModule extends IInterface {

    /**
     * Nullable Parcelable encoding used by the proxy. An int flag of 0 means null and nothing
     * follows it; a flag of 1 means the object's own writeToParcel data follows. The reader and
     * the writer must agree on this layout, so changing either side breaks both getConfig and
     * setConfig.
     */
    abstract class ParcelUtils {
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() == 0) {
                return null;
            }
            return creator.createFromParcel(parcel);
        }

        private static void writeParcelable(Parcel parcel, Parcelable parcelable, int i) {
            if (parcelable == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            // The flags argument is passed straight through; setConfig passes 0.
            parcelable.writeToParcel(parcel, i);
        }
    }

    abstract class Stub extends Binder implements IEthernetManagerModule {
        // As

        public static IEthernetManagerModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under this descriptor when the
            // binder lives in this process. The instanceof test rejects an object registered under
            // the same descriptor but of another type.
            IInterface local = obj.queryLocalInterface("ashy.earl.magicshell.module.IEthernetManagerModule");
            if (local == null || !(local instanceof IEthernetManagerModule)) {
                // A missing or foreign local object falls back to a proxy, so a null binder is the
                // only input that yields null.
                return new Proxy2(obj);
            }
            return (IEthernetManagerModule) local;
        }

        // Proxy

        private static class Proxy2 implements IEthernetManagerModule {
            /**
             * The binder that every transaction is sent through; asBinder also returns it.
             */
            private IBinder remote;

            // Construct

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            // Register listener

            @Override
            public void registerListener(IEthernetServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must come first in every call, because standard binder stubs check
                    // it with enforceInterface before reading any argument.
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    // writeStrongInterface sends the listener's binder, which lets the service
                    // later call the listener back across processes.
                    _data.writeStrongInterface(listener);
                    // Each method has its own fixed transaction code (4 here), which must match
                    // the service's numbering. Flags 0 make the call synchronous, so it waits for
                    // the reply.
                    remote.transact(4, _data, _reply, 0);
                    // readException rethrows an exception that the service reported. It must be
                    // read before any result value.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Get config

            @Override
            public EthernetConfig getConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                    // The reply carries a 0/1 presence flag before the config, so a null config on
                    // the service side comes back here as null.
                    return (EthernetConfig) ParcelUtils.readParcelable(reply, EthernetConfig.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Register listener for port

            @Override
            public void registerListenerForPort(IEthernetServiceListener listener, int port) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    _data.writeStrongInterface(listener);
                    // The port is written after the listener, and the service must read the two
                    // values in that same order.
                    _data.writeInt(port);
                    remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Unregister listener

            @Override
            public void unregisterListener(IEthernetServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    _data.writeStrongInterface(listener);
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Get port count

            @Override
            public int getPortCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    remote.transact(8, data, reply, 0);
                    reply.readException();
                    // After the exception header, the reply holds only the port count.
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // As binder

            @Override
            public IBinder asBinder() {
                return remote;
            }

            // Set enabled

            @Override
            public boolean setEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    // Booleans cross the binder as ints: 1 for true and 0 for false.
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(6, data, reply, 0);
                    reply.readException();
                    // Any nonzero reply reads as true, so both 1 and -1 give true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            // Set config

            @Override
            public void setConfig(EthernetConfig config) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    // A null config writes only the 0 flag. A non-null config writes the flag 1,
                    // followed by the config's own fields.
                    ParcelUtils.writeParcelable(_data, config, 0);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Is running

            @Override
            public boolean isRunning() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ashy.earl.magicshell.module.IEthernetManagerModule");
                    remote.transact(7, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    // Get config

    EthernetConfig getConfig() throws RemoteException;

    // Get port count

    int getPortCount() throws RemoteException;

    // Is running

    boolean isRunning() throws RemoteException;

    // Register listener

    void registerListener(IEthernetServiceListener listener) throws RemoteException;

    // Register listener for port

    void registerListenerForPort(IEthernetServiceListener listener, int port) throws RemoteException;

    // Set config

    void setConfig(EthernetConfig config) throws RemoteException;

    // Set enabled

    boolean setEnabled(boolean enabled) throws RemoteException;

    // Unregister listener

    void unregisterListener(IEthernetServiceListener listener) throws RemoteException;
}
