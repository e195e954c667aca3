/*
 * Singleton front for backlight control that gets the picture interface from TvServiceManager on
 * first use and caches it. Each backlight call does nothing when no interface is available, and
 * logs any RemoteException instead of throwing it.
 */
package tvservice;

import android.os.RemoteException;
import android.util.Log;

public class TvPictureManager {
    
	static TvPictureManager instance;
	private static ITvPicture picture;

	public static TvPictureManager getInstance() {
		if (instance == null) {
			synchronized (TvPictureManager.class) {
				if (instance == null) {
					instance = new TvPictureManager();
				}
			}
		}
		return instance;
	}

	private TvPictureManager() {
	}

	/**
	 * A null result is not cached, so the lookup is repeated on the next call.
	 */
	private static ITvPicture getPicture() {
		if (picture != null) {
			return picture;
		}
		picture = TvServiceManager.getInstance().getPictureInterface();
		return picture;
	}

	public void disableBacklight() {
		Log.d("TvPictureManager", "disableBacklight");
		ITvPicture picture = getPicture();
		if (picture == null) {
			return;
		}
		try {
			picture.disableBacklight();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void enableBacklight() {
		Log.d("TvPictureManager", "enableBacklight");
		ITvPicture picture = getPicture();
		if (picture == null) {
			return;
		}
		try {
			picture.enableBacklight();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
