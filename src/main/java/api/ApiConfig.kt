/*
 * Holds one process-wide MQTT config, and @Volatile makes each replacement visible to other
 * threads at once.
 */
package api

import com.dorsazo.pos.schedule.model.bean.MQTTConfig

/**
 * The MQTT settings FlowMqttHelper writes and MQTTService reads when it (re)connects.
 */
object ApiConfig {
    @Volatile
    var mqttConfig: MQTTConfig = MQTTConfig()
}
