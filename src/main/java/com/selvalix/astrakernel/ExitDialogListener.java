/*
 * Dialog configuration for fatal OpenNI errors. It holds the message, title and button text that
 * AstraContext passes in, and its button ends the whole process with System.exit(0); the
 * AstraContext argument is not stored.
 */
package com.selvalix.astrakernel;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogConfig  
{

	public ExitDialogListener(AstraContext context, String openniErrorText, String warningTitle, String exitText) 
	{
		this.message = openniErrorText;
		this.title = warningTitle;
		this.buttonText = exitText;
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
		System.exit(0);
	}
}
