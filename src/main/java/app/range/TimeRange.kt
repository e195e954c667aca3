/*
 * Start and end epoch milliseconds with a range mode, serialized under a fixed name.
 */
package app.range

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("com.dorsazo.server.base.range.Range")
class TimeRange(val start: Long, val end: Long, val mode: Int) : RangeItem {
    /**
     * Not serialized; a range is its own normalized form.
     */
    @Transient
    override val normalized: TimeRange = this

    companion object {
        // Mode 5: fixed date
        private val DEFAULT_RANGE = TimeRange(0, 0, 5)
    }
}
