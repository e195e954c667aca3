// Test: EthernetConfigDialog keeps confirm disabled for an address with a block over 255 and, for a valid
// address with a prefix-length netmask, enables it and on confirm saves the fields to its IpSettingsCallback.
package com.dorsazo.ethernetconfig

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.dorsazo.hardware.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EthernetConfigDialogTest {
    @Test
    fun badAddressRefusedAndValidOneSaved() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val saved = ArrayList<String>()
        val dialog = EthernetConfigDialog(activity, false, object : IpSettingsCallback {
            override fun setIpAddress(ipAddress: String) { saved.add("ip=$ipAddress") }
            override fun setNetmask(netmask: String) { saved.add("mask=$netmask") }
            override fun setGateway(gateway: String) { saved.add("gw=$gateway") }
            override fun setDns1(dns1: String) { saved.add("dns1=$dns1") }
            override fun setDns2(dns2: String) { saved.add("dns2=$dns2") }
        })
        var confirmed = false
        dialog.setListener { confirmed = true }
        dialog.show()
        fun field(id: Int, text: String) = dialog.findViewById<EditText>(id)!!.setText(text)
        val confirm = dialog.findViewById<Button>(R.id.confirm)!!

        field(R.id.ipAddress, "1.2.3.256")
        field(R.id.netmask, "24")
        field(R.id.gateway, "1.2.3.1")
        field(R.id.dns1, "8.8.8.8")
        assertFalse(confirm.isEnabled)

        field(R.id.ipAddress, "1.2.3.4")
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertEquals(listOf("ip=1.2.3.4", "mask=24", "gw=1.2.3.1", "dns1=8.8.8.8", "dns2="), saved)
        assertTrue(confirmed)
        assertFalse(dialog.isShowing)
    }
}
