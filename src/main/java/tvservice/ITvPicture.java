/*
 * Client side of a Binder interface for picture control. asInterface returns null for a null
 * binder, the local object when the binder lives in this process and implements ITvPicture, and
 * otherwise a proxy. Each proxy method writes the interface descriptor and makes a two-way
 * transact with its own fixed code. It then rethrows any exception reported through readException
 * and recycles both parcels in finally.
 */
package tvservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITvPicture extends IInterface {

	public static abstract class ITvPictureStub extends Binder implements
			ITvPicture {

		public static ITvPicture asInterface(IBinder iBinder) {
			ITvPicture obj;
			if (iBinder == null) {
				obj = null;
			} else {
				IInterface localInterface = iBinder
						.queryLocalInterface("com.telteren.android.tv.ITvPicture");
				if ((localInterface == null)
						|| (!(localInterface instanceof ITvPicture))) {
					return new ITvPictureProxy(iBinder);
				}
				obj = (ITvPicture) localInterface;
			}
			return obj;
		}

		private static class ITvPictureProxy implements ITvPicture {

			private IBinder remote;

			ITvPictureProxy(IBinder iBinder) {
				remote = iBinder;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void disableBacklight() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.telteren.android.tv.ITvPicture");
					// Flag 0 makes the call wait for the reply parcel before readException reads
					// it.
					remote.transact(0x1f, data, reply,0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void enableBacklight() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.telteren.android.tv.ITvPicture");
					remote.transact(0x1e, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

	}

	public void disableBacklight() throws RemoteException;

	public void enableBacklight() throws RemoteException;
}
