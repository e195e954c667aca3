package com.dorsazo.hardware.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import app.hardware.receiver.DisplayScaleConfig;

/**
 * The radar settings screen SerialConfigActivity opens after switching the CP2102 adapter to the
 * radar rate: shows the radar scale settings UsbManager2 loaded.
 */
public class RadarConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("radar baud " + DisplayScaleConfig.missCount + ", x offset " + DisplayScaleConfig.scaleOffset);
        setContentView(text);
    }
}
