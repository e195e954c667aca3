/*
 * An interface with one property, through which each item reports its span.
 */
package app.range

/**
 * An item of a schedule; normalized is the time range it covers.
 */
interface RangeItem {
    val normalized: TimeRange
}
