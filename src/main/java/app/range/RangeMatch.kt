/*
 * Records a match time; priority is 1 for range ends, 2 for starts.
 */
package app.range

class RangeMatch(val time: Long, private val priority: Int, private val values: RangeValues, private val value: RangeItem, private val normalizedRange: TimeRange) {
    companion object
}
