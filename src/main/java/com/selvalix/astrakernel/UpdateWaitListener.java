/*
 * Callback that AstraContext's wait methods invoke after each OpenNI update.
 */
package com.selvalix.astrakernel;

public interface UpdateWaitListener 
{
	public void onUpdate();
}
