/*
 * Carries a clock offset, its accuracy and source, and yields a corrected time by adding the
 * offset to the device's elapsed realtime. For parcels, writeToParcel tags offset, accuracy and
 * source as fields 1, 2 and 3 inside one object block, and CREATOR reads them back by those ids.
 */
package com.dorsazo.data

import android.os.SystemClock
import androidx.annotation.Keep
import app.dorsazo.client.SafeParcelWriter
import kotlinx.serialization.Serializable
import app.network.NetworkUtils2
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

@Serializable
@Keep
data class TimeSyncInfo(val offset: Long = 0L,
                        val accuracy: Long = 0L,
                        val source: String = "") : SafeParcelWriter() {

    // Uptime at which this instance was created; not part of equals/hashCode or the parcel
    val syncUptime = SystemClock.uptimeMillis()

    companion object {

        fun elapsedRealtime(): Long {
            return SystemClock.elapsedRealtime()
        }

        @JvmField
        val CREATOR =object: android.os.Parcelable.Creator<TimeSyncInfo> {
            override fun createFromParcel(parcel: android.os.Parcel): TimeSyncInfo {
                // The object header gives the end position, and fields are read until that
                // position, so a missing field keeps its default (0 or empty string) and an
                // unknown id is skipped rather than failing.
                val end = ParcelReader.readObjectHeader(parcel)
                var offset_:kotlin.Long
                offset_ = 0L
                var accuracy_:kotlin.Long
                accuracy_ = 0L
                var source_:kotlin.String
                source_ = ""
                while (parcel.dataPosition() < end) {
                    val header = ParcelReader.readFieldHeader(parcel)
                    when (ParcelReader.getFieldId(header)) {
                        1 -> offset_ = ParcelReader.readLong(parcel, header)
                        2 -> accuracy_ = ParcelReader.readLong(parcel, header)
                        3 -> source_ = ParcelReader.readString(parcel, header) ?: ""
                        else -> ParcelReader.skipField(parcel, header)
                    }
                }
                // A read that ends past the end position means a field overran the object block,
                // so the parcel is rejected.
                if (parcel.dataPosition() != end) throw ParcelReader.ParseException(end, parcel)
                return TimeSyncInfo(offset = offset_, accuracy = accuracy_, source = source_)
            }
            override fun newArray(size:Int): Array<TimeSyncInfo?>
                    = arrayOfNulls<TimeSyncInfo>(size)
        }

    }

    /**
     * Example: elapsedRealtime 5_000 and offset 1_000_000 give 1_005_000.
     */
    fun now(): Long = elapsedRealtime() + offset

    /**
     * The result is positive when the wall clock is ahead of now(); with now() at 1_005_000 and
     * currentTimeMillis at 1_005_200 it is 200.
     */
    fun diff(): Long = System.currentTimeMillis() - now()

    fun toDebugLog(): String {
        return "TimeSyncInfo{" +
                "time=${NetworkUtils2.formatTime(now())}" +
                "(${now()})" +
                ", accuracy=${accuracy}ms" +
                ", diff=${diff()}ms" +
                "}"
    }

    override fun writeToParcel(dest: android.os.Parcel, flags:Int):Unit {
        val start = ParcelWriter.beginObject(dest)
        ParcelWriter.writeLong(dest, 1, offset)
        ParcelWriter.writeLong(dest, 2, accuracy)
        ParcelWriter.writeString(dest, 3, source)
        ParcelWriter.finishObject(dest, start)
    }

}
