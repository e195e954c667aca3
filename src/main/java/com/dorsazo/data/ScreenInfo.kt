package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import parcel.SafeParcelable
import safeparcel.SafeParcelReader
import app.dorsazo.client.SafeParcelWriter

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
) : SafeParcelable() {

  /**
   * Each sub-screen is written as its own object header nested inside field 17 of the parent, so
   * it keeps its own field ids, numbered from 1.
   */
  @Keep
  @Serializable
  data class SubScreenInfo(
    val id: Long = 0,
    val port: String = "",
    val displayNum: Int = 0,
    val orientation: Int = 0,
  ): SafeParcelable() {

    /**
     * Field ids are the wire contract with createFromParcel below. Renumbering or reusing an id
     * breaks parcels exchanged with builds that use the other numbering.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
      val start = SafeParcelWriter.beginObjectHeader(dest)
      SafeParcelWriter.writeLong(dest, 1, id)
      SafeParcelWriter.writeString(dest, 2, port)
      SafeParcelWriter.writeInt(dest, 3, displayNum)
      SafeParcelWriter.writeInt(dest, 4, orientation)
      SafeParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<SubScreenInfo> = object : Parcelable.Creator<SubScreenInfo> {
        override fun createFromParcel(from: Parcel): SubScreenInfo {
          val end = SafeParcelReader.validateObjectHeader(from)
          var id = 0L
          var port = ""
          var displayNum = 0
          // A parcel without field 4 gives orientation 1 (ORIENTATION_LANDSCAPE), not the
          // constructor default of 0.
          var orientation = 1
          while (from.dataPosition() < end) {
            val header = SafeParcelReader.readHeader(from)
            when (SafeParcelReader.getFieldId(header)) {
              1 -> id = SafeParcelReader.readLong(from, header)
              2 -> port = SafeParcelReader.createString(from, header) ?: ""
              3 -> displayNum = SafeParcelReader.readInt(from, header)
              4 -> orientation = SafeParcelReader.readInt(from, header)
              else -> SafeParcelReader.skipUnknownField(from, header)
            }
          }
          // If a field read past the header's declared end, the position lands beyond end and
          // parsing fails here.
          if (from.dataPosition() != end) {
            throw SafeParcelReader.ParseException(end, from)
          }
          return SubScreenInfo(id, port, displayNum, orientation)
        }

        override fun newArray(size: Int): Array<SubScreenInfo?> = arrayOfNulls(size)
      }
    }
  }

  /**
   * Not serialized and recomputed from version: "12" gives 12, while "1.2" or "" gives 0.
   */
  @Transient val versionLong: Long = version.toLongOrNull() ?: 0
  /**
   * Ids appear in the same order as subScreenInfos.
   */
  @Transient val subScreenIds: LongArray = subScreenInfos.map { it.id }.toLongArray()

  override fun writeToParcel(dest: Parcel, flags: Int) {
    val start = SafeParcelWriter.beginObjectHeader(dest)
    SafeParcelWriter.writeString(dest, 1, envToken)
    SafeParcelWriter.writeString(dest, 2, version)
    SafeParcelWriter.writeLong(dest, 3, id)
    SafeParcelWriter.writeString(dest, 4, key)
    SafeParcelWriter.writeString(dest, 5, name)
    SafeParcelWriter.writeString(dest, 6, label)
    SafeParcelWriter.writeString(dest, 7, did)
    SafeParcelWriter.writeLong(dest, 8, uid)
    SafeParcelWriter.writeInt(dest, 9, orientation)
    SafeParcelWriter.writeBoolean(dest, 10, supportRotate)
    SafeParcelWriter.writeLong(dest, 11, shopId)
    SafeParcelWriter.writeString(dest, 12, shopName)
    SafeParcelWriter.writeBoolean(dest, 13, bind)
    SafeParcelWriter.writeLong(dest, 14, bindUid)
    SafeParcelWriter.writeBoolean(dest, 15, joinGroup)
    SafeParcelWriter.writeBoolean(dest, 16, startPlay)
    SafeParcelWriter.writeTypedList(dest, 17, subScreenInfos, flags)
    SafeParcelWriter.writeInt(dest, 18, dualScreen)
    SafeParcelWriter.writeInt(dest, 19, displayNum)
    SafeParcelWriter.finishObjectHeader(dest, start)
  }

  companion object {
    const val ORIENTATION_LANDSCAPE = 1
    const val ORIENTATION_PORTRAIT = 2
    const val ORIENTATION_REVERSE_LANDSCAPE = 3
    const val ORIENTATION_REVERSE_PORTRAIT = 4

    /**
     * Built from constructor defaults, so orientation is 0 here. A parcel read with no fields
     * would give orientation 1 instead.
     */
    val EMPTY = ScreenInfo()

    @JvmField
    val CREATOR: Parcelable.Creator<ScreenInfo> = object : Parcelable.Creator<ScreenInfo> {
      override fun createFromParcel(from: Parcel): ScreenInfo {
        var subScreenInfos: List<SubScreenInfo> = emptyList()
        val end = SafeParcelReader.validateObjectHeader(from)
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
        // Defaults to 1 (landscape) when field 9 is absent, unlike the constructor default of 0.
        var orientation = 1
        var supportRotate = false
        var bind = false
        var joinGroup = false
        var startPlay = false
        var dualScreen = 1
        var displayNum = 1
        while (from.dataPosition() < end) {
          val header = SafeParcelReader.readHeader(from)
          when (SafeParcelReader.getFieldId(header)) {
            // A null string on the wire becomes "", matching the constructor defaults.
            1 -> envToken = SafeParcelReader.createString(from, header) ?: ""
            2 -> version = SafeParcelReader.createString(from, header) ?: ""
            3 -> id = SafeParcelReader.readLong(from, header)
            4 -> key = SafeParcelReader.createString(from, header) ?: ""
            5 -> name = SafeParcelReader.createString(from, header) ?: ""
            6 -> label = SafeParcelReader.createString(from, header) ?: ""
            7 -> did = SafeParcelReader.createString(from, header) ?: ""
            8 -> uid = SafeParcelReader.readLong(from, header)
            9 -> orientation = SafeParcelReader.readInt(from, header)
            10 -> supportRotate = SafeParcelReader.readBoolean(from, header)
            11 -> shopId = SafeParcelReader.readLong(from, header)
            12 -> shopName = SafeParcelReader.createString(from, header) ?: ""
            13 -> bind = SafeParcelReader.readBoolean(from, header)
            14 -> bindUid = SafeParcelReader.readLong(from, header)
            15 -> joinGroup = SafeParcelReader.readBoolean(from, header)
            16 -> startPlay = SafeParcelReader.readBoolean(from, header)
            // Each element is read with SubScreenInfo.CREATOR. A null list becomes empty.
            17 -> subScreenInfos = SafeParcelReader.createTypedList(from, header, SubScreenInfo.CREATOR) ?: emptyList()
            18 -> dualScreen = SafeParcelReader.readInt(from, header)
            19 -> displayNum = SafeParcelReader.readInt(from, header)
            else -> SafeParcelReader.skipUnknownField(from, header)
          }
        }
        // If a field read past the header's declared end, the position lands beyond end and
        // parsing fails here.
        if (from.dataPosition() != end) {
          throw SafeParcelReader.ParseException(end, from)
        }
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
