// Test helper: the shop's MQTT broker (moquette) on 127.0.0.1:1883, holding the port's cross-JVM lock.
package host

import io.moquette.broker.Server
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.Properties

/** Starts [broker] with a sensor hub's [payload] retained on [topic], so a later subscription still gets it. */
fun startBroker(broker: Server, topic: String, payload: String) {
    lockPort(1883) // the other MQTT test waits until this test JVM ends
    // Persistence is off, so no retained state survives from another run; anonymous clients are
    // allowed since neither side logs in.
    broker.startServer(Properties().apply {
        put("host", "127.0.0.1"); put("port", "1883")
        put("persistence_enabled", "false"); put("allow_anonymous", "true")
    })
    MqttClient("tcp://127.0.0.1:1883", "sensor-hub", MemoryPersistence()).apply {
        connect()
        // QoS 1 with retained set: the broker keeps the payload for any later subscriber to topic.
        publish(topic, payload.toByteArray(), 1, true)
        disconnect()
    }
}
