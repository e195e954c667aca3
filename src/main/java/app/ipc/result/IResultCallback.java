/*
 * Binder contract for delivering a result code and an optional Bundle, used in both directions.
 * Stub receives transaction 1 and calls send, while Proxy2 sends that same transaction one-way
 * from another process. asInterface prefers the local Stub attached under DESCRIPTOR and otherwise
 * wraps the binder. ResultReceiver builds on this: its ResultBinder extends Stub, and a receiver
 * read from a parcel talks to the sender through this proxy.
 */
package app.ipc.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IResultCallback extends IInterface {

    /**
     * Shared nullable encoding: flag 0 for null, or flag 1 followed by the object. onTransact uses
     * it to read the Bundle and Proxy2.send uses it to write it.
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
            parcelable.writeToParcel(parcel, i);
        }
    }

    /**
     * Built by replacing each '$' with '.'. The same value is used for attachInterface,
     * queryLocalInterface, the written token and enforceInterface, so all four agree.
     */
    String DESCRIPTOR = "android$support$v4$os$IResultReceiver".replace('$', '.');

    abstract class Stub extends Binder implements IResultCallback {
        // Construct

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // As

        public static IResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local == null || !(local instanceof IResultCallback)) {
                return new Proxy2(obj);
            }
            return (IResultCallback) local;
        }

        // As binder

        @Override
        public IBinder asBinder() {
            return this;
        }

        // On transact

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only ordinary call codes carry a token to check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // Interface transaction: reply with the descriptor
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads the code and then the nullable Bundle, which is the same order Proxy2.send
            // writes them in.
            send(data.readInt(), (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR));
            return true;
        }

        // Proxy

        private static class Proxy2 implements IResultCallback {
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

            // Send

            @Override
            public void send(int resultCode, Bundle resultData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(resultCode);
                    ParcelUtils.writeParcelable(_data, resultData, 0);
                    // FLAG_ONEWAY returns without waiting for the other side. No reply parcel is
                    // needed and no remote exception is read, so only the data parcel is recycled.
                    remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }

    // Send

    void send(int code, Bundle bundle) throws RemoteException;
}
