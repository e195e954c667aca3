/*
 * Shows the dialog without a layout of its own. The one EthernetConfig object goes both to the
 * dialog, which fills it, and to the confirm listener. So what the shell receives is whatever the
 * dialog wrote into it.
 */
package com.dorsazo.ethernetconfig;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import ethernet.EthernetConfig;
import shell.client.EthernetClient;

/**
 * The Ethernet settings screen KeyCallBradcastReceiver opens: it shows EthernetConfigDialog, hands
 * the confirmed address to the shell's "ethernet" module and finishes when the dialog goes.
 */
public class EthernetConfigActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EthernetConfig config = new EthernetConfig();
        EthernetConfigDialog dialog = new EthernetConfigDialog(this, false, config);
        dialog.setListener(new EthernetConfigDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // This runs only on confirm and passes the filled config to the shell's Ethernet
                // client.
                EthernetClient.getInstance().setConfiguration(config);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Finishes on every dismissal, confirmed or cancelled, so the activity never stays
                // open without its dialog.
                finish();
            }
        });
        dialog.show();
    }
}
