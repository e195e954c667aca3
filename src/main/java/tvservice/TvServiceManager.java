/*
 * Looks up the "tv" binder service once, wraps it as ITvService and hands out its picture
 * interface. Returns null when the service is missing or the remote call fails.
 */
package tvservice;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

public class TvServiceManager {

	static TvServiceManager instance;
	ITvService service;

	private TvServiceManager(ITvService service) {
		this.service = service;
	}

	public static TvServiceManager getInstance() {
		if (instance == null) {
			synchronized (TvServiceManager.class) {
				if (instance == null) {
					IBinder iBinder = ServiceManager.getService("tv");
					// The instance is cached even when the wrapped service is null, so the lookup
					// is never retried.
					instance = new TvServiceManager(ITvService.ITvServiceStub.asInterface(iBinder));
				}
			}
		}
		return instance;
	}

	public ITvPicture getPictureInterface() {
		if (service == null) {
			return null;
		}
		try {
			return service.getPicture();
		} catch (RemoteException e) {
			e.printStackTrace();
			return null;
		}
	}
}
