// The server's "im" module (client side): connection state, callback registration and sending.
// Hand-written AIDL in the style of screen/ipc/ScreenModule.java, only the members ImClient calls.
package dorsazo.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ipc.ImCallback;

public interface ImService extends IInterface {
  /**
   * Transaction 1; the int is read only after any remote exception has been rethrown.
   */
  int getState()
          throws RemoteException;

  /**
   * Transaction 2: the callback's binder, then flags.
   */
  void addClient(ImCallback callback, int flags)
          throws RemoteException;

  /**
   * Transaction 3: the two strings are written as to, then msg.
   */
  void sendMessage(String to, String msg)
          throws RemoteException;

  public static abstract class ImServiceStub extends Binder
          implements ImService {
    /**
     * Must equal the remote stub's descriptor: every call writes it as the interface token, and
     * the stub checks it.
     */
    public static final String DESCRIPTOR = "com.dorsazo.module.im.IImModule";

    /**
     * Returns the local object when the binder lives in this process, so calls skip marshalling.
     * Otherwise it wraps the binder in a proxy.
     */
    public static ImService asInterface(IBinder obj) {
      // A null binder gives a null service, not a proxy.
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // A same-process binder already holds the ImService object, which is returned without a
      // proxy.
      if ((iin != null) && ((iin instanceof ImService))) {
        return (ImService) iin;
      }
      return new ImServiceProxy(obj);
    }

    /**
     * Codes 1 to 3 follow the declaration order; each call writes the interface token first.
     */
    private static class ImServiceProxy implements ImService {
      private IBinder remote;

      ImServiceProxy(IBinder remote) {
        this.remote = remote;
      }

      public int getState()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make the call synchronous: it waits for the reply.
          remote.transact(1, _data, _reply, 0);
          // Rethrows an exception the remote side wrote into the reply before any result is read.
          _reply.readException();
          return _reply.readInt();
        } finally {
          // Both parcels go back to the pool on every path, including thrown exceptions.
          _reply.recycle();
          _data.recycle();
        }
      }

      public void addClient(ImCallback callback, int flags)
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes the callback's binder, or a null binder when callback is null.
          _data.writeStrongInterface(callback);
          // The remote side reads in the order written, so this order must match it.
          _data.writeInt(flags);
          remote.transact(2, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void sendMessage(String to, String msg)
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

      /**
       * The remote binder, so the service can be passed on or watched for death.
       */
      public IBinder asBinder() {
        return remote;
      }
    }
  }
}
