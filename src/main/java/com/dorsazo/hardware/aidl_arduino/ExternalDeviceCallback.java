/*
 * Defines a Binder callback contract of five one-way event notifications that carry ints and
 * floats. ExternalDeviceCallbackStub is the receiving side that a subclass extends, and its
 * asInterface returns either the stub itself for an in-process binder or a proxy for a remote one.
 * The proxy writes the interface token and the arguments into a Parcel, transacts and waits, then
 * rethrows any exception carried in the reply. onTransact reads the same values back in the same
 * order and calls the subclass. Both sides depend on the shared DESCRIPTOR and transaction-code
 * constants.
 */
package com.dorsazo.hardware.aidl_arduino;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExternalDeviceCallback extends IInterface {

    void onButtonState(int state) throws RemoteException;

    void onDistance(float distance) throws RemoteException;

    void onSkeletonChanged(int state) throws RemoteException;

    void onSensorState(int state) throws RemoteException;

    void onPositionChanged(float x, float y, float angle) throws RemoteException;

    /**
     * A subclass supplies the five event methods; the proxy and onTransact handle all marshalling.
     */
    abstract class ExternalDeviceCallbackStub extends Binder implements ExternalDeviceCallback {

        /**
         * Attaching under DESCRIPTOR makes queryLocalInterface return this object, so an
         * in-process asInterface gets it directly.
         */
        public ExternalDeviceCallbackStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder that owns a local ExternalDeviceCallback is returned
         * as is, with no marshalling; any other binder is wrapped in a new proxy.
         */
        public static ExternalDeviceCallback asInterface(IBinder obj) {
            if((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin != null)&&(iin instanceof ExternalDeviceCallback))) {
                return ((ExternalDeviceCallback)iin);
            }
            return new ExternalDeviceCallbackProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Client-side half: each call takes two pooled Parcels and recycles both in finally, so
         * they return to the pool even when transact throws.
         */
        private static class ExternalDeviceCallbackProxy implements ExternalDeviceCallback {

            private IBinder remote;

            ExternalDeviceCallbackProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onButtonState(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    // Flags 0 makes this a blocking two-way call, and readException then rethrows
                    // any exception the receiving side wrote into the reply.
                    remote.transact(TRANSACTION_onButtonState, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onDistance(float distance) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeFloat(distance);
                    remote.transact(TRANSACTION_onDistance, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onSkeletonChanged(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_onSkeletonChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onSensorState(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    remote.transact(TRANSACTION_onSensorState, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPositionChanged(float x, float y, float angle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The write order x, y, angle must match the reads in onTransact, because the
                    // floats carry no names.
                    data.writeFloat(x);
                    data.writeFloat(y);
                    data.writeFloat(angle);
                    remote.transact(TRANSACTION_onPositionChanged, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Turns each transaction the proxy sends into a call on the subclass, reading the
         * arguments in the order the proxy wrote them, and answers with no exception.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Call codes must begin with this interface's token; enforceInterface throws
            // SecurityException when the token is missing or different.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch(code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the framework's descriptor query with the same string the proxy
                    // writes as its token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onButtonState:
                {
                    this.onButtonState(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDistance:
                {
                    this.onDistance(data.readFloat());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSkeletonChanged:
                {
                    this.onSkeletonChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onSensorState:
                {
                    this.onSensorState(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onPositionChanged:
                {
                    float x = data.readFloat();
                    float y = data.readFloat();
                    float angle = data.readFloat();
                    this.onPositionChanged(x, y, angle);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Every proxy call writes this token and onTransact checks it; changing it on only one
         * side makes every call fail that check.
         */
        private static final String DESCRIPTOR = "com.dorsazo.hardware.aidl_arduino.IExternalDeviceCallback";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and do not follow declaration order:
         * onDistance is the first code and onButtonState the second. Caller and receiver must use
         * the same values, and all five lie inside the range that onTransact checks.
         */
        static final int TRANSACTION_onButtonState = (Binder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onDistance = (Binder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onSkeletonChanged = (Binder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onSensorState = (Binder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onPositionChanged = (Binder.FIRST_CALL_TRANSACTION + 4);
    }
}
