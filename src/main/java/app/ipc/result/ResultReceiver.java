/*
 * A Parcelable result channel. Writing it into a parcel attaches a ResultBinder, and the copy
 * created on the other side through CREATOR holds a proxy to that binder. Calling send on the copy
 * makes a one-way call that reaches ResultBinder.send. That method runs onReceiveResult either on
 * the handler's thread or directly on the binder thread, and subclasses override onReceiveResult
 * to act on the results.
 */
package app.ipc.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public class ResultReceiver implements Parcelable {

    // Result runnable

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        // Construct

        ResultRunnable(int code, Bundle bundle) {
            resultCode = code;
            resultData = bundle;
        }

        // Run

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    // Result binder

    class ResultBinder extends IResultCallback.Stub {
        @Override
        public void send(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.handler;
            // With a handler, the result is queued onto that handler; without one, it runs on the
            // binder thread that delivered the call.
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
        }
    }

    // Creator

    public static final Creator<ResultReceiver> CREATOR = new Creator<ResultReceiver>() {
        @Override
        public ResultReceiver createFromParcel(Parcel in) {
            // A receiver rebuilt from a parcel is not local and has no handler, so it forwards
            // every send to the remote binder.
            return new ResultReceiver(in);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };

    // Values

    final boolean local;
    final Handler handler;
    IResultCallback remote;

    // Construct

    ResultReceiver(Parcel in) {
        local = false;
        handler = null;
        // asInterface gives null for a null binder, and in that case send does nothing.
        remote = IResultCallback.Stub.asInterface(in.readStrongBinder());
    }

    // Send

    public void send(int resultCode, Bundle resultData) {
        if (local) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
            } else {
                onReceiveResult(resultCode, resultData);
            }
            return;
        }
        // The field is copied to a local because writeToParcel may assign it under the lock.
        IResultCallback remote = this.remote;
        if (remote == null) {
            return;
        }
        // A RemoteException, such as one caused by a dead receiving process, is dropped and the
        // result is lost.
        try {
            remote.send(resultCode, resultData);
        } catch (RemoteException e) {
            // Ignored
        }
    }

    // Receive result

    protected void onReceiveResult(int resultCode, Bundle resultData) {}

    // Describe contents

    @Override
    public int describeContents() {
        return 0;
    }

    // Write to parcel

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The lock ensures concurrent writes create at most one ResultBinder, so every parcelled
        // copy points to the same binder.
        synchronized (this) {
            if (remote == null) {
                // Created on the first write; later writes reuse it.
                remote = new ResultBinder();
            }
            dest.writeStrongBinder(remote.asBinder());
        }
    }
}
