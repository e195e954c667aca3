package com.selvalix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

/**
 * Forwards requestPermission2 results to the manager's current listener, ignoring other actions, a
 * null listener and intents without a device.
 */
final class UsbPermissionReceiver
extends BroadcastReceiver {
	
	private UsbDeviceManager manager;
	
	UsbPermissionReceiver(UsbDeviceManager manager) {
		this.manager = manager;
	}
	
	@Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (manager.permissionAction.equals(action)) {
      synchronized (this) {
        if (manager.listener == null) {
        	// return if listener is null
          return;
        }
    		// Extract usb device from received intent
        UsbDevice usbdevice = (UsbDevice) intent.getParcelableExtra("device");
        if (usbdevice == null) {
        	// return if device is null
        	return;
        }
        // A missing permission extra counts as denied.
        if (intent.getBooleanExtra("permission", false)) {
        	// user grant permission to this device
        	manager.listener.onDevicePermissionGranted(usbdevice);
        } else {
      	manager.listener.onDevicePermissionDenied(usbdevice);
        }
      }
    }
  }
}
