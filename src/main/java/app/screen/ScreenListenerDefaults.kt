/*
 * Provides empty default handlers for the three ScreenListener callbacks as static methods that
 * Java can call; each one ignores its arguments and does nothing.
 */
package app.screen

import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo

abstract class ScreenListenerDefaults {
    companion object {
        @JvmStatic
        fun defaultScreenInfoChanged(listener: ScreenListener, info: ScreenInfo, apiStr: String) {

        }

        @JvmStatic
        fun defaultFetchStateChanged(listener: ScreenListener, state: ScreenFetchState) {

        }

        @JvmStatic
        fun defaultOnOffChanged(listener: ScreenListener, onOffs: List<OnOffs>) {

        }
    }
}
