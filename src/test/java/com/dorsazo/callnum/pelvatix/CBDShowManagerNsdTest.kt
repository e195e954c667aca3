// Test: pelvatix_call on a "call" screen as MApplication registers it: CBDShowManager's LAN discovery
// beside the UDP one, NSDClientManager (_ChaBaiDao-LAN-Broadcast._tcp), finds the POS 2.0 plugin;
// its resolved host is polled on port 8999 (the old POS's path) and the calls are published.
package com.dorsazo.callnum.pelvatix

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.dorsazo.data.ScreenInfo
import host.await
import host.awaitPortFree
import host.callsOf
import host.startScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class CBDShowManagerNsdTest {
    @Test
    fun nsdFoundPosIsPolledOnTheOldPort() {
        val type = "_ChaBaiDao-LAN-Broadcast._tcp"
        val calls = callsOf("pelvatix")
        // The port must be free before the POS listens on it, because the discovered host is
        // polled on 8999 and not on the resolved port.
        assertTrue(awaitPortFree(8999))
        val pos = StandInHllPos(mapOf("/saas/kds/getKDSUserInfo/v2" to "{\"code\":\"000\",\"data\":{" +
            "\"called\":[{\"visitorCode\":\"N7\",\"calledTimestamp\":5}],\"unCook\":[]}}"), 8999)
        try {
            // pelvatix_call names a host, but the NSD result below supplies the loopback address
            // that is actually polled.
            startScreen(ScreenInfo(id = 5, name = "call01", shopId = 8, shopName = "shop"),
                mapOf("pelvatix_call" to "{\"hll_ip\":\"pos.hll.example\"}"), "call01")
            // The Robolectric shadow of NsdManager exposes the discovery and resolve listeners the
            // program registered. The test calls those listeners itself to act as the network.
            val nsd = Shadow.extract<ShadowNsdManager>(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager)
            assertTrue(await(20000) { !nsd.getDiscoveryListeners(type).isNullOrEmpty() })
            val found = NsdServiceInfo().apply { serviceName = "hll-plugin"; serviceType = type }
            // Reporting the service as found makes the program ask to resolve it, and that request
            // registers the resolve listener awaited next.
            nsd.getDiscoveryListeners(type)!![0].onServiceFound(found)
            assertTrue(await(5000) { !nsd.getResolveListeners(found).isNullOrEmpty() })
            // The resolved port 1 is not what gets polled: the program polls the loopback host on
            // port 8999.
            nsd.getResolveListeners(found)!![0].onServiceResolved(NsdServiceInfo().apply {
                serviceName = "hll-plugin"; serviceType = type; host = InetAddress.getLoopbackAddress(); port = 1
            })
            assertTrue(await(20000) { calls.isNotEmpty() })
            // The visitorCode N7 from the called list becomes the first value of the first
            // published row.
            assertEquals("N7", calls.last().getJSONObject(0).getJSONArray("values").getString(0))
            assertTrue(pos.asked.contains("/saas/kds/getKDSUserInfo/v2"))
        } finally {
            pos.stop()
        }
    }
}
