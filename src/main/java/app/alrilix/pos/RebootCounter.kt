/*
 * Keeps a reboot count in a private SharedPreferences file opened through App.requireContext. A
 * missing key reads as 0. increment reads the stored value and writes it plus one, and reset
 * writes 0; both use apply, so the disk write happens asynchronously.
 */
package app.alrilix.pos

import android.content.Context
import ashy.earl.common.app.App

abstract class RebootCounter {

    companion object {
        private val prefName = "hey_tea_count_reboot"
        private val rebootCountKey = "reboot_count"

        fun increment() {
            val prefs = App.requireContext().getSharedPreferences(prefName, Context.MODE_PRIVATE)
            val count = getRebootCount() + 1
            prefs.edit().putInt(rebootCountKey, count).apply()
        }

        fun getRebootCount(): Int {
            val prefs = App.requireContext().getSharedPreferences(prefName, Context.MODE_PRIVATE)
            return prefs.getInt(rebootCountKey, 0)
        }

        fun reset() {
            val prefs = App.requireContext().getSharedPreferences(prefName, Context.MODE_PRIVATE)
            prefs.edit().putInt(rebootCountKey, 0).apply()
        }
    }
}
