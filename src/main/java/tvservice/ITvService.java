/*
 * Client side of a Binder interface whose one call returns the picture interface. asInterface
 * gives null, the in-process object or a proxy. The proxy's getPicture makes a two-way transact
 * with code 13, reads a strong binder from the reply and wraps it through
 * ITvPictureStub.asInterface.
 */
package tvservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITvService extends IInterface {

	public static abstract class ITvServiceStub extends Binder implements ITvService {

		public static ITvService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface localInterface = binder
					.queryLocalInterface("com.telteren.android.tv.ITvService");
			if ((localInterface != null)
					&& ((localInterface instanceof ITvService)))
				return (ITvService) localInterface;
			return new ITvServiceProxy(binder);
		}

		private static class ITvServiceProxy implements ITvService {
			private IBinder remote;

			ITvServiceProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public ITvPicture getPicture() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.telteren.android.tv.ITvService");
					remote.transact(13, data, reply, 0);
					reply.readException();
					// A null binder in the reply yields null rather than a proxy.
					return ITvPicture.ITvPictureStub
							.asInterface(reply.readStrongBinder());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	public abstract ITvPicture getPicture() throws RemoteException ;
}
