// Placeholder for [12/14] (the NFC driver; its manager is app/device3/NfcManager): only what
// ExternalDeviceService calls. With no NFC driver, init keeps the context and does nothing else.
package com.dorsazo.dknfc;

import android.content.Context;

public class NfcManager {
    private static final NfcManager instance = new NfcManager();
    private Context context;

    public static NfcManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }
}
