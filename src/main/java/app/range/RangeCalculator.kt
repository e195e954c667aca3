package app.range

import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * 内容排期计算器
 *
 * Range modes: 1 daily, 2 weekly, 3 monthly, 4 yearly, 5 fixed date.
 */

class RangeCalculator {

    /**
     * Every helper reassigns the zone and time of this Calendar, so no state carries between
     * calls. ThreadLocal gives each thread its own instance.
     */
    private val calendars = object : ThreadLocal<Calendar>() {
        override fun initialValue(): Calendar {
            return Calendar.getInstance(shanghai, Locale.CHINA)
        }
    }

    private var timeZone = shanghai

    private val calendar: Calendar
        get() {
            return calendars.get()!!
        }

    private fun addEndMatches(out: MutableCollection<RangeMatch>, result: MatchResult) {
        for (i in result.matchedRanges.indices) {
            out.add(RangeMatch(result.normalizedRanges[i].end, 1, result.value, result.matchedRanges[i], result.normalizedRanges[i]))
        }
    }

    private fun addStartMatches(out: MutableCollection<RangeMatch>, result: MatchResult) {
        for (i in result.matchedRanges.indices) {
            out.add(RangeMatch(result.normalizedRanges[i].start, 2, result.value, result.matchedRanges[i], result.normalizedRanges[i]))
        }
    }

    /**
     * Compares seconds of day on the Shanghai clock. For example, a start of 22:00 (79200) and an
     * end of 06:00 (21600) gives false.
     */
    private fun isTimeOfDayOrdered(start: Long, end: Long): Boolean {
        val cal = calendar
        cal.timeZone = shanghai
        cal.timeInMillis = start
        val startTimeOfDay = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)
        cal.timeInMillis = end
        val endTimeOfDay = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND)
        return startTimeOfDay <= endTimeOfDay
    }

    /**
     * Weekly and daily steps subtract fixed milliseconds, so the wall-clock hour may drift across
     * DST until adjustForDst restores it.
     */
    private fun shiftBackward(mode: Int, t0: Long, t: Long, timeZone: TimeZone): Long {
        val c = calendar
        c.timeZone = timeZone
        c.timeInMillis = t
        when (mode) {
            4 /* yearly */ -> c.add(Calendar.YEAR, -1)
            3 /* monthly */ -> addMonthKeepingDay(c, t, -1)
            2 /* weekly */ -> c.timeInMillis = t - 604800000L
            1 /* daily */ -> c.timeInMillis = t - 86400000L
            else -> c.timeInMillis = t
        }
        return adjustForDst(t0, c.timeInMillis, timeZone)
    }

    private fun shiftForward(mode: Int, t0: Long, t: Long, timeZone: TimeZone): Long {
        val c = calendar
        c.timeZone = timeZone
        c.timeInMillis = t
        when (mode) {
            4 /* yearly */ -> c.add(Calendar.YEAR, 1)
            3 /* monthly */ -> addMonthKeepingDay(c, t, 1)
            2 /* weekly */ -> c.timeInMillis = t + 604800000L
            1 /* daily */ -> c.timeInMillis = t + 86400000L
            else -> c.timeInMillis = t
        }
        return adjustForDst(t0, c.timeInMillis, timeZone)
    }

    private fun addMonthKeepingDay(c: Calendar, t: Long, step: Int) {
        val day = c[Calendar.DAY_OF_MONTH]
        var months = step
        c.add(Calendar.MONTH, months)
        while (c[Calendar.DAY_OF_MONTH] != day) {
            months += step
            c.timeInMillis = t
            c.add(Calendar.MONTH, months)
        }
    }

    /***
     * @param r Range to be clipped
     * @param t Base time to be compared
     * @param min Minimum bound of the effective time
     * @param max Maximum bound of the effective time
     * @param forward true to look up the coming range, false for the previous range, null for the range around the base time
     * @return Range clipped within the effective time and relative to the base time
     */

    private fun clipRange(r: TimeRange, t: Long, min: Long, max: Long, forward: Boolean?): TimeRange? {
        // Ranges are resolved around the effective window, so a t outside it is pulled to the
        // nearer bound.
        var base = t
        if (min > 0 && min > t) { // If not reach the begin
            base = min
        } else if (max > 0 && max < t) { // If passed the end
            base = max
        }
        var start = resolveTime(r.start, r.mode, base)
        var end = resolveTime(r.end, r.mode, base)
        // resolveTime gives -1 only for an unknown mode or for a monthly day missing from the base
        // month.
        if (start == -1L || end == -1L) {
            // Only monthly ranges may miss their day in some months
            if (r.mode != 3) {
                return null
            }
            if (forward == null) {
                // Not allow to clip the forward or backward
                return null
            }
            // 28 days
            val forwardStep: Long = if (forward) {
                // 28 days is shorter than any month, so each step lands in the same or the next
                // month. For example, the 31st sought from February resolves in March.
                2419200000L
            } else {
                -2419200000L
            }
            // Trying to shift the month to lookup the nearest match
            var shifted = base
            while (start == -1L || end == -1L) {
                shifted += forwardStep
                start = resolveTime(r.start, r.mode, shifted)
                end = resolveTime(r.end, r.mode, shifted)
            }
        }
        // The one-day shift applies only when the end's time of day is not after the start's, e.g.
        // 22:00 to 06:00. Equal times of day give a range one day long.
        if (end <= start) {
            // The range crosses the day: shift the end to the next day
            val nextDayEnd = if (isTimeOfDayOrdered(r.end, r.start)) shiftForward(1, r.end, end, timeZone) else end
            // One day can be too little, e.g. a weekly range ending on an earlier weekday. In that
            // case the end advances by a whole period.
            end = if (nextDayEnd <= start) { // Still crossed the start?
                // Shift the end by the range mode instead
                shiftForward(r.mode /* range mode */, r.end, end, timeZone)
            } else {
                nextDayEnd
            }
        }

        // The start and end clipped to the effective time range, used for the comparison only
        val clippedStart = if (min > 0) Math.max(start, min) else start
        val clippedEnd = if (max > 0) Math.min(end, max) else end
        // The clipped bounds decide whether this occurrence fits. Forward needs one starting after
        // t, backward needs one ending at or before t, and null needs one already started by t.
        if (forward == true && t >= clippedStart) {
            // Forward the range to look up the coming range
            start = shiftForward(r.mode /* range mode */, r.start, start, timeZone)
            end = shiftForward(r.mode /* range mode */, r.end, end, timeZone)
        } else if (forward == false && t < clippedEnd) {
            // Backward the range to look up the previous range
            start = shiftBackward(r.mode /* range mode */, r.start, start, timeZone)
            end = shiftBackward(r.mode /* range mode */, r.end, end, timeZone)
        } else if (forward == null && t < clippedStart) {
            // Backward the range to look up the previous range
            start = shiftBackward(r.mode /* range mode */, r.start, start, timeZone)
            end = shiftBackward(r.mode /* range mode */, r.end, end, timeZone)
        }
        if (min > 0) {
            // Then clip the start to the basic time range
            start = Math.max(start, min)
        }
        if (max > 0) {
            // And clip the end at last
            end = Math.min(end, max)
        }
        // Clipping can leave the range empty, and null tells callers to skip this item.
        if (start > end) {
            return null
        }
        // The result holds absolute times, so it is a fixed date.
        return TimeRange(start, end, 5)
    }

    private fun truncateToSecond(time: Long): Long {
        // Drops milliseconds, e.g. 1700000000123 becomes 1700000000000.
        return time / 1000 * 1000
    }

    /***
     * Gets the items playable at time t
     * @param t Base time
     * @param values RangeValues to be matched
     * @return Returns a match result whose ranges all include the specified time t; otherwise, returns null if no range is matched.
     */
    fun matchBefore(t: Long, values: RangeValues): MatchResult? {
        if (values.items.isEmpty()) {
            return null
        }
        val start = truncateToSecond(values.start)
        val end = truncateToSecond(values.end)
        // A start or end of zero or less means unbounded. The bound is then 0, and every check
        // below tests for > 0.
        val min = if (start > 0) resolveTime(start, 5, 0) else 0L // Resolved as a fixed date
        val max = if (end > 0) resolveTime(end, 5, 0) else 0L
        // With only one bound set, the window check is left to clipRange.
        if (min > 0 && max > 0) {
            if (min > t || max < t) { // If min > t then we are not reach the begin; if max < t then we passed the end;
                return null
            }
        }
        val matchedItems = ArrayList<RangeItem>()
        val matchedRanges = ArrayList<TimeRange>()
        for (item in values.items) {
            val range = clipRange(item.normalized, t, min, max, null) ?: continue
            // The interval is half-open, so a range ending exactly at t is over and back-to-back
            // ranges never both match.
            if (t in range.start until range.end) { // not include the end and include the start
                matchedItems.add(item)
                matchedRanges.add(range)
            }
        }
        if (matchedItems.isEmpty()) {
            return null
        }
        return MatchResult(
                values,
                matchedItems,
                matchedRanges
        )
    }

    /**
     * @param t Base time
     * @param values Values to be matched
     * @return Found the nearest matched items after time t.
     * Or returns null when all ranges passed.
     */
    fun matchAfter(t: Long, values: RangeValues): MatchResult? {
        if (values.items.isEmpty()) {
            return null
        }
        val start = truncateToSecond(values.start)
        val end = truncateToSecond(values.end)
        val min = if (start > 0) resolveTime(start, 5, 0) else 0L // Resolved as a fixed date
        val max = if (end > 0) resolveTime(end, 5, 0) else 0L
        if (min > 0 && max > 0) {
            // Only the end is checked, so a window that has not started can still yield its first
            // coming range.
            if (max < t) { // We have passed the end
                return null
            }
        }
        val matchedItems = ArrayList<RangeItem>()
        val matchedRanges = ArrayList<TimeRange>()
        var matchedTime = Long.MAX_VALUE
        for (item in values.items) {
            val range = clipRange(item.normalized, t, min, max, true) ?: continue
            // Only matches the ranges starting after the specified time t, keeping the earliest ones
            if (t < range.start && range.start <= matchedTime) {
                if (range.start < matchedTime) {
                    matchedItems.clear()
                    matchedRanges.clear()
                    matchedTime = range.start
                }
                matchedItems.add(item)
                matchedRanges.add(range)
            }
        }
        if (matchedItems.isEmpty()) {
            return null
        }
        return MatchResult(
                values,
                matchedItems,
                matchedRanges
        )
    }

    /**
     * @param t Base time
     * @param values Values to be matched
     * @return Finds matched RangeValues followed by the priority order.
     *
     * The ranges containing t are taken from the groups with the highest matched priority, the coming ranges
     * from the groups with at least that priority. The earliest coming range is returned when it starts before
     * the current ranges end; otherwise the current range ending first is returned.
     */
    fun findMatch(t: Long, values: List<RangeValues>): RangeMatch? {
        if (values.isEmpty()) {
            return null
        }

        // Sort by priority desc
        val sortedValues = values.sortedByDescending { it.priority }
        val currentMatches = ArrayList<RangeMatch>()
        val nextMatches = ArrayList<RangeMatch>()
        var highestPriority = Int.MAX_VALUE
        for (group in sortedValues) {
            val priority: Int = group.priority
            // Once a group matches, lower priorities are skipped, but groups of equal priority
            // still add their ranges.
            if (currentMatches.isNotEmpty() && priority < highestPriority) {
                // A group with higher priority has matched
                continue
            }
            val result: MatchResult = matchBefore(t, group) ?: continue
            addEndMatches(currentMatches, result)
            highestPriority = priority
        }
        if (highestPriority == Int.MAX_VALUE) {
            // In case of no item matched, every priority must be acceptable by matchAfter(),
            // so reset it to the lowest value.
            highestPriority = Int.MIN_VALUE
        }
        for (group in sortedValues) {
            // Coming ranges of lower priority cannot preempt the current ones, so they are
            // ignored.
            if (group.priority >= highestPriority) {
                val result: MatchResult = matchAfter(t, group) ?: continue
                addStartMatches(nextMatches, result)
            }
        }
        val nextMatch = nextMatches.minByOrNull { it.time }

        if (currentMatches.isEmpty()) {
            // No matched range found for time `t`
            return nextMatch
        }

        // Find the range finished at the latest time
        val latest = currentMatches.maxOf { it.time }
        // For example, current ranges end at 10:00 and 12:00 and the next one starts at 11:00. The
        // 10:00 end is returned. On equal times a start wins, because nextMatches comes first.
        if (nextMatch != null && nextMatch.time <= latest) {
            // A coming range starts before the current ranges finish
            return (nextMatches + currentMatches).minBy { it.time }
        }

        val earliest = currentMatches.minBy { it.time }
        // When end times differ, the first current range to finish is the next boundary.
        if (earliest.time != latest) {
            return earliest
        }
        // This is reached only when every current range ends at latest.
        for (group in sortedValues) {
            if (group.priority < highestPriority && matchBefore(latest, group) != null) {
                // A lower priority group is playable when the current ranges finish
                return currentMatches.maxBy { it.time }
            }
        }
        return earliest
    }


    /**
     * Moves t back to the hour of day that t0 shows on the Shanghai clock, undoing the drift of a
     * shift across a DST change. Zones without DST return t unchanged.
     */
    fun adjustForDst(t0: Long, t: Long, timeZone: TimeZone): Long {
        var t = t
        if (!timeZone.useDaylightTime()) { // DST is not supported
            return t
        }
        val cal = calendar
        cal.timeZone = shanghai // Parse the source time by the Shanghai clock
        cal.timeInMillis = t0
        val timeOfDay = cal[Calendar.HOUR_OF_DAY]
        cal.clear()
        cal.timeZone = timeZone
        cal.timeInMillis = t
        val targetTimeOfDay = cal[Calendar.HOUR_OF_DAY]
        val targetDateTimeOfUnadjustedOffset = timeZone.getOffset(t) // The original value by the time t
        // A different offset at t - 2h means a transition happened within the two hours before t.
        val targetDateTimeOfNextOffset = timeZone.getOffset(t - 2 * 3600 * 1000) // The shifted value by the time (t - 2h)
        // A different offset at t + 2h means a transition comes within the two hours after t.
        val targetDateTimeOfPreviousOffset = timeZone.getOffset(t + 2 * 3600 * 1000) // The shifted value by the time (t + 2h)
        if (timeOfDay == targetTimeOfDay) {
            // The same time of day.

            if (targetDateTimeOfUnadjustedOffset != targetDateTimeOfNextOffset) {
                // The offset changed within the last two hours, compensate the difference
                cal.timeInMillis = cal.timeInMillis - (targetDateTimeOfNextOffset - targetDateTimeOfUnadjustedOffset)
                // The compensation is kept only if it leaves the hour of day unchanged.
                if (cal[Calendar.HOUR_OF_DAY] == timeOfDay) {
                    t = cal.timeInMillis
                }
            }
            return t
        }

        // Try to adjust the time to the original time of day using DST offset
        if (targetDateTimeOfUnadjustedOffset != targetDateTimeOfNextOffset) {
            // first hour part doesn't exist because DST forwards clock adds an hour in the repeated hour
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            t = cal.timeInMillis
        } else {
            if (targetDateTimeOfUnadjustedOffset != targetDateTimeOfPreviousOffset) {
                cal.set(Calendar.MILLISECOND, 0)
                // second hour part doesn't exist because DST winding clock rolls back an hour in the repeated hour
                cal.set(Calendar.HOUR_OF_DAY, timeOfDay)
                t = cal.timeInMillis
            } else {
                // Restore the original hour of day
                cal.set(Calendar.HOUR_OF_DAY, timeOfDay)
                t = cal.timeInMillis
            }
        }
        return t
    }

    /**
     * Puts the Shanghai wall-clock fields of t0 into the period containing t, in timeZone. For
     * example, a daily t0 at 08:30 with t on the 5th gives 08:30 on the 5th. Returns -1 for a
     * missing monthly day or an unknown mode.
     */
    fun resolveTime(t0: Long, mode: Int, t: Long): Long {
        val cal = calendar
        cal.timeZone = timeZone
        cal.timeInMillis = t
        val baseYear = cal[Calendar.YEAR]
        val baseMonth = cal[Calendar.MONTH]
        val baseDayOfMonth = cal[Calendar.DAY_OF_MONTH]
        // This is read while cal still holds t, so it is the length of the base month.
        val actualDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)

        // Read the source time on Shanghai time and convert to current time zone
        cal.timeZone = shanghai
        cal.timeInMillis = t0
        val dayOfWeek = cal[Calendar.DAY_OF_WEEK] // 1-based, 1 = SUNDAY, 7 = SATURDAY

        // The day of month may not exist in the base month, e.g. the 31st in February
        val year = cal[Calendar.YEAR]
        val month = cal[Calendar.MONTH]
        val dayOfMonth = cal[Calendar.DAY_OF_MONTH]
        val hour = cal[Calendar.HOUR_OF_DAY]
        val minute = cal[Calendar.MINUTE]
        val second = cal[Calendar.SECOND]
        // Strip out the milliseconds
        cal.clear()
        cal.timeZone = timeZone
        when (mode) {
            5 /* fixed date */ -> cal[year, month, dayOfMonth, hour, minute] = second
            // Calendar is lenient by default, so a yearly Feb 29 rolls over to Mar 1 in non-leap
            // years.
            4 /* yearly */ -> cal[baseYear, month, dayOfMonth, hour, minute] = second
            // Monthly mode does not roll over. A day past the month's end gives -1, e.g. the 31st
            // in April.
            3 /* monthly */ -> if (dayOfMonth > actualDaysInMonth) {
                return -1
            } else {
                cal[baseYear, baseMonth, dayOfMonth, hour, minute] = second
            }
            2 /* weekly */ -> {
                cal.timeInMillis = t // Get the base date of the week (1-based, 1 = SUNDAY, 7 = SATURDAY)
                // Setting the day of week moves within the week that contains t, as bounded by the
                // calendar's first day of week.
                cal[Calendar.DAY_OF_WEEK] = dayOfWeek // Shift to current week
                cal[Calendar.HOUR_OF_DAY] = hour
                cal[Calendar.MINUTE] = minute
                cal[Calendar.SECOND] = second
            }
            1 /* daily */ -> cal[baseYear, baseMonth, baseDayOfMonth, hour, minute] = second
            else -> return -1
        }
        return adjustForDst(t0, truncateToSecond(cal.timeInMillis), timeZone)
    }

    companion object {
        /**
         * GMT+8
         */
        val shanghai: TimeZone = TimeZone.getTimeZone("Asia/Shanghai")!!
    }
}
