/*
 * Defines a thirteen-call Binder interface for controlling external hardware and for registering
 * ExternalDeviceCallback listeners. ExternalDeviceInterfaceStub is the serving side: a subclass
 * implements the calls, and onTransact reads each call's arguments from the incoming Parcel,
 * invokes the matching method, and writes a no-exception marker followed by any return value.
 * asInterface returns the stub itself for an in-process binder and otherwise wraps the binder in a
 * proxy. Callback binders that arrive in a transaction are converted into ExternalDeviceCallback
 * objects by that interface's own asInterface.
 */
package com.dorsazo.hardware.aidl_arduino;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ExternalDeviceInterface extends IInterface {

    void registerCallback(ExternalDeviceCallback callback);

    void unRegisterCallback(ExternalDeviceCallback callback);

    void setLedState(int state);

    String getDebugMessage();

    void setSupersonicWaveMode0();

    void setSupersonicWaveMode1(int mode);

    void setSuperSonicWaveMode2(String name);

    int getDeviceCount();

    int openDepthSkeletonDevice();

    void closeDepthSkeletonDevice();

    void closeScreenBackLight();

    void openScreenBackLight();

    void setScreenBackLight(int value);

    /**
     * A subclass supplies the thirteen methods; the constructor attaches it under DESCRIPTOR, so
     * queryLocalInterface finds it within the same process.
     */
    abstract class ExternalDeviceInterfaceStub extends Binder implements ExternalDeviceInterface {

        public ExternalDeviceInterfaceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local binder gives the stub itself, so same-process calls
         * skip Parcels entirely; any other binder gives the proxy below.
         */
        public static ExternalDeviceInterface asInterface(IBinder obj) {
            if((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if(((iin!=null)&&(iin instanceof ExternalDeviceInterface))) {
                return ((ExternalDeviceInterface)iin);
            }
            return new ExternalDeviceInterfaceProxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        // This proxy only exposes the remote binder; the interface calls are not supported through it.
        private static class ExternalDeviceInterfaceProxy implements ExternalDeviceInterface {

            /**
             * Held only so that asBinder can return the wrapped binder.
             */
            private IBinder remote;
            ExternalDeviceInterfaceProxy(IBinder obj) {
                this.remote = obj;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(ExternalDeviceCallback callback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void unRegisterCallback(ExternalDeviceCallback callback) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setLedState(int state) {
                throw new UnsupportedOperationException();
            }

            @Override
            public String getDebugMessage() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setSupersonicWaveMode0() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setSupersonicWaveMode1(int mode) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setSuperSonicWaveMode2(String name) {
                throw new UnsupportedOperationException();
            }

            @Override
            public int getDeviceCount() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int openDepthSkeletonDevice() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void closeDepthSkeletonDevice() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void closeScreenBackLight() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void openScreenBackLight() {
                throw new UnsupportedOperationException();
            }

            @Override
            public void setScreenBackLight(int value) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Handles one incoming call: arguments are read in the order the caller wrote them, the
         * method runs on the subclass, and the reply gets writeNoException before any result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // every user call transaction must carry this interface's token
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch(code)
            {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback:
                {
                    ExternalDeviceCallback callback;
                    // asInterface turns a null binder into null, so registerCallback may receive
                    // null, and a binder from this process is unwrapped to the callback object
                    // itself.
                    callback = ExternalDeviceCallback.ExternalDeviceCallbackStub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unRegisterCallback:
                {
                    ExternalDeviceCallback callback;
                    // A remote callback becomes a new proxy object here on each call, so it is not
                    // the same object that was passed to registerCallback; only the binder
                    // returned by asBinder() can relate the two.
                    callback = ExternalDeviceCallback.ExternalDeviceCallbackStub.asInterface(data.readStrongBinder());
                    this.unRegisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setLedState:
                {
                    int state = data.readInt();

                    this.setLedState(state);

                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDebugMessage:
                {
                    // The no-exception marker goes before the string, so the caller must read the
                    // exception header first and then call readString.
                    String debugMessage = this.getDebugMessage();

                    reply.writeNoException();

                    reply.writeString(debugMessage);
                    return true;
                }
                case TRANSACTION_setSupersonicWaveMode0:
                {
                    this.setSupersonicWaveMode0();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSupersonicWaveMode1:
                {
                    int mode = data.readInt();

                    this.setSupersonicWaveMode1(mode);

                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSuperSonicWaveMode2:
                {
                    // readString can return null, and that null is passed to the subclass
                    // unchanged.
                    String name = data.readString();

                    this.setSuperSonicWaveMode2(name);

                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDeviceCount:
                {
                    int deviceCount = this.getDeviceCount();

                    reply.writeNoException();

                    reply.writeInt(deviceCount);
                    return true;
                }
                case TRANSACTION_openDepthSkeletonDevice:
                {
                    // The int from the subclass is sent back as is; no value is treated as an
                    // error here.
                    int openResult = this.openDepthSkeletonDevice();

                    reply.writeNoException();

                    reply.writeInt(openResult);
                    return true;
                }

                case TRANSACTION_closeDepthSkeletonDevice:
                {
                    this.closeDepthSkeletonDevice();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_closeScreenBackLight:
                {
                    this.closeScreenBackLight();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_openScreenBackLight:
                {
                    this.openScreenBackLight();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_setScreenBackLight:
                {
                    // The value is forwarded with no range check, so any limits are up to the
                    // subclass.
                    int value = data.readInt();

                    this.setScreenBackLight(value);

                    reply.writeNoException();
                    return true;
                }

            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Token that callers must write first; it must match on both sides, or enforceInterface
         * rejects the call.
         */
        private final static String DESCRIPTOR = "com.dorsazo.hardware.aidl_arduino.IExternalDeviceInterface";

        /**
         * Codes are the literals 1 to 13, and FIRST_CALL_TRANSACTION is 1, so all of them fall
         * inside the range where the token is enforced. A caller must use these exact numbers,
         * because renumbering them routes calls to the wrong method.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unRegisterCallback = 2;
        static final int TRANSACTION_setLedState = 3;
        static final int TRANSACTION_getDebugMessage = 4;
        static final int TRANSACTION_setSupersonicWaveMode0 = 5;
        static final int TRANSACTION_setSupersonicWaveMode1 = 6;
        static final int TRANSACTION_setSuperSonicWaveMode2 = 7;

        static final int TRANSACTION_getDeviceCount = 8;
        static final int TRANSACTION_openDepthSkeletonDevice = 9;
        static final int TRANSACTION_closeDepthSkeletonDevice = 10;

        static final int TRANSACTION_closeScreenBackLight = 11;
        static final int TRANSACTION_openScreenBackLight = 12;
        static final int TRANSACTION_setScreenBackLight = 13;
    }
}
