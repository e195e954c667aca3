/*
 * Binder callback through which another process asks this one to run a shell command. The stub's
 * onTransact unpacks an execute call, invokes the abstract execute, and writes its String result
 * back, so subclasses supply only execute.
 */
package com.dorsazo.module.shell;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ShellCallback extends IInterface {

    abstract class ShellCallbackStub extends Binder implements ShellCallback {

        public ShellCallbackStub() {
            this.attachInterface(this, "com.dorsazo.module.shell.IShellCallback");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-defined call codes carry the interface token, so the check is skipped for
            // system codes such as INTERFACE_TRANSACTION.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.dorsazo.module.shell.IShellCallback");
            }
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString("com.dorsazo.module.shell.IShellCallback");
                return true;
            }
            case TRANSACTION_execute: {
                // Arguments are read in tag, type, args order, and a caller must write them in
                // that same order.
                String result = this.execute(data.readString(), data.readString(), data.createStringArray());
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    String execute(String tag, String type, String[] args);

    int TRANSACTION_execute = IBinder.FIRST_CALL_TRANSACTION;
}
