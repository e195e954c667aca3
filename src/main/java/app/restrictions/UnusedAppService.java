/*
 * Binder service interface with a single call that registers a callback. ServiceStub answers
 * interface queries with DESCRIPTOR, and for transaction code 1 reads the caller's binder, turns
 * it into a callback via CallbackStub.asInterface and passes it to registerCallback; any other
 * code goes to the default Binder handling.
 */
package app.restrictions;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UnusedAppService extends IInterface {
  public static final String DESCRIPTOR =
      "androidx$core$app$unusedapprestrictions$IUnusedAppRestrictionsBackportService"
          .replace('$', '.');

  public void registerCallback(UnusedAppCallback callback);

  public static abstract class ServiceStub extends Binder implements UnusedAppService {
    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      String str = DESCRIPTOR;
      // Checks the interface token at the head of the parcel before any arguments are read.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
        data.enforceInterface(str);
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(str);
        return true;
      }
      // Code 1 is the only call this stub handles itself.
      if (code != 1)
        return super.onTransact(code, data, reply, flags);
      registerCallback(UnusedAppCallback.CallbackStub.asInterface(data.readStrongBinder()));
      return true;
    }

    public ServiceStub() {
      // Registers this stub under DESCRIPTOR so that in-process lookups get the object directly.
      attachInterface(this, DESCRIPTOR);
    }
  }
}
