// Test: once the network that IotGateway (started by MApplication through GrantPermissionModule) sees has an IPv4
// address, the gateway registers its LAN API over mDNS: "DorsazoGateway", _dorsazo._tcp, port 12563, on that address.
package com.dorsazo.iot

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import host.await
import host.awaitOwnServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNsdManager
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class IotGatewayMdnsTest {
    @Test
    fun registersTheGatewayOverMdnsOnTheNetworksAddress() {
        val app = RuntimeEnvironment.getApplication()
        // Waits until port 12563 accepts connections, which shows the gateway has started.
        assertTrue(awaitOwnServer(12563))

        // The box leaves its network, then joins a Wi-Fi network with address 192.0.2.5.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Clearing the active network and idling the main looper lets receivers handle the
        // disconnect first. The second broadcast then reports a move from no network to a
        // connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.5/24")) })
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))

        val nsd = Shadow.extract<ShadowNsdManager>(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // The lookup key carries only the service name and type that the gateway is expected to
        // register under.
        val key = NsdServiceInfo().apply { serviceName = "DorsazoGateway"; serviceType = "_dorsazo._tcp" }
        // Registration follows the connectivity broadcast asynchronously, so this polls until a
        // listener has been stored for the key.
        assertTrue(await { nsd.getRegistrationListener(key) != null })
        val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        assertEquals(12563, registered.port)
        // The registered host must be the address taken from the link properties, not the loopback
        // address the server was probed on.
        assertEquals("192.0.2.5", registered.host.hostAddress)
    }
}
