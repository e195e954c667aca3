// Test: a sensor message on the shop's MQTT topic reaches FlowMqttHelper's listener through MQTTService (broker: moquette on 127.0.0.1).
package com.dorsazo.pos.schedule.controller

import host.await
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.dorsazo.pos.schedule.controller.service.MQTTService
import com.dorsazo.pos.schedule.model.bean.AuthData
import com.dorsazo.pos.schedule.model.bean.HKPersonData
import io.moquette.broker.Server
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class FlowMqttHelperTest {
    /**
     * The MQTT broker for the test, stopped after it.
     */
    private val broker = Server()


    @After
    fun stopBroker() {
        broker.stopServer()
    }

    @Test
    fun sensorMessageReachesListener() {
        // The code's broker host and the cloud's host resolve to 127.0.0.1.
        System.setProperty("netcore.loopback.hosts", "heatmap-mqtt.example,heatmap-backend.restaurant.example")
        // Retained, so the service's later subscription still gets it.
        host.startBroker(broker, "heatmap/sensor/person_change/s",
            """{"storeCode":"s","timestamp":1,"sensors":[{"deviceSerial":"S1","deviceType":"hk","personCount":3}]}""")

        // Listener callbacks can come from other threads, so the test reads what they set through
        // AtomicReference.
        val received = AtomicReference<List<HKPersonData>>()
        val connected = AtomicReference<Boolean>()
        val helper = FlowMqttHelper.getInstance()
        helper.setListener(object : FlowMqttHelper.MessageListener {
            override fun onSensorDataUpdated(dataList: List<HKPersonData>) { received.set(dataList) }
            override fun onNoPermission() {}
            override fun onConnectionChanged(isConnected: Boolean) { connected.set(isConnected) }
        })
        // Store code "s" matches both the topic suffix and the payload's storeCode.
        TableDataStore.getInstance().updateTable("s", "Shop", "screen-1")
        // start takes the auth data and the table data updated just before, so the call must come
        // after updateTable.
        helper.start(AuthData("u", "p", "device-1", "t"), TableDataStore.getInstance().getTableData())

        // The host's part: MQTTManager's bindService gets the service's binder.
        val app = RuntimeEnvironment.getApplication()
        // The service is created by Robolectric, and its binder is registered for bindService to
        // its component, so the helper's bind is answered without a real service.
        val service = Robolectric.buildService(MQTTService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MQTTService::class.java), service.onBind(Intent()))

        // A 15 s cap covers the connection, the subscription and the delivery of the retained
        // message.
        assertTrue(await(15000) { received.get() != null })
        assertEquals(true, connected.get())
        // The fields come from the payload: type "hk", serial "S1", store "s", count 3 and
        // timestamp 1.
        assertEquals(listOf(HKPersonData("hk", "S1", "s", 3, 1)), received.get())
    }
}
