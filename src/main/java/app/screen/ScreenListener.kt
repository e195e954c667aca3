// Listener for ScreenClient2's screen info, fetch state and on/off lists; every method has an
// empty default (ScreenListenerDefaults), so an implementer overrides only what it needs.
package app.screen

import com.dorsazo.data.OnOffs
import com.dorsazo.data.ScreenFetchState
import com.dorsazo.data.ScreenInfo

interface ScreenListener {
    fun onScreenInfoChanged(info: ScreenInfo, apiStr: String) {
        // Hands this listener and the arguments to ScreenListenerDefaults; an override that does
        // not call super skips that default completely.
        ScreenListenerDefaults.defaultScreenInfoChanged(this, info, apiStr)
    }

    fun onScreenFetchStateChanged(state: ScreenFetchState) {
        // Same pattern as above: the default passes this, so ScreenListenerDefaults receives the
        // listener it is running for.
        ScreenListenerDefaults.defaultFetchStateChanged(this, state)
    }

    fun onOnOffChanged(onOffs: List<OnOffs>) {
        ScreenListenerDefaults.defaultOnOffChanged(this, onOffs)
    }
}
