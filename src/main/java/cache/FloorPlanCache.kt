/*
 * Keeps one URL under a fixed key in a private preferences file and reads it fresh on each call;
 * save uses apply(), so the disk write happens in the background.
 */
package cache

import android.content.Context
import ashy.earl.common.app.App

/**
 * The last floor-plan image URL in shared preferences; "" when none was saved.
 */
object FloorPlanCache {
    private fun prefs() = App.requireContext().getSharedPreferences("floor_plan_cache", Context.MODE_PRIVATE)

    fun load(): String = prefs().getString("floor_plan_url", "") ?: ""

    fun save(url: String) {
        prefs().edit().putString("floor_plan_url", url).apply()
    }
}
