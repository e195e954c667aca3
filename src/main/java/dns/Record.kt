/*
 * Holds one parsed answer: its value, numeric record type, ttl and timestamp.
 */
package dns

data class Record(
    @JvmField val value: String,
    @JvmField val type: Int,
    @JvmField val ttl: Int,
    val timeStamp: Long
) {
    companion object
}
