/*
 * Holds one eagerly built instance in its companion object; refresh keeps no state and only logs
 * the calling context's package name at debug level.
 */
package refresh

import android.content.Context
import app.util.Logger

/**
 * Refresh trigger the call-number hub fires once its history has loaded. What the screen refresh
 * did is not in the sources; it logs the request.
 */
class ScreenRefresher private constructor() {
    companion object {
        private val INSTANCE = ScreenRefresher()

        @JvmStatic
        fun getInstance(): ScreenRefresher = INSTANCE
    }

    fun refresh(context: Context) {
        Logger.debug("ScreenRefresher", "refresh requested by " + context.packageName)
    }
}
