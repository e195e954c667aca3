package com.dorsazo.hardware.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.hardware.receiver.DisplayScaleConfig;
import com.dorsazo.hardware.view.ShelfView;

/**
 * The radar settings screen SerialConfigActivity opens after switching the CP2102 adapter to the
 * radar rate: the shelf the radar watches (area, layers, columns and level map UsbManager2
 * loaded), with the marker at each point the radar reports (ReceiverDataTask's local
 * action.radar.coordinate broadcast).
 */
public class RadarConfigActivity extends Activity {
    private ShelfView shelfView;

    private final BroadcastReceiver coordinateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            shelfView.setMarker(intent.getFloatExtra("x", 0), intent.getFloatExtra("y", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shelfView = new ShelfView(this, null);
        shelfView.setTrueWidthHeight2(DisplayScaleConfig.rawMax, DisplayScaleConfig.rawMin);
        shelfView.setLayers(DisplayScaleConfig.rawMid);
        shelfView.setclumn(DisplayScaleConfig.scale);
        shelfView.setData(DisplayScaleConfig.getLevelMap());
        setContentView(shelfView);
        LocalBroadcastManager.getInstance(this).registerReceiver(coordinateReceiver, new IntentFilter("action.radar.coordinate"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(coordinateReceiver);
        super.onDestroy();
    }
}
