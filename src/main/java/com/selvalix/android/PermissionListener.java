/*
 * Callback that receives the outcome of a USB permission request for one device.
 */
package com.selvalix.android;

import android.hardware.usb.UsbDevice;

public interface PermissionListener {
	public void onDevicePermissionGranted(UsbDevice usbdevice);
	public void onDevicePermissionDenied(UsbDevice usbdevice);
}
