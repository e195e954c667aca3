package ipc;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written AIDL: the callback the legacy server app (com.dorsazo.server/.MService) calls on
 * the client. Codes 1 to 4 in declaration order, all one-way.
 */
public interface IInstwallClient extends IInterface {
  String DESCRIPTOR = "ipc.IInstwallClient";

  void onResult(int resultCode) throws RemoteException;

  void onEvent(String did, String apiKey) throws RemoteException;

  void onData(Bundle bundle) throws RemoteException;

  void onReport(String authToken, String chatToken, String userId) throws RemoteException;

  public static abstract class Stub extends Binder implements IInstwallClient {
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IInstwallClient asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IInstwallClient))) {
        return (IInstwallClient) iin;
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
      switch (code) {
        case 1:
          onResult(data.readInt());
          return true;
        case 2:
          onEvent(data.readString(), data.readString());
          return true;
        case 3:
          onData(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          return true;
        case 4:
          onReport(data.readString(), data.readString(), data.readString());
          return true;
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IInstwallClient {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      public IBinder asBinder() {
        return remote;
      }

      private void send(int code, Parcel data) throws RemoteException {
        try {
          remote.transact(code, data, null, FLAG_ONEWAY);
        } finally {
          data.recycle();
        }
      }

      private Parcel start() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
      }

      public void onResult(int resultCode) throws RemoteException {
        Parcel data = start();
        data.writeInt(resultCode);
        send(1, data);
      }

      public void onEvent(String did, String apiKey) throws RemoteException {
        Parcel data = start();
        data.writeString(did);
        data.writeString(apiKey);
        send(2, data);
      }

      public void onData(Bundle bundle) throws RemoteException {
        Parcel data = start();
        if (bundle != null) {
          data.writeInt(1);
          bundle.writeToParcel(data, 0);
        } else {
          data.writeInt(0);
        }
        send(3, data);
      }

      public void onReport(String authToken, String chatToken, String userId) throws RemoteException {
        Parcel data = start();
        data.writeString(authToken);
        data.writeString(chatToken);
        data.writeString(userId);
        send(4, data);
      }
    }
  }
}
