/*
 * Gives Codec implementations Parcel extension helpers that forward each field, tagged with its
 * id, to ParcelWriter. writeTo brackets one object: it begins a header and keeps its position,
 * runs the caller's action, then finishes the header at that position. All field writes for an
 * object must therefore happen inside the action.
 */
package app.dorsazo.client

import android.os.Parcel
import android.os.Parcelable
import parcel.Codec
import safeparcel.ParcelWriter

/**
 * Base for Codec writers. Each helper writes one field tagged with its id through ParcelWriter.
 */
abstract class SafeParcelWriter : Codec {
    /**
     * Always 0, so no special contents such as file descriptors are reported.
     */
    override fun describeContents() = 0

    fun writeTo(dest: Parcel, action: (Parcel) -> Unit) {
        // The returned position is needed by finishObjectHeader, so writes outside action would
        // not belong to this object.
        val pos = ParcelWriter.beginObjectHeader(dest)
        action(dest)
        ParcelWriter.finishObjectHeader(dest, pos)
    }

    fun Parcel.writeSafeInt(id: Int, value: Int) {
        ParcelWriter.writeInt(this, id, value)
    }

    fun Parcel.writeSafeLong(id: Int, value: Long) {
        ParcelWriter.writeLong(this, id, value)
    }

    fun Parcel.writeSafeDouble(id: Int, value: Double) {
        ParcelWriter.writeDouble(this, id, value)
    }

    fun Parcel.writeSafeBoolean(id: Int, value: Boolean) {
        ParcelWriter.writeBoolean(this, id, value)
    }

    /**
     * flags defaults to 0 and is forwarded unchanged.
     */
    fun <T : Parcelable?> Parcel.writeParcelable(id: Int, value: T?, flags: Int = 0) {
        ParcelWriter.writeParcelable(this, id, value, flags)
    }

    fun Parcel.writeSafeStringList(id: Int, value: List<String?>?) {
        ParcelWriter.writeStringList(this, id, value)
    }

    /**
     * Unlike the list, string and array helpers, this map parameter cannot be null.
     */
    fun Parcel.writeSafeStringStringMap(id: Int, value: Map<String, String?>) {
        ParcelWriter.writeStringMap(this, id, value)
    }

    fun Parcel.writeSafeString(id: Int, value: String?) {
        ParcelWriter.writeString(this, id, value)
    }

    fun Parcel.writeSafeStringArray(id: Int, value: Array<String?>?) {
        ParcelWriter.writeStringArray(this, id, value)
    }

    /**
     * 安全写一组对象
     */
    fun <T : Parcelable?> Parcel.writeSafeParcelableList(
        id: Int, value: List<T?>?, flags: Int = 0
    ) {
        ParcelWriter.writeTypedList(this, id, value, flags)
    }

    companion object
}
