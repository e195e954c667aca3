/*
 * Binder callback interface through which a screen module pushes screen, fetch-state, config,
 * extra-info and on/off updates into this process. The stub takes each incoming transaction,
 * checks the interface token, and reads the arguments for codes 1 to 5. It then calls the matching
 * abstract method and writes nothing to the reply. Each Parcelable argument is read as an int
 * presence flag followed by the object, and is null when the flag is 0.
 */
package screen.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenFetchState;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

public interface ScreenCallback extends IInterface
{
  void onScreenChanged(String key, ScreenInfo info)
        throws RemoteException;
  
  void onScreenFetchStateChanged(ScreenFetchState state)
          throws RemoteException;
  
  void onConfigChanged(ConfigInfo info)
          throws RemoteException;
  
  void onConfigExtraInfo(String key, String info)
          throws RemoteException;
  
  void onOnOffChanged(List onOff)
        throws RemoteException;

  public static abstract class ScreenCallbackStub extends Binder
          implements ScreenCallback {
    public ScreenCallbackStub() {
      // Registering the descriptor lets queryLocalInterface in the same process return this object
      // directly.
      attachInterface(this, "com.dorsazo.module.screen.IScreenCallback");
    }
    
    public IBinder asBinder() {
      return this;
    }
    
    public boolean onTransact(int code, Parcel data,
                              Parcel reply, int flags)
            throws RemoteException {
      // enforceInterface reads the token the caller wrote first and throws on a mismatch; it also
      // moves the parcel past the token, so arguments must be read after it.
      if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
        data.enforceInterface("com.dorsazo.module.screen.IScreenCallback");
      }
      if (code == INTERFACE_TRANSACTION) {
        // Answers the standard descriptor query and skips argument handling.
        reply.writeString("com.dorsazo.module.screen.IScreenCallback");
        return true;
      }
      switch (code) {
        case 1:
          onScreenChanged(data.readString(),
                  (ScreenInfo) ScreenCallbackHelper.readParcelable(data,
                          ScreenInfo.CREATOR));
          break;
        case 2:
          onScreenFetchStateChanged(
                  (ScreenFetchState) ScreenCallbackHelper.readParcelable(data,
                          ScreenFetchState.CREATOR));
          break;
        case 3:
          onConfigChanged((ConfigInfo) ScreenCallbackHelper.readParcelable(data,
                  ConfigInfo.CREATOR));
          break;
        case 4:
          onConfigExtraInfo(data.readString(), data.readString());
          break;
        case 5:
          // Reads a length and then that many OnOffs; a length of -1 gives a null list.
          onOnOffChanged(data.createTypedArrayList(OnOffs.CREATOR));
          break;
        default:
          // Unknown codes fall back to Binder's default handling, which returns false for codes it
          // doesn't know.
          return super.onTransact(code, data, reply, flags);
      }
      return true;
    }
  
    public static abstract class ScreenCallbackHelper {
      private static Object readParcelableOrNull(Parcel parcel, Parcelable.Creator creator) {
        // A non-zero int marks a present object; zero means the sender wrote null and no object
        // data follows.
        if (parcel.readInt() != 0) {
          return creator.createFromParcel(parcel);
        }
        return null;
      }
    
      static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
        return readParcelableOrNull(parcel, creator);
      }
    }
  }
}
