/*
 * Describes a screen and its sub-screens, and converts both to and from Android Parcels with the
 * safeparcel field-tagged layout, alongside kotlinx serialization. Each writeToParcel opens an
 * object header, writes every property under a fixed numeric field id, then closes the header.
 * Each CREATOR walks the tagged fields up to the header's end and rebuilds the object through its
 * constructor. ScreenInfo carries its sub-screens as a typed list under field 17 and reads them
 * back through SubScreenInfo.CREATOR, so the ids on the writing and reading sides must stay paired
 * for a value to round-trip.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

/** 屏幕配置信息 */
@Keep
@Serializable
data class ScreenInfo(
  val envToken: String = "",
  val version: String = "",
  val id: Long = 0,
  val key: String = "",
  val name: String = "",
  val label: String = "",
  val did: String = "",
  val uid: Long = 0,
  val orientation: Int = 0,
  val supportRotate: Boolean = false,
  val shopId: Long = 0,
  val shopName: String = "",
  val bind: Boolean = false,
  val bindUid: Long = 0,
  val joinGroup: Boolean = false,
  val startPlay: Boolean = false,
  val subScreenInfos: List<SubScreenInfo> = emptyList(),
  val dualScreen: Int = 1,
  val displayNum: Int = 1,
) : SafeParcelWriter() {

  /**
   * One secondary display of a screen, with its own id, port, display number and orientation. It
   * is parcelled as a nested object inside ScreenInfo.
   */
  @Keep
  @Serializable
  data class SubScreenInfo(
    val id: Long = 0,
    val port: String = "",
    val displayNum: Int = 0,
    val orientation: Int = 0,
  ): SafeParcelWriter() {

    /**
     * finishObjectHeader is given the position returned by beginObjectHeader, so every field write
     * must sit between these two calls.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      val start = ParcelWriter.beginObjectHeader(dest)
      ParcelWriter.writeLong(dest, 1, id)
      ParcelWriter.writeString(dest, 2, port)
      ParcelWriter.writeInt(dest, 3, displayNum)
      ParcelWriter.writeInt(dest, 4, orientation)
      ParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SubScreenInfo> = object : Parcelable.Creator<SubScreenInfo> {
        override fun createFromParcel(from: Parcel): SubScreenInfo {
          // The returned value is the parcel position where this object ends. The loop below stops
          // there.
          val end = ParcelReader.validateObjectHeader(from)
          var id = 0L
          var port = ""
          var displayNum = 0
          // These locals keep their values for any field id that never appears, so a parcel
          // without field 4 yields orientation 1.
          var orientation = 1
          while (from.dataPosition() < end) {
            val header = ParcelReader.readHeader(from)
            // Field ids not listed here are skipped rather than rejected, so a parcel that carries
            // extra fields still reads.
            when (ParcelReader.getFieldId(header)) {
              1 -> id = ParcelReader.readLong(from, header)
              2 -> port = ParcelReader.createString(from, header) ?: ""
              3 -> displayNum = ParcelReader.readInt(from, header)
              4 -> orientation = ParcelReader.readInt(from, header)
              else -> ParcelReader.skipUnknownField(from, header)
            }
          }
          // A field that reads past the header's end leaves the position beyond end. That is
          // raised as a ParseException instead of returning a partly read object.
          if (from.dataPosition() != end) {
            throw ParcelReader.ParseException(end, from)
          }
          return SubScreenInfo(id, port, displayNum, orientation)
        }

        override fun newArray(size: Int): Array<SubScreenInfo?> = arrayOfNulls(size)
      }
    }
  }

  /**
   * Derived at construction and left out of kotlinx serialization and the parcel. The readers
   * rebuild it through the constructor. A numeric version such as "12" gives 12, while "1.2" or an
   * empty string gives 0.
   */
  @Transient val versionLong: Long = version.toLongOrNull() ?: 0
  /**
   * The ids of subScreenInfos in list order. For example, entries with ids 5 and 9 give [5, 9],
   * and an empty list gives an empty array.
   */
  @Transient val subScreenIds: LongArray = subScreenInfos.map { it.id }.toLongArray()

  override fun writeToParcel(dest: Parcel, flags: Int) {
    val start = ParcelWriter.beginObjectHeader(dest)
    ParcelWriter.writeString(dest, 1, envToken)
    ParcelWriter.writeString(dest, 2, version)
    ParcelWriter.writeLong(dest, 3, id)
    ParcelWriter.writeString(dest, 4, key)
    ParcelWriter.writeString(dest, 5, name)
    ParcelWriter.writeString(dest, 6, label)
    ParcelWriter.writeString(dest, 7, did)
    ParcelWriter.writeLong(dest, 8, uid)
    ParcelWriter.writeInt(dest, 9, orientation)
    ParcelWriter.writeBoolean(dest, 10, supportRotate)
    ParcelWriter.writeLong(dest, 11, shopId)
    ParcelWriter.writeString(dest, 12, shopName)
    ParcelWriter.writeBoolean(dest, 13, bind)
    ParcelWriter.writeLong(dest, 14, bindUid)
    ParcelWriter.writeBoolean(dest, 15, joinGroup)
    ParcelWriter.writeBoolean(dest, 16, startPlay)
    // The sub-screens go under field 17 as one typed list, which the reader decodes with
    // SubScreenInfo.CREATOR.
    ParcelWriter.writeTypedList(dest, 17, subScreenInfos, flags)
    ParcelWriter.writeInt(dest, 18, dualScreen)
    ParcelWriter.writeInt(dest, 19, displayNum)
    ParcelWriter.finishObjectHeader(dest, start)
  }

  companion object {
    /**
     * Codes that orientationToString names.
     */
    const val ORIENTATION_LANDSCAPE = 1
    const val ORIENTATION_PORTRAIT = 2
    const val ORIENTATION_REVERSE_LANDSCAPE = 3
    const val ORIENTATION_REVERSE_PORTRAIT = 4

    /**
     * An instance built from every constructor default.
     */
    val EMPTY = ScreenInfo()

    @JvmField
    val CREATOR: Parcelable.Creator<ScreenInfo> = object : Parcelable.Creator<ScreenInfo> {
      override fun createFromParcel(from: Parcel): ScreenInfo {
        var subScreenInfos: List<SubScreenInfo> = emptyList()
        val end = ParcelReader.validateObjectHeader(from)
        var envToken = ""
        var version = ""
        var key = ""
        var name = ""
        var label = ""
        var did = ""
        var shopName = ""
        var id = 0L
        var uid = 0L
        var shopId = 0L
        var bindUid = 0L
        // When field 9, 18 or 19 is absent, orientation, dualScreen and displayNum come out as 1.
        var orientation = 1
        var supportRotate = false
        var bind = false
        var joinGroup = false
        var startPlay = false
        var dualScreen = 1
        var displayNum = 1
        while (from.dataPosition() < end) {
          val header = ParcelReader.readHeader(from)
          when (ParcelReader.getFieldId(header)) {
            1 -> envToken = ParcelReader.createString(from, header) ?: ""
            2 -> version = ParcelReader.createString(from, header) ?: ""
            3 -> id = ParcelReader.readLong(from, header)
            4 -> key = ParcelReader.createString(from, header) ?: ""
            5 -> name = ParcelReader.createString(from, header) ?: ""
            6 -> label = ParcelReader.createString(from, header) ?: ""
            7 -> did = ParcelReader.createString(from, header) ?: ""
            8 -> uid = ParcelReader.readLong(from, header)
            9 -> orientation = ParcelReader.readInt(from, header)
            10 -> supportRotate = ParcelReader.readBoolean(from, header)
            11 -> shopId = ParcelReader.readLong(from, header)
            12 -> shopName = ParcelReader.createString(from, header) ?: ""
            13 -> bind = ParcelReader.readBoolean(from, header)
            14 -> bindUid = ParcelReader.readLong(from, header)
            15 -> joinGroup = ParcelReader.readBoolean(from, header)
            16 -> startPlay = ParcelReader.readBoolean(from, header)
            // A null list decodes to an empty list, so subScreenIds is then an empty array.
            17 -> subScreenInfos = ParcelReader.createTypedList(from, header, SubScreenInfo.CREATOR) ?: emptyList()
            18 -> dualScreen = ParcelReader.readInt(from, header)
            19 -> displayNum = ParcelReader.readInt(from, header)
            else -> ParcelReader.skipUnknownField(from, header)
          }
        }
        // The same end-position check as in SubScreenInfo, applied after the last field.
        if (from.dataPosition() != end) {
          throw ParcelReader.ParseException(end, from)
        }
        // The arguments are positional and follow the constructor's declaration order. Reordering
        // the properties would silently swap values of the same type, such as the seven strings or
        // four longs.
        return ScreenInfo(
          envToken, version, id, key, name, label, did, uid, orientation, supportRotate,
          shopId, shopName, bind, bindUid, joinGroup, startPlay, subScreenInfos, dualScreen, displayNum,
        )
      }

      override fun newArray(size: Int): Array<ScreenInfo?> = arrayOfNulls(size)
    }

    @JvmStatic
    fun orientationToString(value: Int) = when(value) {
      ORIENTATION_LANDSCAPE -> "landscape"
      ORIENTATION_PORTRAIT -> "portrait"
      ORIENTATION_REVERSE_LANDSCAPE -> "reverse-landscape"
      ORIENTATION_REVERSE_PORTRAIT -> "reverse-portrait"
      else -> "unknow-$value"
    }

  }
}
