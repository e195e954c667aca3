package com.dorsazo.ethernetconfig;

import android.app.Activity;
import android.os.Bundle;

/**
 * The Ethernet settings screen KeyCallBradcastReceiver opens; its dialog
 * (EthernetConfigDialog) is joined by the part that brings that dialog in.
 */
public class EthernetConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
