// Test: MApplication's screen listener hands the screen's shop (7, "Lobby shop", screen 42) to TableDataStore; AuthHelper
// logs in at the heat-map backend stand-in (HTTPS, its root CA handed out by the companion stand-in's netcore module),
// saves the reply and notifies PeopleFlowHelper, which polls the shop's areas and sensors with the token and, once
// FlowMqttHelper is on the broker (moquette on 127.0.0.1), classifies the areas from the counts an MQTT message brings.
package com.dorsazo.pos.schedule.controller

import android.content.ComponentName
import android.content.Intent
import app.netcore.StandInNetCoreModule
import app.screen.StandInScreenModule
import com.dorsazo.data.ScreenInfo
import com.dorsazo.pos.schedule.StandInHeatmapBackend
import com.dorsazo.pos.schedule.controller.service.MQTTService
import host.await
import io.moquette.broker.Server
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import storage.AuthStorage
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class PeopleFlowHelperTest {
    private val broker = Server()
    /**
     * The backend serves HTTPS on 8080. Its sensor reply gives S1 a count of 2 out of 20, a ratio
     * of 0.1, so only the MQTT count of 13 (0.65) can put the area in the red list.
     */
    private val backend = StandInHeatmapBackend(8080, mapOf(
        "/api/device/register" to """{"username":"u","password":"p","deviceId":"device-1","token":"tok-9"}""",
        "/api/store/getAreasByStoreCode" to """[{"id":1,"areaName":"A","sensorSnList":["S1"],"personMax":"20"}]""",
        "/api/haikang/sensors" to """[{"type":"hk","device_serial":"S1","hk_store_code":"7","person_count":2,"timestamp":1}]""",
        "/api/zhenTong/sensors" to "[]",
        "/api/store/queryByCode" to """{"floorPlanUrl1":"/p/1.png"}"""))

    @After
    fun stop() {
        backend.stop()
        broker.stopServer()
    }

    @Test
    fun mqttSensorCountsClassifyTheShopsAreas() {
        // Both the backend host and the broker host must resolve to 127.0.0.1.
        System.setProperty("netcore.loopback.hosts", "heatmap-backend.restaurant.example,heatmap-mqtt.example")
        // Retained, so the service's later subscription still gets it: 13 of the area's 20 is red.
        host.startBroker(broker, "heatmap/sensor/person_change/7",
            """{"storeCode":"7","timestamp":2,"sensors":[{"deviceSerial":"S1","deviceType":"hk","personCount":13}]}""")
        // Results may arrive from other threads, hence the synchronized list.
        val results = Collections.synchronizedList(ArrayList<JSONObject>())
        // The listener's argument is nullable, and the test requires it to be non-null.
        PeopleFlowHelper.instance.addListener { results.add(JSONObject(it!!)) }

        val app = RuntimeEnvironment.getApplication()
        // The backend's root CA is handed out under "heatmap-root" so its HTTPS connection can be
        // verified.
        val netcore = StandInNetCoreModule().apply { files["heatmap-root"] = backend.rootCa }
        val screen = StandInScreenModule().apply {
            screenInfo = ScreenInfo(id = 42, name = "lobby", shopId = 7, shopName = "Lobby shop")
            screenApi = "lobby"
        }
        // Installing the modules hands the screen's shop 7 to the program, which starts the login
        // and the polling.
        StandInNetCoreModule.install(app, 20030000, netcore, mapOf("screen" to screen))
        // The host's part: MQTTManager's bindService gets the service's binder.
        val service = Robolectric.buildService(MQTTService::class.java).create().get()
        // bindService to MQTTService's component is answered with the binder of the service
        // created just above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MQTTService::class.java), service.onBind(Intent()))

        // A 20 s cap: the login, the polling and the MQTT delivery all have to finish before a red
        // area appears.
        assertTrue(await(20000) { results.any { it.getJSONObject("data").getJSONArray("redList").length() == 1 } })
        val result = results.first { it.getJSONObject("data").getJSONArray("redList").length() == 1 }
        // personReal is the MQTT count, 13, carried as a string.
        assertEquals("13", result.getJSONObject("data").getJSONArray("redList").getJSONObject(0).getString("personReal"))
        assertEquals("Lobby shop", result.getString("shopName"))
        // The registration reply, with token tok-9, must have been saved in AuthStorage.
        assertTrue(AuthStorage.load().contains("\"token\":\"tok-9\""))
        // Each request is recorded as path and query, then the Bearer token. store_code=7 comes
        // from the screen's shopId. The failure message lists every recorded request.
        assertTrue(backend.requests.toString(), backend.requests.contains("/api/haikang/sensors?store_code=7 Bearer tok-9"))
    }
}
