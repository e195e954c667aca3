// Test: with persist.sys.enableEsp set, the IoT gateway (started by MApplication through GrantPermissionModule's release)
// scans, connects two stand-in BLE lights, and its LAN API's lightControl switches both, answering their states (503 without trunOn).
package com.dorsazo.iot

import ble.StandInBleLight
import host.await
import host.awaitOwnServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class IotGatewayLightTest {
    private fun lightControl(data: String): String {
        val future = Executors.newSingleThreadExecutor().submit(Callable {
            val conn = URL("http://127.0.0.1:12563/").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.outputStream.use { it.write("{\"method\":\"lightControl\",\"data\":$data}".toByteArray()) }
            (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).use { it.readBytes().toString(Charsets.UTF_8) }
        })
        assertTrue(await { future.isDone })
        return future.get()
    }

    @Test
    fun lightControlSwitchesTheScannedLights() {
        // The host's part: the box's ESP mode, its Bluetooth on, the Bluetooth permissions the program holds, the lights.
        val addresses = listOf("AA:00:00:00:00:01", "AA:00:00:00:00:02")
        val lights = StandInBleLight.plugAll(RuntimeEnvironment.getApplication(), addresses)
        assertTrue(awaitOwnServer(12563))
        // Scanned, connected and read: state 3 (CONNECTED).
        assertTrue(await { addresses.all { a -> ShadowLog.getLogs().any { it.msg == "esp~ state changed: $a - 3" } } })

        val answer = JSONObject(lightControl("{\"trunOn\":true,\"bright\":80,\"temp\":30}"))
        val devices = answer.getJSONObject("data").getJSONArray("devices")
        assertEquals(addresses.map { """{"bleAddress":"$it","turnOn":true,"bright":80,"temp":30}""" }.toSet(),
            (0 until devices.length()).map { devices.getJSONObject(it).toString() }.toSet())
        assertTrue(await { lights.all { it.written() == listOf("ff01=1", "ff02=80", "ff03=30") } })
        val noTrunOn = lightControl("{\"bright\":80}")
        assertTrue(noTrunOn, noTrunOn.contains("\"code\":503") && noTrunOn.contains("trunOn is required!"))
    }
}
