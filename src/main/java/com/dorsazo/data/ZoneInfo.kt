/*
 * Holds a place description made of three strings and a latitude/longitude pair, with defaults so
 * an all-default instance stands for no data. It is written to a Parcel as tagged fields 1 to 5
 * inside an object header and rebuilt by CREATOR. CREATOR matches fields by id, so ids and types
 * in writeToParcel and createFromParcel must stay paired.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

@Serializable
@Keep
data class ZoneInfo(
    val source: String = "",
    val timezone: String = "",
    val location: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
) : SafeParcelWriter() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ZoneInfo> = object : Parcelable.Creator<ZoneInfo> {
            override fun createFromParcel(parcel: Parcel): ZoneInfo {
                // Missing fields keep the constructor's defaults. A parcel holding only field 2
                // "UTC" yields ZoneInfo("", "UTC", "", 0.0, 0.0).
                val end = ParcelReader.validateObjectHeader(parcel)
                var source = ""
                var timezone = ""
                var location = ""
                var lat = 0.0
                var lon = 0.0
                while (parcel.dataPosition() < end) {
                    val header = ParcelReader.readHeader(parcel)
                    when (ParcelReader.getFieldId(header)) {
                        // Null strings are read as "", matching the defaults.
                        1 -> source = ParcelReader.createString(parcel, header) ?: ""
                        2 -> timezone = ParcelReader.createString(parcel, header) ?: ""
                        3 -> location = ParcelReader.createString(parcel, header) ?: ""
                        4 -> lat = ParcelReader.readDouble(parcel, header)
                        5 -> lon = ParcelReader.readDouble(parcel, header)
                        else -> ParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // The position overshoots end only when a field read ran past the object's bounds.
                if (parcel.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, parcel)
                }
                return ZoneInfo(source, timezone, location, lat, lon)
            }

            override fun newArray(size: Int): Array<ZoneInfo?> = arrayOfNulls(size)
        }

        /**
         * Data-class equality is structural, so this equals any ZoneInfo() or any instance parsed
         * from an object with no fields.
         */
        val EMPTY = ZoneInfo()
    }

    override fun writeToParcel(p: Parcel, i: Int) {
        // The offset returned here must be passed to finishObjectHeader after all five fields.
        val offset = ParcelWriter.beginObjectHeader(p)
        ParcelWriter.writeString(p, 1, source)
        ParcelWriter.writeString(p, 2, timezone)
        ParcelWriter.writeString(p, 3, location)
        ParcelWriter.writeDouble(p, 4, lat)
        ParcelWriter.writeDouble(p, 5, lon)
        ParcelWriter.finishObjectHeader(p, offset)
    }
}
