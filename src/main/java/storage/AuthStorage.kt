/*
 * Stores one JSON string under the key auth_data in the private auth_storage preferences; load
 * reads it back and save replaces it.
 */
package storage

import android.content.Context
import ashy.earl.common.app.App

/**
 * The last login reply (AuthData as JSON) in shared preferences; "" when none was saved.
 */
object AuthStorage {
    private fun prefs() = App.requireContext().getSharedPreferences("auth_storage", Context.MODE_PRIVATE)

    /**
     * Kotlin sees getString as nullable, so the elvis turns a null into "" and callers never get
     * null.
     */
    fun load(): String = prefs().getString("auth_data", "") ?: ""

    fun save(json: String) {
        // apply writes to disk in the background, but a load right after already sees the new
        // value in memory.
        prefs().edit().putString("auth_data", json).apply()
    }
}
