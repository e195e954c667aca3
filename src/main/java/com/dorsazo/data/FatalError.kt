/*
 * Carries a numeric reason and a message, written to a Parcel as field 1 (int) and field 2
 * (string) inside an object header, and CREATOR reverses this. The reader starts from 0 and an
 * empty string, so missing or null fields yield values equal to EMPTY, and unknown field ids are
 * skipped.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

data class FatalError(val reason: Int, val msg: String) : SafeParcelWriter() {
    companion object {
        @JvmField
        val EMPTY = FatalError(0, "")

        @JvmField
        val CREATOR: Parcelable.Creator<FatalError> = object : Parcelable.Creator<FatalError> {
            override fun createFromParcel(from: Parcel): FatalError {
                val end = ParcelReader.validateObjectHeader(from)
                var msg = ""
                var reason = 0
                while (from.dataPosition() < end) {
                    val header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(header)) {
                        1 -> reason = ParcelReader.readInt(from, header)
                        2 -> msg = ParcelReader.createString(from, header) ?: ""
                        else -> ParcelReader.skipUnknownField(from, header)
                    }
                }
                // The loop stops at end, so a position past it means the last field ran beyond the
                // object's bounds, and parsing fails with ParseException rather than returning
                // partial data.
                if (from.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, from)
                }
                return FatalError(reason, msg)
            }

            override fun newArray(size: Int): Array<FatalError?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeInt(dest, 1, reason)
        ParcelWriter.writeString(dest, 2, msg)
        ParcelWriter.finishObjectHeader(dest, start)
    }
}
