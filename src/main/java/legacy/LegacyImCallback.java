// The callback the old server's IM service calls with each message and notice (receiving side).
// Hand-written AIDL in the style of screen/ipc/ScreenCallback.java.
package legacy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LegacyImCallback extends IInterface {
  void onMessage(String session, String message)
          throws RemoteException;

  void onNotice(String type, String name)
          throws RemoteException;

  /**
   * The receiving side of the callback. Transaction codes 1 and 2 map to the interface methods in
   * declaration order and must match the sender.
   */
  public static abstract class LegacyImClientStub extends Binder
          implements LegacyImCallback {
    public static final String DESCRIPTOR = "com.dorsazo.server.im.IImClient";

    public LegacyImClientStub() {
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
          onMessage(data.readString(), data.readString());
          break;
        case 2:
          onNotice(data.readString(), data.readString());
          break;
        default:
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }
  }
}
