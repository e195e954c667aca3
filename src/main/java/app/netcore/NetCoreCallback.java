/*
 * Defines the callback a remote side uses to push a status int or a FatalError, plus a Binder stub
 * that receives those calls. CallbackStub.onTransact checks the interface token, unpacks the
 * arguments and passes them to the abstract onStatusChanged or onInfoReceived of a subclass.
 */
package app.netcore;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.data.FatalError;

public interface NetCoreCallback extends IInterface {
    abstract class CallbackParcels {
        private static Object readNullableParcelable(Parcel from, Parcelable.Creator creator) {
            // A nonzero presence marker means a parcelable follows and is built by the creator. A
            // 0 marker yields null and reads nothing further.
            int flag = from.readInt();
            if (flag != 0) {
                return creator.createFromParcel(from);
            } else {
                return null;
            }

        }

        static Object readNullable(Parcel from, Parcelable.Creator creator) {
            return readNullableParcelable(from, creator);
        }

    }

    void onStatusChanged(int status);

    void onInfoReceived(FatalError info);

    abstract class CallbackStub extends Binder implements NetCoreCallback {
        private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreCallback";

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int i) throws RemoteException {
            // Only codes in the user call range 1 through 0xFFFFFF must carry the descriptor
            // token. INTERFACE_TRANSACTION lies outside that range and is answered without the
            // check.
            if (code >= 1 && code <= 0xFFFFFF) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    int status = data.readInt();
                    onStatusChanged(status);
                    return true;
                }
                case 2: {
                    FatalError info = (FatalError) CallbackParcels.readNullable(data, FatalError.CREATOR);
                    onInfoReceived(info);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, i);
                }
            }
        }

        /**
         * Registering the descriptor lets queryLocalInterface return this object directly to
         * in-process callers.
         */
        public CallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }
    }
}
