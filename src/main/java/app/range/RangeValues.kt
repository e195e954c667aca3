package app.range

/**
 * A group of schedule items matched together within [start, end]; among groups the higher
 * priority wins.
 */
class RangeValues(val items: List<RangeItem>, val start: Long, val end: Long, val priority: Int)
