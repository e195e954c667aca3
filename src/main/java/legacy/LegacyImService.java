// The old server's IM service com.dorsazo.server.im.ImService (client side): callback
// registration, status and sending. Hand-written AIDL in the style of screen/ipc/ScreenModule.java.
package legacy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LegacyImService extends IInterface {
  void registerClient(LegacyImCallback callback)
          throws RemoteException;

  String getStatus()
          throws RemoteException;

  void setParams(String to, String msg)
          throws RemoteException;

  public static abstract class LegacyImServiceStub extends Binder
          implements LegacyImService {
    public static final String DESCRIPTOR = "com.dorsazo.server.im.IImService";

    /**
     * Returns the local object when the binder lives in this process, so calls skip marshalling.
     * Otherwise it wraps the binder in a proxy.
     */
    public static LegacyImService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof LegacyImService))) {
        return (LegacyImService) iin;
      }
      return new LegacyImServiceProxy(obj);
    }

    /**
     * Codes 1 to 3 follow the declaration order; each call writes the interface token first.
     */
    private static class LegacyImServiceProxy implements LegacyImService {
      private IBinder remote;

      LegacyImServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      public void registerClient(LegacyImCallback callback)
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongInterface(callback);
          remote.transact(1, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public String getStatus()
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

      public void setParams(String to, String msg)
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(to);
          _data.writeString(msg);
          remote.transact(3, _data, _reply, 0);
          _reply.readException();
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
