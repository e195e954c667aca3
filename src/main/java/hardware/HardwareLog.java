package hardware;

import app.util.Logger;

import android.text.TextUtils;

public abstract class HardwareLog {
	/**
	 * Nothing in this class sets this flag, so logDebug stays silent.
	 */
	private static boolean debugEnabled = false;
	
	public static void logError(String tag, String msg) {
		// Null or empty messages are dropped, and a null or empty tag becomes "Hardware".
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		
		tag = TextUtils.isEmpty(tag) ? "Hardware" : tag;
		Logger.error(tag, msg);
	}
	
	public static void logInfo(String tag, String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		
		tag = TextUtils.isEmpty(tag) ? "Hardware" : tag;
		Logger.info(tag, msg);
	}
	
	public static void logDebug(String tag, String msg) {
		if (!debugEnabled) {
			return;
		}
		
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		
		tag = TextUtils.isEmpty(tag) ? "Hardware" : tag;
		// Debug messages go out at verbose level.
		Logger.verbose(tag, msg);
	}
}
