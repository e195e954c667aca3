/*
 * Declares a Binder interface whose remote side reports a version number and returns an IBinder
 * for a named module. asInterface turns a raw IBinder into this interface. It returns the
 * in-process object when the binder is local and otherwise wraps the binder in a proxy that turns
 * each call into a Parcel transaction. Both proxy calls write the interface token first and use
 * transaction code 1 for getVersion and 2 for getService. When transact returns false and a
 * default implementation is set, the call goes to that implementation instead.
 */
package ashy.earl.magicshell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMagicShellService extends IInterface {
    int getVersion();

    IBinder getService(String module) throws RemoteException;

    public abstract class MagicShellServiceStub extends Binder implements IMagicShellService {
        public static IMagicShellService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface gives a non-null result only for a binder in this process
            // registered under this descriptor, so same-process callers skip marshalling.
            IInterface localInterface = binder.queryLocalInterface("ashy.earl.magicshell.IMagicShellService");
            if (localInterface != null && localInterface instanceof IMagicShellService) {
                return (IMagicShellService) localInterface;
            }
            return new MagicShellServiceProxy(binder);
        }

        public static IMagicShellService getDefaultImpl() {
            return MagicShellServiceProxy.defaultImpl;
        }

        private static class MagicShellServiceProxy implements IMagicShellService {
            /**
             * Static fallback consulted by every proxy when a transaction is not handled; while it
             * is null the reply is read as usual.
             */
            public static IMagicShellService defaultImpl;
            private IBinder remote;

            MagicShellServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int getVersion() {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken("ashy.earl.magicshell.IMagicShellService");
                        if (!this.remote.transact(1, obtain, obtain2, 0) && MagicShellServiceStub.getDefaultImpl() != null) {
                            return MagicShellServiceStub.getDefaultImpl().getVersion();
                        }
                        // readException rethrows any exception the remote side wrote into the
                        // reply, before the int result is read.
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable t) {
                    // getVersion declares no RemoteException, so sneakyThrow rethrows checked
                    // exceptions from the transaction unchanged instead of wrapping them.
                    throw sneakyThrow(t);
                }
            }

            @Override
            public IBinder getService(String request) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("ashy.earl.magicshell.IMagicShellService");
                    // The module name is the only argument; it follows the token, in the order the
                    // remote side must read them.
                    obtain.writeString(request);
                    if (!this.remote.transact(2, obtain, obtain2, 0) && MagicShellServiceStub.getDefaultImpl() != null) {
                        return MagicShellServiceStub.getDefaultImpl().getService(request);
                    }
                    obtain2.readException();
                    return obtain2.readStrongBinder();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            // rethrows any throwable, checked ones included, without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
