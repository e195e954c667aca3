/*
 * Holds a named list of on/off time entries and moves them across Android Parcels as numbered
 * fields inside an object header. OnOffs carries a source string and a list of OnOff. Each OnOff
 * stores start and end millis, a mode code and an on flag, and exposes them to range code as a
 * TimeRange. writeToParcel writes the numbered fields, and each CREATOR reads the same numbers
 * back, skipping unknown ones and keeping constructor defaults for absent ones. toString renders
 * an OnOff as a label in Shanghai time whose shape depends on the mode.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.dorsazo.client.SafeParcelWriter
import app.range.RangeCalculator
import app.range.RangeItem
import app.range.TimeRange
import safeparcel.ParcelReader
import safeparcel.ParcelWriter
import java.util.Calendar
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Equality and hashing come from the data class, so two OnOffs are equal only when their lists
 * match element by element under OnOff.equals.
 */
@Serializable
@Keep
data class OnOffs(
    val source: String = "",
    val list: List<OnOff> = emptyList(),
) : SafeParcelWriter() {

    @Serializable
    class OnOff(
        val start: Long = 0,
        val end: Long = 0,
        val mode: Int = 5,      // default to a fixed period
        val on: Boolean = true,
    ) : SafeParcelWriter(), RangeItem {

        /**
         * Built once at construction from the constructor values, which are vals, so it never
         * falls out of step with them. Marked transient so serialization handles only the
         * constructor fields.
         */
        @Transient
        private val period = TimeRange(start, end, mode)
        override val normalized: TimeRange get() = period

        /**
         * Computed on the first toString and then reused, so the calendar work in formatLabelAlt
         * runs at most once per instance.
         */
        private val label: String by lazy {
            formatLabelAlt(this)
        }

        override fun toString(): String = label

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is OnOff) return false

            if (start != other.start) return false
            if (end != other.end) return false
            if (mode != other.mode) return false
            if (on != other.on) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines the same four fields that equals compares, so equal entries always hash
            // alike.
            var result = start.hashCode()
            result = 31 * result + end.hashCode()
            result = 31 * result + mode
            result = 31 * result + on.hashCode()
            return result
        }

        companion object {
            private val DEFAULT = OnOff()

            @JvmField val CREATOR = object : Parcelable.Creator<OnOff> {
                override fun createFromParcel(from: Parcel): OnOff {
                    // validateObjectHeader gives the position where this object's fields end, and
                    // the loop below must stop exactly there.
                    val dataEnd = ParcelReader.validateObjectHeader(from)
                    // These starting values match the constructor defaults, so a field missing
                    // from the parcel reads back as OnOff() would have it.
                    var start: Long = 0L
                    var end: Long = 0L
                    var mode: Int = 5
                    var on: Boolean = true
                    while (from.dataPosition() < dataEnd) {
                        val header = ParcelReader.readHeader(from)
                        // Ids 1 to 4 must match those in writeToParcel. Any other id is skipped
                        // rather than failing, so extra fields from a writer are tolerated.
                        when (ParcelReader.getFieldId(header)) {
                            1 -> start = ParcelReader.readLong(from, header)
                            2 -> end = ParcelReader.readLong(from, header)
                            3 -> mode = ParcelReader.readInt(from, header)
                            4 -> on = ParcelReader.readBoolean(from, header)
                            else -> ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    // A field whose length runs past dataEnd leaves the position beyond it. That
                    // is reported as a parse error instead of returning a partial object.
                    if (from.dataPosition() != dataEnd) {
                        throw ParcelReader.ParseException(dataEnd, from)
                    }
                    return OnOff(start, end, mode, on)
                }

                override fun newArray(size: Int): Array<OnOff?> = arrayOfNulls(size)
            }


            private fun dayOfMonthIndex(moment: Long, c: Calendar): Int {
                c.timeInMillis = moment
                // Maps DAY_OF_MONTH to d - 1, so day 1 gives 0 and day 31 gives 30.
                return c.get(Calendar.DAY_OF_MONTH) - 1
            }
            private fun dayOfWeekIndex(moment: Long, c: Calendar): Int {
                c.timeInMillis = moment
                // Shifts DAY_OF_WEEK so that Sunday (1) gives 8 % 8 = 0, Monday (2) gives 9 % 8 =
                // 1 and Saturday (7) gives 14 % 8 = 6.
                return (c.get(Calendar.DAY_OF_WEEK) + 7) % 8
            }
            private fun formatMonthDayInstant(moment: Long, c: Calendar): String {
                c.timeInMillis = moment
                // Calendar months are zero-based, hence the +1, so a moment on 5 March prints as
                // 03/05.
                return String.format(
                    Locale.CHINA,
                    "%02d/%02d",
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH)
                )
            }
            private fun formatDateTimeInstant(moment: Long, c: Calendar): String {
                c.timeInMillis = moment
                return String.format(
                    Locale.CHINA,
                    "%04d/%02d/%02d-%02d:%02d:%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND)
                )
            }
            private fun formatTimeOfDay(moment: Long, c: Calendar): String {
                c.timeInMillis = moment
                return String.format(
                    Locale.CHINA,
                    "%02d:%02d:%02d",
                    c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE),
                    c.get(Calendar.SECOND)
                )
            }

            private fun formatLabelAlt(c: OnOff): String {
                val state = if (c.on) {
                    "ON"
                } else {
                    "OFF"
                }
                // Each helper sets this calendar's time before reading it, so one instance can
                // serve every call below in any order.
                val cal = Calendar.getInstance(RangeCalculator.shanghai)
                // Mode 5 prints both full date-times. Modes 1 to 4 print only the time of day of
                // start and end, and modes 2 to 4 also add a day taken from start. Any other mode
                // prints the raw millis.
                return when (c.mode) {
                    5 -> "{$state,fixed,${formatDateTimeInstant(c.start, cal)}~${
                        formatDateTimeInstant(
                            c.end,
                            cal
                        )
                    }}"
                    // Mode 4 names the month and day of start, while mode 3 names only its
                    // zero-based day of month and mode 2 its zero-based weekday.
                    4 -> "{$state,every-month-${formatMonthDayInstant(c.start, cal)},${
                        formatTimeOfDay(
                            c.start,
                            cal
                        )
                    }~${formatTimeOfDay(c.end, cal)}}"
                    3 -> "{$state,every-month-${dayOfMonthIndex(c.start, cal)},${
                        formatTimeOfDay(
                            c.start,
                            cal
                        )
                    }~${formatTimeOfDay(c.end, cal)}}"
                    2 -> "{$state,every-week-${dayOfWeekIndex(c.start, cal)},${
                        formatTimeOfDay(
                            c.start,
                            cal
                        )
                    }~${formatTimeOfDay(c.end, cal)}}"
                    1 -> "{$state,everyday,${
                        formatTimeOfDay(
                            c.start,
                            cal
                        )
                    }~${formatTimeOfDay(c.end, cal)}}"
                    else -> "{$state,unknown,${c.start}~${c.end}}" // fallback label for unknown mode
                }
            }
        }

        /**
         * The field ids written here are the ones CREATOR.createFromParcel looks for. Changing one
         * makes that field unreadable for a reader that still uses the other id.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val header = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeLong(dest, 1, start)
            ParcelWriter.writeLong(dest, 2, end)
            ParcelWriter.writeInt(dest, 3, mode)
            ParcelWriter.writeBoolean(dest, 4, on)
            ParcelWriter.finishObjectHeader(dest, header)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeString(dest, 1, source)
        // Each OnOff is written through its own writeToParcel and is read back with OnOff.CREATOR
        // in createFromParcel below.
        ParcelWriter.writeTypedList(dest, 2, list, flags)
        ParcelWriter.finishObjectHeader(dest, header)
    }

    companion object {
        private val EMPTY = OnOffs()

        @JvmField val CREATOR = object : Parcelable.Creator<OnOffs> {
            override fun createFromParcel(from: Parcel): OnOffs {
                var list: List<OnOff> = emptyList()
                val dataEnd = ParcelReader.validateObjectHeader(from)
                var source: String = ""
                while (from.dataPosition() < dataEnd) {
                    val header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(header)) {
                        // A null string or null list in the parcel becomes an empty value, so
                        // source and list are never null in the result.
                        1 -> source = ParcelReader.createString(from, header) ?: ""
                        2 -> list = ParcelReader.createTypedList(from, header, OnOff.CREATOR) ?: emptyList()
                        else -> ParcelReader.skipUnknownField(from, header)
                    }
                }
                // As in OnOff, a read position that has moved past dataEnd is rejected as a parse
                // error.
                if (from.dataPosition() != dataEnd) {
                    throw ParcelReader.ParseException(dataEnd, from)
                }
                return OnOffs(source, list)
            }

            override fun newArray(size: Int): Array<OnOffs?> = arrayOfNulls(size)
        }
    }

}
