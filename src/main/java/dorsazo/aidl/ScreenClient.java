// The listener the old server's screen service calls (receiving side): URL, show/hide/update,
// config, layout, page, refresh and screen events. Hand-written AIDL in the style of
// screen/ipc/ScreenCallback.java.
package dorsazo.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each method is one incoming call from the sender; data arrives already unmarshalled by
 * ScreenClientStub.onTransact.
 */
public interface ScreenClient extends IInterface {
  void onUrl(String url) throws RemoteException;

  void onShow(Bundle bundle) throws RemoteException;

  void onHide(Bundle bundle) throws RemoteException;

  void onUpdate(Bundle bundle) throws RemoteException;

  void onConfig(Bundle bundle) throws RemoteException;

  void onLayout(Bundle bundle) throws RemoteException;

  void onPageChange(String layoutId) throws RemoteException;

  void onRefresh(Bundle bundle) throws RemoteException;

  void onScreenEvent(String data, String what) throws RemoteException;

  /**
   * The receiving side of the listener. Transaction codes 1 to 9 map to the interface methods in
   * declaration order and must match the sender. A Bundle follows a presence int (0 means null).
   */
  public static abstract class ScreenClientStub extends Binder
          implements ScreenClient {
    /**
     * The sender's interface token must equal this, or call codes are refused.
     */
    public static final String DESCRIPTOR = "com.dorsazo.screen.IScreenClient";

    public ScreenClientStub() {
      // Lets queryLocalInterface hand back this object to callers in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public IBinder asBinder() {
      return this;
    }

    private static Bundle readBundle(Parcel data) {
      // A zero presence int means the sender passed null; otherwise the Bundle follows.
      if (data.readInt() != 0) {
        return Bundle.CREATOR.createFromParcel(data);
      }
      return null;
    }

    public boolean onTransact(int code, Parcel data,
                              Parcel reply, int flags)
            throws RemoteException {
      // Only call codes check the token; INTERFACE_TRANSACTION lies outside that range.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      if (code == INTERFACE_TRANSACTION) {
        // Answers the descriptor so the sender can tell which interface this binder has.
        reply.writeString(DESCRIPTOR);
        return true;
      }
      switch (code) {
        case 1:
          // readString gives null when the sender wrote null.
          onUrl(data.readString());
          break;
        case 2:
          onShow(readBundle(data));
          break;
        case 3:
          onHide(readBundle(data));
          break;
        case 4:
          onUpdate(readBundle(data));
          break;
        case 5:
          onConfig(readBundle(data));
          break;
        case 6:
          onLayout(readBundle(data));
          break;
        case 7:
          onPageChange(data.readString());
          break;
        case 8:
          onRefresh(readBundle(data));
          break;
        case 9:
          // Worked: code 9 reads two strings in order, data then what, matching onScreenEvent's
          // order.
          onScreenEvent(data.readString(), data.readString());
          break;
        default:
          // Other codes go to Binder, which handles system transactions and refuses the rest.
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }
  }
}
