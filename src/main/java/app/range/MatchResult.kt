/*
 * Holds a matched group with index-aligned lists of items and clipped ranges.
 */
package app.range

class MatchResult(val value: RangeValues, val matchedRanges: List<RangeItem>, val normalizedRanges: List<TimeRange>)
