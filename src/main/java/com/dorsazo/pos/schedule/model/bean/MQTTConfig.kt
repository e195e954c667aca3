/*
 * Carries MQTT client connection settings: client id, credentials and topic are nullable, while
 * the server, session, timing and in-flight fields are non-null with fixed defaults.
 */
package com.dorsazo.pos.schedule.model.bean

data class MQTTConfig(
    val clientId: String? = "",
    val username: String? = "",
    val password: String? = "",
    val topic: String? = "",
    val serverUri: String = "tcp://heatmap-mqtt.example:1883",
    val cleanSession: Boolean = true,
    val connectionTimeout: Int = 10,
    val keepAliveInterval: Int = 20,
    val autoReconnect: Boolean = false,
    val maxInflight: Int = 100
) {
    companion object
}
