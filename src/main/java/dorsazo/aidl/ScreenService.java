// The old server's screen service com.dorsazo.screen.ScreenService (client side): listener
// registration and the screen state JSON. Hand-written AIDL in the style of
// screen/ipc/ScreenModule.java, only the members OldScreenService calls.
package dorsazo.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ScreenService extends IInterface {
  void registerListener(ScreenClient listener)
          throws RemoteException;

  String getState()
          throws RemoteException;

  public static abstract class ScreenServiceStub extends Binder
          implements ScreenService {
    public static final String DESCRIPTOR = "com.dorsazo.screen.IScreenService";

    /**
     * Returns the local object when the binder lives in this process, so calls skip marshalling.
     * Otherwise it wraps the binder in a proxy.
     */
    public static ScreenService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof ScreenService))) {
        return (ScreenService) iin;
      }
      return new ScreenServiceProxy(obj);
    }

    /**
     * Codes 1 and 2 follow the declaration order; each call writes the interface token first.
     */
    private static class ScreenServiceProxy implements ScreenService {
      private IBinder remote;

      ScreenServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      public void registerListener(ScreenClient listener)
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(listener);
          remote.transact(1, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getState()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(2, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
