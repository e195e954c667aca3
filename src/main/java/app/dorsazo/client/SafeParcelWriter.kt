package app.dorsazo.client

import android.os.Parcel
import android.os.Parcelable
import app.parcel.Codec
import app.parcel.ParcelHelper

/**
 * Base for Codec writers. Each helper writes one field tagged with its id through ParcelHelper.
 */
abstract class SafeParcelWriter : Codec {
    override fun describeContents() = 0

    /**
     * All fields must be written inside action. The position from beginObjectHeader has to go back
     * to finishObjectHeader after action, so writes made outside fall outside the object.
     */
    fun writeTo(dest: Parcel, action: (Parcel) -> Unit) {
        val pos = ParcelHelper.beginObjectHeader(dest)
        action(dest)
        ParcelHelper.finishObjectHeader(dest, pos)
    }

    fun Parcel.writeSafeInt(id: Int, value: Int) {
        ParcelHelper.writeSafeInt(this, id, value)
    }

    fun Parcel.writeSafeLong(id: Int, value: Long) {
        ParcelHelper.writeSafeLong(this, id, value)
    }

    fun Parcel.writeSafeDouble(id: Int, value: Double) {
        ParcelHelper.writeSafeDouble(this, id, value)
    }

    fun Parcel.writeSafeBoolean(id: Int, value: Boolean) {
        ParcelHelper.writeSafeBoolean(this, id, value)
    }

    /**
     * The id comes first, unlike Parcel's own writeParcelable(value, flags), so calls that start
     * with an Int resolve to this helper.
     */
    fun <T : Parcelable?> Parcel.writeParcelable(id: Int, value: T?, flags: Int = 0) {
        ParcelHelper.writeParcelable(this, id, value, flags)
    }

    fun Parcel.writeSafeStringList(id: Int, value: List<String?>?) {
        ParcelHelper.writeSafeStringList(this, id, value)
    }

    /**
     * Unlike the other helpers, the map itself may not be null.
     */
    fun Parcel.writeSafeStringStringMap(id: Int, value: Map<String, String?>) {
        ParcelHelper.writeSafeStringStringMap(this, id, value)
    }

    fun Parcel.writeSafeString(id: Int, value: String?) {
        ParcelHelper.writeSafeString(this, id, value)
    }

    fun Parcel.writeSafeStringArray(id: Int, value: Array<String?>?) {
        ParcelHelper.writeSafeStringArray(this, id, value)
    }

    /**
     * 安全写一组对象
     */
    fun <T : Parcelable?> Parcel.writeSafeParcelableList(
        id: Int, value: List<T?>?, flags: Int = 0
    ) {
        ParcelHelper.writeSafeParcelableList(this, id, value, flags)
    }

    companion object
}
