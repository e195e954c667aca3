/*
 * Client side of a package manager module. asInterface returns the local object when one exists;
 * otherwise it returns Proxy2, which marshals checkPermission as transaction 1 and addCallback as
 * transaction 18. Each call writes the interface token and then its arguments, transacts
 * synchronously, and rethrows any remote exception. It then reads an int result, where nonzero
 * means true, and both parcels are recycled in finally.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPackageManagerModule extends IInterface {

    boolean addCallback(IPackageCallback callback) throws RemoteException;

    boolean checkPermission(String permission, String packageName, int targetUid) throws RemoteException;

    abstract class Stub extends Binder implements IPackageManagerModule {
        // As

        public static IPackageManagerModule asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface("ashy.earl.magicshell.module.IPackageManagerModule");
            // Falls back to a proxy when there is no local object or the local object has another
            // type.
            if (local == null || !(local instanceof IPackageManagerModule)) {
                return new Proxy2(obj);
            }
            return (IPackageManagerModule) local;
        }

        // Proxy

        private static class Proxy2 implements IPackageManagerModule {
            private IBinder remote;

            // Construct

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            // Check permission

            @Override
            public boolean checkPermission(String permission, String app, int targetUid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IPackageManagerModule");
                    // Permission, package name and uid are written in this order, and the service
                    // must read them in the same order.
                    _data.writeString(permission);
                    _data.writeString(app);
                    _data.writeInt(targetUid);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // A reply of 1 yields true and a reply of 0 yields false.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // Add callback

            @Override
            public boolean addCallback(IPackageCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("ashy.earl.magicshell.module.IPackageManagerModule");
                    // The callback travels as a binder reference, which lets the service call back
                    // into this process.
                    _data.writeStrongInterface(callback);
                    // Code 18 is this method's fixed transaction number and must match the service
                    // side.
                    remote.transact(18, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            // As binder

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
