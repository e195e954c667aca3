/*
 * Holds a numeric user id and a key string. kotlinx.serialization maps them to snake_case names,
 * and they cross Parcels in a tagged-field format. writeToParcel writes field 1 (the long) and
 * field 2 (the string) inside an object header. CREATOR reads them back by field id in any order,
 * so both sides must keep the same ids.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

@Serializable
@Keep
data class UserInfo(
    @SerialName("user_id") val userId: Long,
    @SerialName("api_key") val apiKey: String,
) : SafeParcelWriter() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(parcel: Parcel): UserInfo {
                // The returned end position bounds the field loop.
                val end = ParcelReader.validateObjectHeader(parcel)
                var userId = 0L
                var apiKey = ""
                while (parcel.dataPosition() < end) {
                    val header = ParcelReader.readHeader(parcel)
                    // Unknown ids are skipped, so a parcel carrying extra fields still reads.
                    // Absent fields keep 0 and "".
                    when (ParcelReader.getFieldId(header)) {
                        1 -> userId = ParcelReader.readLong(parcel, header)
                        // A null string becomes "", so apiKey is never null here.
                        2 -> apiKey = ParcelReader.createString(parcel, header) ?: ""
                        else -> ParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // If a field read overran end, this fails instead of returning partial data.
                if (parcel.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, parcel)
                }
                return UserInfo(userId, apiKey)
            }

            override fun newArray(size: Int): Array<UserInfo?> = arrayOfNulls(size)
        }
    }

    override fun writeToParcel(p: Parcel, i: Int) {
        // The offset must reach finishObjectHeader, so every field write sits between these two
        // calls.
        val offset = ParcelWriter.beginObjectHeader(p)
        ParcelWriter.writeLong(p, 1, userId)
        ParcelWriter.writeString(p, 2, apiKey)
        ParcelWriter.finishObjectHeader(p, offset)
    }
}
