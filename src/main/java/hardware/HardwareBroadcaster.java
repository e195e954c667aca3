package hardware;

import android.content.Intent;

import ashy.earl.common.app.App;

public abstract class HardwareBroadcaster {
	/**
	 * 发送硬件设备信息广播
	 * @param deviceType 设备类型
	 * @param deviceModel 设备型号
	 * @param deviceValue 设备值
	 */
	public static void broadcastDevice(String deviceType, String deviceModel, String deviceValue) {
		// Implicit broadcast carrying three string extras. The values are passed as given, nulls
		// included.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("action.com.dorsazo.hardware.common");
		
		intent.putExtra("DEVICE_TYPE", deviceType);
		intent.putExtra("DEVICE_MODEL", deviceModel);
		intent.putExtra("DEVICE_VALUE", deviceValue);
		
		// sendBroadcast returns at once, and receivers run later on their own.
		App.getAppContext().sendBroadcast(intent);
	}
}
