/*
 * Holds one eagerly built instance in its companion object; refresh keeps no state and only logs
 * the calling context's package name at debug level.
 */
package refresh

import android.content.Context
import app.util.Logger

/**
 * Refresh trigger the call-number hub fires once its history has loaded. What the config refresh
 * did is not in the sources; it logs the request.
 */
class ConfigRefresher private constructor() {
    companion object {
        private val INSTANCE = ConfigRefresher()

        @JvmStatic
        fun getInstance(): ConfigRefresher = INSTANCE
    }

    fun refresh(context: Context) {
        Logger.debug("ConfigRefresher", "refresh requested by " + context.packageName)
    }
}
