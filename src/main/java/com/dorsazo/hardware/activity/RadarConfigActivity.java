/*
 * Builds the shelf view in code and makes it the whole screen. Its size, layer count, column count
 * and level map are read from DisplayScaleConfig's static state when the activity is created.
 */
package com.dorsazo.hardware.activity;

import android.app.Activity;
import android.os.Bundle;

import app.hardware.receiver.DisplayScaleConfig;
import com.dorsazo.hardware.view.ShelfView;

/**
 * The radar settings screen SerialConfigActivity opens after switching the CP2102 adapter to the
 * radar rate: the shelf the radar watches (area, layers, columns and level map UsbManager2
 * loaded). The radar's points (ReceiverDataTask's local action.radar.coordinate broadcast) carry
 * their coordinates under keys the first commit leaves blank, so the marker is not moved.
 */
public class RadarConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShelfView shelfView = new ShelfView(this, null);
        // rawMax is passed as the width and rawMin as the height, in that order.
        shelfView.setTrueWidthHeight2(DisplayScaleConfig.rawMax, DisplayScaleConfig.rawMin);
        shelfView.setLayers(DisplayScaleConfig.rawMid);
        // rawMid sets the layer count and scale sets the column count.
        shelfView.setclumn(DisplayScaleConfig.scale);
        shelfView.setData(DisplayScaleConfig.getLevelMap());
        setContentView(shelfView);
    }
}
