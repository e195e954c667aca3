/*
 * Carries a screen's fetch status, made of a type, a message and an uptime timestamp, through a
 * Parcel as tagged fields. writeToParcel writes fields 1 to 3 inside an object header. CREATOR
 * reads field headers until the end position from that header, maps each id back to a field, and
 * throws when reading stops past that end.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import safeparcel.ParcelReader
import safeparcel.ParcelWriter
import app.dorsazo.client.SafeParcelWriter

/**
 * Screen 处理拉取的内容的状态信息
 * @param type 状态类型
 * @param msg 状态消息摘要
 * @param time 状态更新的时间
 */
data class ScreenFetchState(
    @JvmField
    val type: String = "",
    @JvmField
    val msg: String = "",
    @JvmField
    val time: Long = SystemClock.uptimeMillis()
) : SafeParcelWriter() {

    /**
     * The ids 1, 2 and 3 must match the ids handled in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeString(dest, 1, type)
        ParcelWriter.writeString(dest, 2, msg)
        ParcelWriter.writeLong(dest, 3, time)
        ParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        /**
         * Shared instance whose time is taken once, when the companion is first initialized.
         */
        val empty = ScreenFetchState()
        @JvmField
        val CREATOR = object : Parcelable.Creator<ScreenFetchState> {
            override fun createFromParcel(parcel: Parcel): ScreenFetchState {
                val end = ParcelReader.validateObjectHeader(parcel)
                // These defaults stand when an id never appears, so a missing time reads as 0
                // rather than the current uptime.
                var type = ""
                var msg = ""
                var time = 0L
                while (parcel.dataPosition() < end) {
                    val header = ParcelReader.readHeader(parcel)
                    when (ParcelReader.fieldId(header)) {
                        // A null string read here becomes an empty string, so the fields stay
                        // non-null.
                        1 -> type = ParcelReader.readNullableString(parcel, header) ?: ""
                        2 -> msg = ParcelReader.readNullableString(parcel, header) ?: ""
                        3 -> time = ParcelReader.readLong(parcel, header)
                        else -> ParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // The object must end exactly where its header said it would
                if (parcel.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, parcel)
                }
                return ScreenFetchState(type, msg, time)
            }
            override fun newArray(size: Int) = arrayOfNulls<ScreenFetchState>(size)
        }
    }
}
