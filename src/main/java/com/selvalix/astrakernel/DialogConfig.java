/*
 * Dialog text plus a click handler, which AstraContext.createDialog turns into an alert dialog.
 */
package com.selvalix.astrakernel;

import android.content.DialogInterface;

public interface DialogConfig extends DialogInterface.OnClickListener
{
	public String getButtonText();
	public String getMessage();
	public String getTitle();
}
