/*
 * Binder interface for querying a screen module: registering a callback and getting screen info,
 * name, fetch state, config and the on/off list. asInterface returns the local object when the
 * binder lives in this process, and otherwise wraps it in a proxy. Each proxy call writes the
 * interface token and any arguments, makes a blocking transact with a fixed code, and rethrows any
 * remote exception through readException before reading the result. The codes are registerCallback
 * 1, getScreenInfo 2, getScreenName 3, getScreenFetchState 4, getConfigInfo 5 and getOnOffList 8.
 * The serving side must use the same codes and field order.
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

public interface ScreenModule extends IInterface {
  /**
   * The flags value is passed to the remote side unchanged.
   */
  void registerCallback(ScreenCallback callback, int flags)
          throws RemoteException;
  
  ScreenInfo getScreenInfo()
          throws RemoteException;
  
  String getScreenName()
        throws RemoteException;
  
  ScreenFetchState getScreenFetchState()
          throws RemoteException;
  
  ConfigInfo getConfigInfo()
          throws RemoteException;
  
  List getOnOffList()
          throws RemoteException;
  
  public abstract class ScreenModuleHelper {
    private static Object readParcelableOrNull(Parcel parcel, Parcelable.Creator creator) {
      // Same presence-flag format as the callback side: a non-zero int, then the object; zero
      // gives null.
      if (parcel.readInt() != 0) {
        return creator.createFromParcel(parcel);
      }
      return null;
    }
    
    static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
      return readParcelableOrNull(parcel, creator);
    }
  }
  
  public static abstract class ScreenModuleStub extends Binder
          implements ScreenModule {
    public static ScreenModule asInterface(IBinder obj) {
      // A null binder gives null, so callers must check the result before use.
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface("com.dorsazo.module.screen.IScreenModule");
      // In the same process, the stub itself is returned and calls skip parceling entirely.
      if ((iin != null) && ((iin instanceof ScreenModule))) {
        return (ScreenModule) iin;
      }
      // Each call with a remote binder builds a new proxy around it.
      return new ScreenModuleProxy(obj);
    }
    
    private static class ScreenModuleProxy implements ScreenModule {
      private IBinder remote;
      
      ScreenModuleProxy(IBinder remote) {
        this.remote = remote;
      }
      
      public void registerCallback(ScreenCallback callback, int flags)
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
          // Writes the callback's binder, or null, so the remote side can make calls back into
          // this process through ScreenCallback.
          _data.writeStrongInterface(callback);
          _data.writeInt(flags);
          // Flags 0 makes the call synchronous: transact blocks until the remote side has written
          // its reply.
          remote.transact(1, _data, _reply, 0);
          // The reply starts with an exception header; reading it first rethrows a remote failure
          // and places the parcel at the return value.
          _reply.readException();
        } finally {
          // The return value is read before finally runs, so recycling both parcels here is done
          // after their use, even when an exception is thrown.
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public ScreenInfo getScreenInfo()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
          remote.transact(2, _data, _reply, 0);
          _reply.readException();
          // Null is returned when the remote side wrote a zero presence flag.
          return (ScreenInfo) ScreenModuleHelper.readParcelable(_reply, ScreenInfo.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public String getScreenName()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
          remote.transact(3, _data, _reply, 0);
          _reply.readException();
          // A remote null string comes back as null.
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public ScreenFetchState getScreenFetchState()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
          remote.transact(4, _data, _reply, 0);
          _reply.readException();
          return (ScreenFetchState) ScreenModuleHelper.readParcelable(_reply, ScreenFetchState.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public ConfigInfo getConfigInfo()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
          remote.transact(5, _data, _reply, 0);
          _reply.readException();
          return (ConfigInfo) ScreenModuleHelper.readParcelable(_reply, ConfigInfo.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      public List getOnOffList()
              throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken("com.dorsazo.module.screen.IScreenModule");
          // Uses code 8, not 6, so the serving side must map this method to 8.
          remote.transact(8, _data, _reply, 0);
          _reply.readException();
          // Returns a list of OnOffs; a length of -1 in the reply gives null.
          return _reply.createTypedArrayList(OnOffs.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      
      public IBinder asBinder() {
        // Returns the wrapped remote binder, so passing this proxy over IPC again sends the
        // original remote object.
        return remote;
      }
    }
  }
}
