/*
 * Broadcast receiver that applies layout updates to a GlobalOSDService. registerAction subscribes
 * it to one action. Each matching broadcast carries an int array that moves the tracking view,
 * sets the screen size and wakes a thread waiting on the service's updateLock.
 */
package com.selvalix.astrastartlibs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

public final class StatusReceiver extends BroadcastReceiver {
    private StatusReceiver selfReceiver;
    private Context context;
    private GlobalOSDService service;

    public StatusReceiver(GlobalOSDService service, Context context) {
        super();
        this.service = service;
        this.context = context;
        this.selfReceiver = this;
    }

    public final void registerAction(String action) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        this.context.registerReceiver(this.selfReceiver, intentFilter);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int[] status = intent.getIntArrayExtra("UpdateStatus");
        // Missing or short arrays are ignored. For example, {100, 50, 1920, 1080} moves the view
        // to 100,50 and makes TrackingView measure itself at 1920 by 1080.
        if (status == null || status.length < 4) {
            return;
        }
        GlobalOSDService.updateStatus = status;
        GlobalOSDService.setWindowPosition(GlobalOSDService.updateStatus[0], GlobalOSDService.updateStatus[1]);
        ((WindowManager) this.service.getSystemService("window")).updateViewLayout(this.service.trackingView, GlobalOSDService.layoutParams);
        GlobalOSDService.setScreenSize(GlobalOSDService.updateStatus[2], GlobalOSDService.updateStatus[3]);
        // The flag is set before notify, so a thread woken from updateLock can check it at once.
        this.service.updated = true;
        synchronized (this.service.updateLock) {
            this.service.updateLock.notify();
        }
    }
}
