/*
 * Holds the auth and chat token strings and an auth timeout, named for JSON by @SerialName. It is
 * passed between processes as a parcel whose fields 1, 2 and 3 are written by writeToParcel and
 * read back by CREATOR in any order.
 */
package com.dorsazo.data

import androidx.annotation.Keep
import app.dorsazo.client.SafeParcelWriter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

@Serializable
@Keep
data class Token(
        @SerialName("auth_token") val authToken: String,
        @SerialName("chat_token") val chatToken: String,
        @SerialName("auth_timeout") val timout: Long) : SafeParcelWriter() {

    companion object {

        @JvmField
        val CREATOR =object: android.os.Parcelable.Creator<Token> {
            // Fields absent from the object block keep their defaults, empty strings and 0, and a
            // null string read also becomes empty, so the constructor never sees null.
            override fun createFromParcel(parcel: android.os.Parcel): Token {
                val end = ParcelReader.readObjectHeader(parcel)
                var authToken_:kotlin.String
                authToken_ = ""
                var chatToken_:kotlin.String
                chatToken_ = ""
                var timout_:kotlin.Long
                timout_ = 0L
                while (parcel.dataPosition() < end) {
                    val header = ParcelReader.readFieldHeader(parcel)
                    when (ParcelReader.getFieldId(header)) {
                        1 -> authToken_ = ParcelReader.readString(parcel, header) ?: ""
                        2 -> chatToken_ = ParcelReader.readString(parcel, header) ?: ""
                        3 -> timout_ = ParcelReader.readLong(parcel, header)
                        else -> ParcelReader.skipField(parcel, header)
                    }
                }
                if (parcel.dataPosition() != end) throw ParcelReader.ParseException(end, parcel)
                return Token(authToken= authToken_, chatToken= chatToken_, timout= timout_)
            }

            override fun newArray(size:Int): Array<Token?>
                    = arrayOfNulls<Token>(size)
        }
    }

    /**
     * The timeout is multiplied by 1000 before the current wall-clock millis are subtracted, so it
     * is treated as seconds; timout 2_000 at currentTimeMillis 1_500_000 prints 500000ms later,
     * and a past timeout prints a negative number.
     */
    override fun toString(): String {
        return "Token(" +
                "authToken='$authToken', " +
                "chatToken='$chatToken', " +
                "timout=${timout * 1000 - System.currentTimeMillis()}ms later)"
    }
    override fun writeToParcel(dest: android.os.Parcel, flags:Int):Unit {
        val start = ParcelWriter.beginObject(dest)
        ParcelWriter.writeString(dest, 1, authToken)
        ParcelWriter.writeString(dest, 2, chatToken)
        ParcelWriter.writeLong(dest, 3, timout)
        ParcelWriter.finishObject(dest, start)
    }

}
