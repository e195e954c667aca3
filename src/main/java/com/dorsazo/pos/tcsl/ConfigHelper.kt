/*
 * Reads and writes a Config under the key "pos_tcsl_config" in KeyValueStore. fetchConfig parks
 * the caller's callback, and the store's task passes the result to didRead, which delivers it once
 * and clears the slot. saveConfig uses the same key and codec, so a saved Config is what a later
 * fetch returns.
 */
package com.dorsazo.pos.tcsl

import app.dorsazo.client.ConfigCallback
import app.dorsazo.client.KeyValueStore
import com.smart.oksocket.core.json
import ashy.earl.common.task.Func2Task
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.JSONObject

class ConfigHelper {

    companion object {
        /**
         * The JSONObject is passed through as a string, and any missing field decodes as an empty
         * string.
         */
        fun fromJson(json: JSONObject): Config {
            return Json.Default.json().decodeFromString(Config.serializer(), json.toString())
        }
    }

    @Serializable
    data class Config(
            @SerialName("center_id")
            @JvmField
            val center_id: String = "",
            @SerialName("shop_id")
            @JvmField
            val shop_id: String = "",
            @SerialName("app_id")
            @JvmField
            val app_id: String = "",
            @SerialName("access_id")
            @JvmField
            val access_id: String = "",
            @SerialName("api_base_url")
            @JvmField
            val api_base_url: String = ""
    )

    /**
     * Holds one pending caller; a second fetchConfig before the first result arrives replaces it,
     * so the first result goes to the newer callback.
     */
    private var callback: ConfigCallback? = null

    /**
     * Clearing after delivery means a later completion with no new fetch reaches nobody.
     */
    private fun didRead(config: Config?, e: Throwable?) {
        callback?.onResult(config, e)
        callback = null
    }

    fun fetchConfig(callback: ConfigCallback) {
        this.callback = callback
        KeyValueStore.getInstance().apply {
            get("pos_tcsl_config", codecOf(Config.serializer()), Func2Task({ c, e -> didRead(c as Config?, e as Throwable?) }, null, null))
        }
    }

    fun saveConfig(config: Config) {
        KeyValueStore.getInstance().apply {
            put("pos_tcsl_config", codecOf(Config.serializer()), config, null)
        }
    }

}
