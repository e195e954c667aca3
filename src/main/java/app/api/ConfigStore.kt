/*
 * Stores one Config2 as JSON text under the "tcsl_config" key of the private "pos_config"
 * preferences and reads it back. saveConfig overwrites the earlier entry. fetchConfig answers at
 * once on the caller's thread through the callback, always with a null error.
 */
package app.api

import android.content.Context
import app.dorsazo.client.ConfigCallback
import ashy.earl.common.app.App
import org.json.JSONObject

/**
 * Keeps the last TCSL config the server gave this screen in private preferences, so PosConfig can
 * fetch products at start before the server answers again.
 */
class ConfigStore {
    /** One shop's TCSL account: the shop, its center (group) and the access key. */
    data class Config2(
        @JvmField val shopId: String = "",
        @JvmField val centerId: String = "",
        @JvmField val accessKey: String = "",
    ) {
        /**
         * The keys shop_id, center_id and access_key are shared with fromJson and with the
         * "tcsl_config" object that ScreenConfigApi parses.
         */
        fun toJson(): JSONObject = JSONObject().put("shop_id", shopId).put("center_id", centerId)
            .put("access_key", accessKey)

        companion object {
            // optString gives "" for a missing key, so a partial object yields empty fields rather
            // than an exception.
            @JvmStatic
            fun fromJson(json: JSONObject) = Config2(json.optString("shop_id"), json.optString("center_id"),
                json.optString("access_key"))
        }
    }

    /**
     * The getter looks the preferences up again on each access through App.requireContext(), so an
     * App context must exist before either method runs.
     */
    private val prefs get() = App.requireContext().getSharedPreferences("pos_config", Context.MODE_PRIVATE)

    fun saveConfig(config: Config2) {
        // apply() writes to disk in the background but updates the in-memory copy first, so an
        // immediate fetchConfig already sees the new value.
        prefs.edit().putString("tcsl_config", config.toJson().toString()).apply()
    }

    /** The saved config, or null when none was saved. */
    fun fetchConfig(callback: ConfigCallback) {
        val saved = prefs.getString("tcsl_config", "")
        // A missing or empty entry gives null. Text that is not a JSON object makes the JSONObject
        // constructor throw before the callback is reached.
        callback.onResult(if (saved.isNullOrEmpty()) null else Config2.fromJson(JSONObject(saved)), null)
    }
}
