package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written AIDL: the legacy server app's service (com.dorsazo.server/.MService) as the old
 * NetCore impl uses it. Codes 1 to 10 in declaration order.
 */
public interface IInstwallServer extends IInterface {
  String DESCRIPTOR = "ipc.IInstwallServer";

  String getDeviceId() throws RemoteException;

  String getSerial() throws RemoteException;

  String getToken() throws RemoteException;

  String getIp() throws RemoteException;

  String getVersion() throws RemoteException;

  String getEnvNameCn() throws RemoteException;

  String getMac() throws RemoteException;

  String getProperty(String key) throws RemoteException;

  void registerCallback(IInstwallClient callback) throws RemoteException;

  void release() throws RemoteException;

  public static abstract class Stub extends Binder implements IInstwallServer {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInstwallServer asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IInstwallServer))) {
        return (IInstwallServer) iin;
      }
      return new Proxy(obj);
    }

    public IBinder asBinder() {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface(DESCRIPTOR);
      }
      String result;
      switch (code) {
        case 1: result = getDeviceId(); break;
        case 2: result = getSerial(); break;
        case 3: result = getToken(); break;
        case 4: result = getIp(); break;
        case 5: result = getVersion(); break;
        case 6: result = getEnvNameCn(); break;
        case 7: result = getMac(); break;
        case 8: result = getProperty(data.readString()); break;
        case 9:
          registerCallback(IInstwallClient.Stub.asInterface(data.readStrongBinder()));
          reply.writeNoException();
          return true;
        case 10:
          release();
          reply.writeNoException();
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
      reply.writeNoException();
      reply.writeString(result);
      return true;
    }

    private static class Proxy implements IInstwallServer {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return remote;
      }

      /** Calls code with an optional string argument and reads a string answer (or none). */
      private String call(int code, String arg, boolean hasArg, IBinder binder, boolean hasResult)
              throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          if (hasArg) {
            data.writeString(arg);
          }
          if (binder != null) {
            data.writeStrongBinder(binder);
          }
          remote.transact(code, data, reply, 0);
          reply.readException();
          return hasResult ? reply.readString() : null;
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      public String getDeviceId() throws RemoteException { return call(1, null, false, null, true); }

      public String getSerial() throws RemoteException { return call(2, null, false, null, true); }

      public String getToken() throws RemoteException { return call(3, null, false, null, true); }

      public String getIp() throws RemoteException { return call(4, null, false, null, true); }

      public String getVersion() throws RemoteException { return call(5, null, false, null, true); }

      public String getEnvNameCn() throws RemoteException { return call(6, null, false, null, true); }

      public String getMac() throws RemoteException { return call(7, null, false, null, true); }

      public String getProperty(String key) throws RemoteException { return call(8, key, true, null, true); }

      public void registerCallback(IInstwallClient callback) throws RemoteException {
        call(9, null, false, callback != null ? callback.asBinder() : null, false);
      }

      public void release() throws RemoteException { call(10, null, false, null, false); }
    }
  }
}
