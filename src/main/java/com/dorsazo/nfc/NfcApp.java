/*
 * Application entry point that sets App's context, installs MagicShellClient, and enables
 * MyKeyEventService as an accessibility service once the shell client reports state 3.
 */
package com.dorsazo.nfc;

import android.app.Application;

import ashy.earl.common.app.App;

import app.util.RemoteServiceClient;
import shell.client.MagicShellClient;
import shell.client.SettingsModule;

@Deprecated
public class NfcApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run first, because singletons such as CameraDeviceManager read App.getAppContext()
        // in their field initializers.
        App.setContext(this);
        MagicShellClient.getInstance().install(this);
        MagicShellClient.getInstance().addStateListener(new RemoteServiceClient.StateListener() {
            @Override
            public void onStateChanged(int state) {
                // Other states are ignored. Each time state 3 is reported, enabling is requested
                // again.
                if (state != 3) {
                    return;
                }
                SettingsModule.getInstance().setAccessibilityServiceEnabled(NfcApp.this, true, MyKeyEventService.class);
            }
        });
    }
}
