/*
 * Holds a message to publish (topic, text, qos, retained flag, timestamp) and round-trips it
 * through a flat JSON object whose keys match the property names.
 */
package com.dorsazo.pos.schedule.model.bean

import org.json.JSONObject

/**
 * 离线消息数据类
 */
data class OfflineMessage(
    val topic: String,
    val message: String,
    val qos: Int,
    val retained: Boolean,
    val timestamp: Long
) {
    fun toJsonString(): String {
        val json = JSONObject().apply {
            put("topic", topic)
            put("message", message)
            put("qos", qos)
            put("retained", retained)
            put("timestamp", timestamp)
        }
        return json.toString()
    }

    companion object {
        /**
         * Each key is read with a get call, so a missing key or wrong type throws JSONException
         * instead of giving a default; malformed text throws in the JSONObject constructor.
         */
        fun fromJsonString(jsonString: String): OfflineMessage {
            val json = JSONObject(jsonString)
            return OfflineMessage(
                json.getString("topic"),
                json.getString("message"),
                json.getInt("qos"),
                json.getBoolean("retained"),
                json.getLong("timestamp")
            )
        }
    }
}
