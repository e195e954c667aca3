// Listener for ScreenClient2's config: the whole config and its extra key/value entries.
package app.screen

import com.dorsazo.data.ConfigInfo

/**
 * Neither method has a default body, so every implementer has to override both of them.
 */
interface ConfigListener {
    fun onConfigChanged(config: ConfigInfo)
    fun onConfigExtraInfo(key: String, info: String)
}
