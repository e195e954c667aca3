// Test: on a dorsazo-jk3288-h a network change makes KeyCallBradcastReceiver open the Ethernet settings
// screen; with the magic-shell stand-in installed, its dialog keeps confirm disabled for an address with a
// block over 255, and a valid address with a prefix-length netmask, gateway and DNS, confirmed, reaches
// the shell's "ethernet" module as an EthernetConfig with those values, and the screen finishes.
package com.dorsazo.ethernetconfig

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import ashy.earl.magicshell.StandInEthernet
import ashy.earl.magicshell.StandInMagicShell
import com.dorsazo.hardware.R
import host.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import shell.client.MagicShellClient

@RunWith(RobolectricTestRunner::class)
class EthernetConfigActivityTest {
    @Test
    fun badAddressRefusedAndValidOneSetInShell() {
        val app = RuntimeEnvironment.getApplication()
        // Installs the magic-shell service and keeps its "ethernet" module so the test can read
        // the config that was applied.
        val ethernet = StandInMagicShell.install(app).modules["ethernet"] as StandInEthernet
        // Waits until the client sees the service, so the later call to the shell has something to
        // reach.
        assertTrue(await { MagicShellClient.getInstance().serviceVersion == StandInMagicShell.VERSION })
        // The receiver acts on this model, so it is set before the broadcast.
        ShadowBuild.setModel("dorsazo-jk3288-h")
        // A connectivity change is what makes KeyCallBradcastReceiver start the settings screen.
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // Waits because the activity may be started after the broadcast returns.
        assertTrue(await { shadowOf(app).peekNextStartedActivity() != null })
        // Takes the started intent off the queue so it can drive the activity below.
        val intent = shadowOf(app).nextStartedActivity
        // setup() runs the activity through create, start and resume, which shows the dialog.
        val activity = Robolectric.buildActivity(EthernetConfigActivity::class.java, intent).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        // A helper that fills one dialog field by its view id.
        fun field(id: Int, text: String) = dialog.findViewById<EditText>(id)!!.setText(text)
        val confirm = dialog.findViewById<Button>(R.id.confirm)!!

        field(R.id.ipAddress, "1.2.3.256")
        // The netmask is written as a prefix length, 24, not in dotted form.
        field(R.id.netmask, "24")
        field(R.id.gateway, "1.2.3.1")
        field(R.id.dns1, "10.0.0.53")
        field(R.id.dns2, "10.0.0.54")
        // The last block of 256 alone keeps confirm disabled, even though every other field is
        // valid.
        assertFalse(confirm.isEnabled)

        field(R.id.ipAddress, "1.2.3.4")
        // Fixing the address re-enables confirm, so validation runs on every edit.
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        // The config is set by the time performClick returns, without any wait.
        val config = ethernet.config!!
        // All five fields reach the shell exactly as typed, including the prefix-length netmask.
        assertEquals(listOf("1.2.3.4", "24", "1.2.3.1", "10.0.0.53", "10.0.0.54"),
            listOf(config.ipAddress, config.netmask, config.gateway, config.dns1, config.dns2))
        // After the config is applied, the settings screen finishes.
        assertTrue(await { activity.isFinishing })
    }
}
