/*
 * Defines the callback interface a server uses to push six kinds of notification to a client, plus
 * the client-side proxy that marshals them. Each Proxy2 method writes the interface token, then
 * its arguments, and sends a one-way transaction with no reply parcel. The call therefore returns
 * without waiting for the remote side, and exceptions thrown there are not reported back. Nullable
 * parcelable arguments go through ParcelHelper, which puts a presence flag before the object.
 * asInterface picks between a local object and a new Proxy2 wrapper.
 */
package com.dorsazo.callnumserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.data.Caller;
import com.dorsazo.data.ParcelableText;
import com.dorsazo.data.PosId;
import com.dorsazo.data.Status;

public interface CallNumListener extends IInterface {
    void onSyncJson(Caller caller, String json) throws RemoteException;
    void onCallData(Caller caller, ParcelableText data) throws RemoteException;
    void onCallNum(PosId pos, String num, int version) throws RemoteException;
    void onCompressed(Caller caller, byte[] data) throws RemoteException;
    void onStatus(Caller caller, Status status) throws RemoteException;
    void onPosStatus(PosId pos, Status status) throws RemoteException;

    abstract static class ParcelHelper {
        static void writeParcelable(Parcel out, Parcelable value, int parcelableFlags) {
            writeNullableParcelable(out, value, parcelableFlags);
        }

        /**
         * A 1 flag is followed by the object's fields, while a null value becomes a lone 0 with
         * nothing after it. A null caller therefore writes just one int, and the reader must check
         * the flag before reading the object.
         */
        private static void writeNullableParcelable(Parcel out, Parcelable value, int parcelableFlags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, parcelableFlags);
            } else {
                out.writeInt(0);
            }
        }
    }

    public abstract static class Stub extends Binder implements CallNumListener {
        private static final String DESCRIPTOR = "com.dorsazo.callnumserver.ICallNumListener";
        /**
         * These numbers do not follow the declaration order; onCallData is 5 although it is
         * declared second. Both sides must use the same numbers for each method.
         */
        static final int TRANSACTION_onSyncJson = 1;
        static final int TRANSACTION_onCallNum = 2;
        static final int TRANSACTION_onStatus = 3;
        static final int TRANSACTION_onPosStatus = 4;
        static final int TRANSACTION_onCallData = 5;
        static final int TRANSACTION_onCompressed = 6;
        private static class Proxy2 implements CallNumListener {
            private IBinder remote;
            /**
             * The binder belongs to the listening process, and every call is sent through it.
             */
            Proxy2(IBinder remote) {
                this.remote = remote;
            }
            @Override
            public void onSyncJson(Caller caller, String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token goes first so that the receiving side's interface check can match
                    // DESCRIPTOR.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, caller, 0);
                    _data.writeString(json);
                    // FLAG_ONEWAY with a null reply queues the call and returns at once. A
                    // RemoteException can still arise here if the remote binder has died.
                    remote.transact(TRANSACTION_onSyncJson, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onCallData(Caller caller, ParcelableText data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, caller, 0);
                    ParcelHelper.writeParcelable(_data, data, 0);
                    remote.transact(TRANSACTION_onCallData, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCallNum(PosId pos, String num, int seq) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, pos, 0);
                    _data.writeString(num);
                    _data.writeInt(seq);
                    remote.transact(TRANSACTION_onCallNum, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onCompressed(Caller caller, byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, caller, 0);
                    // The array is written as its length followed by its bytes, and a null array
                    // is written as length -1.
                    _data.writeByteArray(data);
                    remote.transact(TRANSACTION_onCompressed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onStatus(Caller caller, Status status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, caller, 0);
                    ParcelHelper.writeParcelable(_data, status, 0);
                    remote.transact(TRANSACTION_onStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onPosStatus(PosId pos, Status status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, pos, 0);
                    ParcelHelper.writeParcelable(_data, status, 0);
                    remote.transact(TRANSACTION_onPosStatus, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this proxy, so callers comparing binders
                // see the same identity as the receiving side.
                return remote;
            }
        }

        public static CallNumListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A non-null result means the binder was created in this process under the same
            // descriptor.
            IInterface iin = iBinder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof CallNumListener) {
                return (CallNumListener)iin;
            }
            // Every call for a remote binder creates a new wrapper, so proxies for one listener
            // are not the same object.
            return new Proxy2(iBinder);
        }
    }
}
