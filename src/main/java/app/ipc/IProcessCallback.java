/*
 * Receives a single process-exit notification over binder. Stub registers itself under its
 * descriptor, and onTransact turns code 1 into onProcessExit, passing the int read from the data
 * parcel. It replies with the descriptor for interface queries and hands every other code to
 * Binder.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IProcessCallback extends IInterface {

    void onProcessExit(int exit);

    abstract class Stub extends Binder implements IProcessCallback {
        // Construct

        public Stub() {
            attachInterface(this, "ashy.earl.magicshell.module.IProcessCallback");
        }

        // As binder

        @Override
        public IBinder asBinder() {
            return this;
        }

        // On transact

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Checks the descriptor token before the exit value is read.
                data.enforceInterface("ashy.earl.magicshell.module.IProcessCallback");
            }
            // Interface transaction: reply with the descriptor
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("ashy.earl.magicshell.module.IProcessCallback");
                return true;
            }
            if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            }
            // No reply payload is written; returning true only reports that the call was handled.
            onProcessExit(data.readInt());
            return true;
        }
    }
}
