/*
 * Checks the data models and their helpers. ScreenInfo, EnvInfo, ConfigInfo, OnOffs, Lookup and
 * Failure are written to a Parcel, rewound and read back through their CREATOR. Tokens built by
 * hand with ParcelWriter show how the reader handles an unknown field and a missing object header.
 * Plain-value rules are checked for ConfigInfo merging, EnvInfo.pullEnv ordering,
 * ScreenInfo.versionLong and Lookup's error-based node ranking. RangeCalculator's daily, weekly
 * and monthly windows are checked on instants built in its shanghai zone, so the results do not
 * depend on the JVM's default zone.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import app.range.RangeCalculator
import app.range.RangeValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import safeparcel.ParcelReader
import safeparcel.ParcelWriter
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class DataModelTest {
    /**
     * Writes the value, rewinds and reads it back with creator, recycling the Parcel after the
     * read.
     */
    private fun <T> roundTrip(value: Parcelable, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // Without the rewind, reading would start at the end of the written data.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun parcelablesSurviveRoundTrip() {
        val screen = ScreenInfo(version = "12", id = 7, name = "front", supportRotate = true,
            subScreenInfos = listOf(ScreenInfo.SubScreenInfo(2, "p", 1, 90)))
        assertEquals(screen, roundTrip(screen, ScreenInfo.CREATOR))
        // An EnvInfo with one Env (its URL and NTP lists) and one Device pattern.
        val env = EnvInfo(listOf(EnvInfo.Env("prod", "生产", listOf("http://a"), listOf("ntp"))),
            listOf(EnvInfo.Device("*", "m", "*", "*", "*", "sn")))
        assertEquals(env, roundTrip(env, EnvInfo.CREATOR))
        val config = ConfigInfo(3, mapOf("a" to "1"))
        assertEquals(config, roundTrip(config, ConfigInfo.CREATOR))
        val onOffs = OnOffs(list = listOf(OnOffs.OnOff(1, 2, 1, false)))
        // OnOffs is compared through its list alone.
        assertEquals(onOffs.list, roundTrip(onOffs, OnOffs.CREATOR).list)
    }

    @Test
    fun unknownFieldIsSkipped() {
        val parcel = Parcel.obtain()
        // Opens an object header and returns its start, which finishObjectHeader uses to write the
        // object's size.
        val start = ParcelWriter.beginObjectHeader(parcel)
        ParcelWriter.writeString(parcel, 1, "auth")
        // Field 42 is unknown to Token; the reader must skip it and still reach field 3.
        ParcelWriter.writeString(parcel, 42, "from a newer writer")
        ParcelWriter.writeLong(parcel, 3, 99)
        ParcelWriter.finishObjectHeader(parcel, start)
        parcel.setDataPosition(0)
        // Fields 1 and 3 are read, and the missing field 2 becomes "".
        assertEquals(Token("auth", "", 99), Token.CREATOR.createFromParcel(parcel))
    }

    @Test(expected = ParcelReader.ParseException::class)
    fun objectWithoutHeaderIsRefused() {
        val parcel = Parcel.obtain()
        // A bare field with no object header in front of it makes Token's reader throw
        // ParseException.
        ParcelWriter.writeInt(parcel, 1, 5)
        parcel.setDataPosition(0)
        Token.CREATOR.createFromParcel(parcel)
    }

    @Test
    fun modelRules() {
        // Merging adds the versions (3 + 5 = 8) and merges the maps, with the right side winning:
        // "a" becomes "2" and "b" is added.
        val merged = ConfigInfo(3, mapOf("a" to "1")) + ConfigInfo(5, mapOf("a" to "2", "b" to "3"))
        assertEquals(ConfigInfo(8, mapOf("a" to "2", "b" to "3")), merged)
        val env = EnvInfo(listOf("a", "b", "c").map { EnvInfo.Env(it, it, emptyList(), emptyList()) }, emptyList())
        // pullEnv moves "b" to the front and keeps "a" and "c" in their order.
        assertEquals(listOf("b", "a", "c"), env.pullEnv("b").envList.map { it.nameEn })
        assertEquals(12L, ScreenInfo(version = "12").versionLong)
        // "12" parses to 12, while "1.2" is not a whole number and yields 0.
        assertEquals(0L, ScreenInfo(version = "1.2").versionLong)
    }

    @Test
    fun lookupSortsNodesByErrorsOfTheMethod() {
        val a = Lookup.Node(name = "api", id = "a")
        val b = Lookup.Node(name = "api", id = "b")
        // Node c has a different name, so it never appears in the lists for "api".
        val lookup = Lookup(listOf(b, a, Lookup.Node(name = "other", id = "c")))
        b.reportApiError("m")
        repeat(3) { a.reportServerError("m") }
        // For "m", b has one API error and a has three server errors, yet a ranks first, so a
        // single API error weighs more than three server errors.
        assertEquals(listOf("a", "b"), lookup.sortNodeOf("api", "m").map { it.id })
        // No errors were recorded for this method, so the given order b, a stays.
        assertEquals(listOf("b", "a"), lookup.sortNodeOf("api", "other-method").map { it.id })
    }

    @Test
    fun lookupDelaySurvivesRoundTrip() {
        val lookup = Lookup(listOf(Lookup.Node(name = "api", id = "a")), Lookup.Delay(3, 5, 10, 60))
        // All four Delay values survive the parcel round trip.
        assertEquals(Lookup.Delay(3, 5, 10, 60), roundTrip(lookup, Lookup.CREATOR).delay)
    }

    @Test
    fun nullFailureLeavesTheNextValueReadable() {
        val parcel = Parcel.obtain()
        // A null text is written in a form that the next read still parses correctly.
        Failure(null as String?).writeToParcel(parcel, 0)
        Failure("next").writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertNull(Failure.CREATOR.createFromParcel(parcel).text)
        // The second Failure reads cleanly, so the null entry took up exactly its own space.
        assertEquals("next", Failure.CREATOR.createFromParcel(parcel).text)
    }

    /**
     * clear() zeroes seconds and milliseconds, and set with minute 0 gives the exact hour in the
     * shanghai zone.
     */
    private fun shanghai(day: Int, hour: Int): Long = Calendar.getInstance(RangeCalculator.shanghai).run {
        clear()
        set(2026, Calendar.MARCH, day, hour, 0)
        timeInMillis
    }

    @Test
    fun onOffWindows() {
        val calc = RangeCalculator()
        // A window from 8:00 to 10:00 on day 2 with repeat type 1, which repeats it daily.
        val daily = RangeValues(listOf(OnOffs.OnOff(shanghai(2, 8), shanghai(2, 10), 1)), 0, 0, 1)
        // At 9:00 on day 5 the daily copy is active, so the matched range ends at 10:00 on day 5.
        assertEquals(shanghai(5, 10), calc.matchBefore(shanghai(5, 9), daily)!!.normalizedRanges[0].end)
        // At 11:00 the day's window is over, so nothing matches before that time.
        assertNull(calc.matchBefore(shanghai(5, 11), daily))
        val weekly = RangeValues(listOf(OnOffs.OnOff(shanghai(2, 8), shanghai(2, 10), 2)), 0, 0, 1)
        // Type 2 repeats weekly: day 9 is seven days after day 2, so 9:00 on day 9 falls inside a
        // window that ends at 10:00.
        assertEquals(shanghai(9, 10), calc.matchBefore(shanghai(9, 9), weekly)!!.normalizedRanges[0].end)
        // Day 5 is not the window's weekday, so there is no match.
        assertNull(calc.matchBefore(shanghai(5, 9), weekly))
    }

    @Test
    fun weeklyWindowEndingOnAnEarlierWeekdayAtALaterHour() {
        // Friday 6 March 08:00 to Monday 9 March 10:00, every week: Saturday noon is inside it.
        val weekend = RangeValues(listOf(OnOffs.OnOff(shanghai(6, 8), shanghai(9, 10), 2)), 0, 0, 1)
        // Noon on day 7 falls inside the window from day 6 at 8:00 to day 9 at 10:00, so the end
        // is 10:00 on day 9.
        assertEquals(shanghai(9, 10), RangeCalculator().matchBefore(shanghai(7, 12), weekend)?.normalizedRanges?.get(0)?.end)
    }

    @Test
    fun monthlyWindowOnThe31stNextComesInMay() {
        // The 31st, 08:00 to 10:00, every month: after 31 March it next runs on 31 May, April having no 31st.
        val monthly = RangeValues(listOf(OnOffs.OnOff(shanghai(31, 8), shanghai(31, 10), 3)), 0, 0, 1)
        val may31 = Calendar.getInstance(RangeCalculator.shanghai).run { clear(); set(2026, Calendar.MAY, 31, 8, 0); timeInMillis }
        // matchAfter gives the next run's start after noon on day 31, skipping the month that has
        // no 31st.
        assertEquals(may31, RangeCalculator().matchAfter(shanghai(31, 12), monthly)?.normalizedRanges?.get(0)?.start)
    }
}
