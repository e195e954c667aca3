/*
 * Defines a binder interface with three calls (register a listener with a version number,
 * unregister it, and query by a position string) and the server-side Stub that turns incoming
 * transactions into those calls. onTransact checks the interface token on call codes, reads each
 * argument in the order the caller wrote it, invokes the abstract method, and writes a
 * no-exception marker before any result.
 */
package com.dorsazo.callnumserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface CallNumAidlInterface extends IInterface {
    void registerListener(CallNumListener listener, int version);
    void unregisterListener(CallNumListener listener);
    List query(String pos);

    public static abstract class Stub extends Binder implements CallNumAidlInterface {
        private static final String DESCRIPTOR = "com.dorsazo.callnumserver.ICallNumAidlInterface";
        private static final int TRANSACTION_registerListener = 1;
        private static final int TRANSACTION_unregisterListener = 2;
        private static final int TRANSACTION_query = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION lies outside this range, so a descriptor query is answered
            // without a token check.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_registerListener:
                // asInterface gives back the local object when the binder lives in this process, a
                // proxy otherwise, and null for a null binder.
                CallNumListener listener0 = CallNumListener.Stub.asInterface(data.readStrongBinder());
                int version = data.readInt();
                registerListener(listener0, version);
                reply.writeNoException();
                return true;
            case TRANSACTION_unregisterListener:
                CallNumListener listener1 = CallNumListener.Stub.asInterface(data.readStrongBinder());
                unregisterListener(listener1);
                reply.writeNoException();
                return true;
            case TRANSACTION_query:
                String pos = data.readString();
                List ret = query(pos);
                // The exception marker comes before the list, and a caller must read them in that
                // same order.
                reply.writeNoException();
                reply.writeList(ret);
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
            }
        }


        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
