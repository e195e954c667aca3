/*
 * Sets up USB access for depth sensors. The constructor copies every asset under openni into the
 * app's private files and registers a receiver for a package-specific permission action.
 * listUsbDevices filters the system's device list by vendor and product id, and requestPermission2
 * stores a listener before asking the system for access. UsbPermissionReceiver reads
 * permissionAction and listener back from this object when the answer arrives, so the constructor
 * must run before any request, and release() unregisters that receiver. The static block loads the
 * native libraries when the class is first initialized.
 */
package com.selvalix.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

public final class UsbDeviceManager {
	PermissionListener listener;
	private Context context;
	/**
	 * Type of the last matching sensor seen by listUsbDevices; stays NO_DEFINE_TYPE until such a
	 * device is listed.
	 */
	private SensorType sensorType = SensorType.NO_DEFINE_TYPE;
	String permissionAction;
	private final BroadcastReceiver permissionReceiver = new UsbPermissionReceiver(this);

	public final UsbDeviceConnection openDevice2(UsbDevice usbdevice) {
		UsbManager usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		return usbmanager.openDevice(usbdevice);
	}

	public final SensorType getSensorType() {
		return this.sensorType;
	}

	public final HashMap<String, UsbDevice> listUsbDevices() {
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> currentList = usbManager.getDeviceList();

		// The map comes from getDeviceList, and removing through its values iterator drops entries
		// from that same map, which is then returned.
		Iterator<UsbDevice> detectedDevices = currentList.values().iterator();

		while (detectedDevices.hasNext()) {
			UsbDevice currentUsb = detectedDevices.next();
			int vendor = currentUsb.getVendorId();
			int product = currentUsb.getProductId();
			// Products 0x0600 to 0x060F of the first vendor are kept without touching sensorType;
			// products 0x0401 to 0x040F of the second are kept and set it, so with several matches
			// the last one in iteration order wins.
			if (vendor == 0x1D27 && product >= 0x0600 && product < 0x0610) {
				continue;
			} else if (vendor == 0x2BC5 && product > 0x0400 && product < 0x0410)
			{
				SensorType type = SensorType.NO_DEFINE_TYPE;

				if (product == 0x0401) {
					type = SensorType.ASTRA_TYPE;
				} else if (product == 0x0402) {
					type = SensorType.ASTRA_S_TYPE;
				} else if (product == 0x0403) {
					type = SensorType.ASTRA_PRO_TYPE;
				} else if (product == 0x0404) {
					type = SensorType.ASTRA_MINI_TYPE;
				} else if (product == 0x0405) {
					type = SensorType.ORION_TYPE;
				} else if (product == 0x0406) {
					type = SensorType.HURLEY_TYPE;
				} else if (product == 0x0407) {
					type = SensorType.ASTRA_MINI_S_TYPE;
				}
				sensorType = type;
			} else {
				detectedDevices.remove();
			}
		}
		return currentList;
	}


	public final void requestPermission2(UsbDevice usbdevice, PermissionListener usblistener) {
		// setPackage keeps the broadcast inside this app, and FLAG_MUTABLE lets the system add the
		// device and permission extras that the receiver reads.
		PendingIntent pendingintent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
		// Each request replaces the listener, so only the latest caller hears the answer.
		listener = usblistener;
		UsbManager usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		usbmanager.requestPermission(usbdevice, pendingintent);
	}

	public UsbDeviceManager(Context context) {
		this.context = context;

		try {
			String[] strings = context.getAssets().list("openni");
			int i =0;
			while (i<strings.length){
				String fileName = strings[i];
				InputStream inputStream = this.context.getAssets().open("openni/" + fileName);
				// Any existing copy is deleted first; the asset is then read in one call sized by
				// available() and written whole.
				this.context.deleteFile(fileName);
				OutputStream outputStream = this.context.openFileOutput(fileName, android.content.Context.MODE_PRIVATE);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);
				inputStream.close();
				outputStream.write(buffer);
				outputStream.close();
				i =i+1;
			}
		} catch (IOException e) {
			// IO failures are rethrown unchecked, so construction fails and no receiver is
			// registered.
			throw new RuntimeException(e);
		}

		permissionAction = new StringBuilder().append(context.getPackageName()).append(".USB_PERMISSION").toString();
		this.context.registerReceiver(permissionReceiver, new IntentFilter(permissionAction));
	}

	public final void release() {
		context.unregisterReceiver(permissionReceiver);
	}

	static {
		System.loadLibrary("orbbecusb");
		System.loadLibrary("OpenNI");
		System.loadLibrary("OpenNI.jni");
		System.loadLibrary("XnCore");
		System.loadLibrary("XnFormats");
		System.loadLibrary("XnDDK");
		System.loadLibrary("XnDeviceFile");
		System.loadLibrary("XnDeviceSensorV2");
	}
}
