// The callback the "im" module calls with each message and state change (receiving side).
// Hand-written AIDL in the style of screen/ipc/ScreenCallback.java.
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ImCallback extends IInterface {
  void onNewMsg(String from, String msg)
          throws RemoteException;

  void onStateChanged(int state)
          throws RemoteException;

  /**
   * The receiving side of the callback. Transaction codes 1 and 2 map to the interface methods in
   * declaration order and must match the sender.
   */
  public static abstract class ImClientStub extends Binder
          implements ImCallback {
    public static final String DESCRIPTOR = "com.dorsazo.module.im.IImCallback";

    public ImClientStub() {
      attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data,
                              Parcel reply, int flags)
            throws RemoteException {
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case 1:
          onNewMsg(data.readString(), data.readString());
          break;
        case 2:
          onStateChanged(data.readInt());
          break;
        default:
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }
  }
}
