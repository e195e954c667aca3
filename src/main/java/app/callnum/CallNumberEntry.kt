package app.callnum

/**
 * A called number and when it was called (epoch ms); CallNumberServer expires entries by time.
 */
data class CallNumberEntry(val number: String, val time: Long)
