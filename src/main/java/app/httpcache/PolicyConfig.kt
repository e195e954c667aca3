/*
 * Carries the serializable settings for periodic policy downloads and checks whether they are
 * usable, while getDefault returns one shared default instance.
 */
package app.httpcache

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.dorsazo.pos.star.Config")
data class PolicyConfig(val updateGap: Long = 0, val url: String = "", var key: String = "", var iv: String = "", val lastUpdate: Long = 0, val info: String = PolicyConfig.KEY_INFO) {
    override fun toString(): String =
        "Config(updateGap=$updateGap, url=$url, key=$key, iv=$iv, lastUpdate=$lastUpdate, info=$info)"

    /**
     * Needs a gap of at least 10 and an http or https URL, so the all-default instance is never
     * valid.
     */
    fun isValid(): Boolean =
        updateGap >= 10 && url.isNotEmpty() && (url.startsWith("http://") || url.startsWith("https://"))

    companion object {
        private const val KEY_INFO = ""

        private val DEFAULT = PolicyConfig()

        fun getDefault(): PolicyConfig = DEFAULT
    }
}
