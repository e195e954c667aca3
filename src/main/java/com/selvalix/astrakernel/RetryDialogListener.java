/*
 * Configures the device-not-found dialog, whose button rescans USB devices and asks for permission
 * again. Its click handler works directly on AstraContext's fields (startupConfig, dialog,
 * usbManager, usbDevices and instance), so it only works with the dialog that AstraContext created
 * from it.
 */
package com.selvalix.astrakernel;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;

import java.lang.reflect.Field;

final class RetryDialogListener implements DialogConfig  
{

	public RetryDialogListener(AstraContext owner,
			String deviceNotFoundText, String warningTitle, String confirmText) 
	{
		this.owner = owner;
		this.message = deviceNotFoundText;
		this.title = warningTitle;
		this.buttonText = confirmText;
	}
	private String message;
	private String title;
	private String buttonText;
	@Override
	public final String getMessage()
	{
		return this.message;
	}
	@Override
	public final String getTitle()
	{
		return this.title;
	}
	@Override
	public final String getButtonText()
	{
		return this.buttonText;
	}
	@Override
	public final void onClick(DialogInterface arg0, int arg1)
	{
		// With behavior text "1" the button does nothing beyond the normal click and no rescan
		// happens.
		if (0 == owner.startupConfig.getBehaviorText().compareTo("1")) {
			return;
		}

		//dismiss dialog without close it
		Field field = null;
		try {
			field = owner.dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Rescans and stores the result in the owner. When nothing is found, the private mShowing
		// flag is set to false. When a device is found, the flag is set to true and permission is
		// requested for the first one.
		owner.usbDevices = owner.usbManager.listUsbDevices();
		if (owner.usbDevices.isEmpty()) {
			try {  
				field.set(owner.dialog, false); 
			} catch (Exception e) {  
				e.printStackTrace();  
			}  
			return;					
		} 
		try {  
			if (field != null) {
				field.set(owner.dialog, true);
			}
			owner.usbManager.requestPermission2(owner.usbDevices.values().toArray(new UsbDevice[0])[0], owner.instance);
		} catch (Exception e) {  
			e.printStackTrace();  
		}  
	}
	private AstraContext owner;
}
