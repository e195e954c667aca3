/*
 * Client proxy for a runtime module that starts processes and sets a priority. startProcess sends
 * a callback binder, two string arrays, a working directory and a boolean flag as transaction 1.
 * It decodes the returned ProcessInfo through ParcelUtils. setPriority sends a single int as
 * transaction 2. The callback passed in is an IProcessCallback, whose Stub later receives the exit
 * code, and as in the other proxies the parcels are obtained per call and recycled in finally.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRuntimeModule extends IInterface {

    abstract class ParcelUtils {
        /**
         * Reads the nullable layout: an int of 0 means null; otherwise the creator rebuilds the
         * object from the bytes that follow.
         */
        private static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() == 0) {
                return null;
            }
            return creator.createFromParcel(parcel);
        }
    }

    abstract class Stub extends Binder implements IRuntimeModule {
        // As

        public static IRuntimeModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface("ashy.earl.magicshell.module.IRuntimeModule");
            if (local == null || !(local instanceof IRuntimeModule)) {
                return new Proxy2(obj);
            }
            return (IRuntimeModule) local;
        }

        // Proxy

        private static class Proxy2 implements IRuntimeModule {
            private IBinder remote;

            // Construct

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            // As binder

            @Override
            public IBinder asBinder() {
                return remote;
            }

            // Set priority

            @Override
            public void setPriority(int priority) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IRuntimeModule");
                    _data.writeInt(priority);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Start process

            @Override
            public ProcessInfo startProcess(IProcessCallback callback, String[] binary, String[] args, String cwd, boolean pty) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IRuntimeModule");
                    // The callback goes first, as a binder, so the service can later report the
                    // exit through IProcessCallback.
                    _data.writeStrongInterface(callback);
                    // writeStringArray encodes a null array differently from an empty one, so the
                    // two stay distinguishable on the other side.
                    _data.writeStringArray(binary);
                    _data.writeStringArray(args);
                    _data.writeString(cwd);
                    // The boolean is sent as 1 or 0.
                    _data.writeInt(pty ? 1 : 0);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // A 0 flag in the reply gives null instead of a ProcessInfo, so callers must
                    // handle a null result.
                    return (ProcessInfo) ParcelUtils.readParcelable(_reply, ProcessInfo.CREATOR);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    // Set priority

    void setPriority(int priority) throws RemoteException;

    // Start process

    ProcessInfo startProcess(IProcessCallback callback, String[] binaryArgs, String[] env, String cwd, boolean gui) throws RemoteException;
}
