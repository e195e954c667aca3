/*
 * Receives broadcasts and, only when the action is the status action, reads an integer status
 * extra and passes it to the shared doorset manager. Any other action is logged and then ignored.
 */
package com.dorsazo.callnumzigbee.broadcast;

import hardware.HardwareLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import zigbee.ReceiverConstants;
import app.doorset.DoorsetManager;

public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        HardwareLog.logInfo(ReceiverConstants.TAG, "MyReceiver");
        if (ReceiverConstants.ACTION_STATUS.equals(intent.getAction())) {
            // A broadcast without the status extra is treated as status 1.
            int status = intent.getIntExtra(ReceiverConstants.EXTRA_STATUS, 1);
            HardwareLog.logInfo(ReceiverConstants.TAG, "MyReceiver is ok status = " + status);
            DoorsetManager.getInstance().updateStatus(status);
        }
    }

}
