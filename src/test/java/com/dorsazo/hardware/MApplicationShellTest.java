// Test: once the shell app is ready (state 3), MApplication enables MyKeyEventService as an
// accessibility service through the shell's settings module.
package com.dorsazo.hardware;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import ashy.earl.magicshell.StandInMagicShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MApplicationShellTest {
    @Test
    public void readyShellEnablesKeyEventService() {
        Application app = RuntimeEnvironment.getApplication();
        StandInMagicShell.install(app);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("com.dorsazo.hardware/com.dorsazo.nfc.MyKeyEventService",
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
    }
}
