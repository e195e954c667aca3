/*
 * Binder interface for registering shell callbacks and commands with a remote module and
 * publishing results to it. asInterface returns the in-process object when there is one. Otherwise
 * it returns a proxy that writes the interface token and arguments into a Parcel, sends them under
 * the matching TRANSACTION_ code, and rethrows any exception recorded in the reply. Each proxy
 * call recycles both Parcels in a finally block, even when transact throws.
 */
package com.dorsazo.module.shell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ShellModule extends IInterface {

    /**
     * static ShellModuleStub && static class ShellModuleProxy
     */
    abstract class ShellModuleStub extends Binder implements ShellModule {
        /**
         * A null binder gives null, and a local interface object that is not a ShellModule is
         * ignored and wrapped in a proxy instead.
         */
        public static ShellModule asInterface(IBinder baseProxy) {
            if (baseProxy == null) {
                return null;
            } else {
                IInterface proxy = baseProxy.queryLocalInterface("com.dorsazo.module.shell.IShellModule");
                return proxy != null && proxy instanceof ShellModule ? (ShellModule) proxy
                        : new ShellModuleStub.ShellModuleProxy(baseProxy);
            }
        }

        private static class ShellModuleProxy implements ShellModule {
            private IBinder remote;

            ShellModuleProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public void register(String tag, ShellCallback cb, int port) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.dorsazo.module.shell.IShellModule");
                        data.writeString(tag);
                        // Sends the callback as a binder, so the remote side can call execute on
                        // it later.
                        data.writeStrongInterface(cb);
                        data.writeInt(port);
                        remote.transact(TRANSACTION_register, data, reply, 0);
                        // readException throws here if the remote side reported an exception, so
                        // the call fails rather than returning silently.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    // Any failure, a checked RemoteException included, leaves unchanged through
                    // rethrow, although register declares no checked exceptions.
                    throw rethrow(throwable);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void registerCommand(String tag, CmdInfo info) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();

                    try {
                        data.writeInterfaceToken("com.dorsazo.module.shell.IShellModule");
                        data.writeString(tag);
                        ParcelableWriter.writeParcelable(data, info, 0);
                        remote.transact(TRANSACTION_registerCommand, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    throw rethrow(throwable);
                }
            }

            @Override
            public void publish(String tag, String cmd, boolean isErr, String back, ShellData d) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.dorsazo.module.shell.IShellModule");
                    data.writeString(tag);
                    data.writeString(cmd);
                    // The boolean travels as an int: 1 for true and 0 for false.
                    data.writeInt(isErr?1:0);
                    data.writeString(back);
                    ParcelableWriter.writeParcelable(data, d, 0);
                    remote.transact(TRANSACTION_publish, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    abstract class ParcelableWriter {
        /**
         * Writes a presence marker before the object: 1 followed by its fields, or just 0 for
         * null, so the reader checks the int before decoding. For example, a null ShellData in
         * publish adds only the int 0.
         */
        static <T extends Parcelable> void writeParcelable(Parcel parcel, T t, int parcelableFlags) {
            ParcelableWriter.writeNullableParcelable(parcel, t, parcelableFlags);
        }

        private static <T extends Parcelable> void writeNullableParcelable(Parcel parcel, T t, int parcelableFlags) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }


    void register(String name, ShellCallback cb, int permissions);

    void registerCommand(String name, CmdInfo info);

    void publish(String tag, String cmd, boolean isError, String back, ShellData data) throws RemoteException;

    /**
     * Codes follow FIRST_CALL_TRANSACTION in declaration order (register, registerCommand,
     * publish), and both ends must agree on them.
     */
    int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION;

    int TRANSACTION_registerCommand = IBinder.FIRST_CALL_TRANSACTION + 1;

    int TRANSACTION_publish = IBinder.FIRST_CALL_TRANSACTION + 2;
}
