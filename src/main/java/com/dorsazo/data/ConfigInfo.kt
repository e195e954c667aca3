/*
 * Holds a version and a map of raw JSON strings by key, which are written to and read from a
 * Parcel as numbered fields 1 and 2, so those ids must match in writeToParcel and
 * createFromParcel. get parses values lazily into a per-instance cache that is left out of
 * serialization, equality and parceling, and plus builds a new instance with an empty cache.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONException
import org.json.JSONObject
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

/**
 * 扩展配置
 */
@Keep
@Serializable

data class ConfigInfo(
    val version: Long = 0,
    // 以 KEY-VALUE 形式存储的 JSON 配置
    val configs: Map<String, String> = mapOf()
) : SafeParcelWriter() {

    companion object {
        /**
         * One shared instance, so every caller of empty also shares its parse cache.
         */
        private val EMPTY: ConfigInfo = ConfigInfo()

        val empty: ConfigInfo get() = EMPTY

        @JvmField
        val CREATOR: Parcelable.Creator<ConfigInfo> = object : Parcelable.Creator<ConfigInfo> {
            override fun createFromParcel(from: Parcel): ConfigInfo {
                var __version = 0L
                var __configs: Map<String, String>? = null
                // Unknown field ids are skipped, so reading stops only at the end position taken
                // from the object header.
                val __end  = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < __end) {
                    val __header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(__header)) {
                        1 -> {
                            __version = ParcelReader.readLong(from, __header)
                        }
                        2 -> {
                            __configs = ParcelReader.readStringMap(from, __header)
                        }
                        else -> {
                            ParcelReader.skipUnknownField(from, __header)
                        }
                    }
                }
                // A read that ran past the end position is reported as a parse error instead of
                // returning a result.
                if (from.dataPosition() != __end) {
                    throw ParcelReader.ParseException(__end, from)
                }
                // A parcel without field 1 gives version 0, and one without field 2 gives an empty
                // map.
                return ConfigInfo(__version, __configs ?: mapOf())
            }

            override fun newArray(size: Int): Array<ConfigInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    // 已解析的 JSON 缓存, 不参与序列化
    @Transient
    private val mConfigJsonMap = HashMap<String, JSONObject>()

    /**
     * A missing key or invalid JSON yields null. Failed parses are not cached and are retried on
     * each call, while a parsed object is shared by every later caller.
     */
    fun get(key: String): JSONObject? {
        val config = mConfigJsonMap[key]
        if (config != null) {
            return config
        }
        val value = configs[key]
        if (value == null) {
            return null
        }
        try {
            val json = JSONObject(value)
            mConfigJsonMap[key] = json
            return json
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Versions add and the right side wins on duplicate keys: version 2 with {a:"1"} plus version
     * 3 with {a:"2"} gives version 5 with {a:"2"}.
     */
    operator fun plus(other: ConfigInfo): ConfigInfo {
        val newConfigs = HashMap(configs)
        newConfigs.putAll(other.configs)
        return ConfigInfo(
            version + other.version,
            newConfigs
        )
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val __start = dest.let { ParcelWriter . beginObjectHeader (it) }
        ParcelWriter.writeLong(dest, 1, this@ConfigInfo.version)
        ParcelWriter.writeStringMap(dest, 2, this@ConfigInfo.configs)
        dest.let { ParcelWriter . finishObjectHeader (it, __start) }
    }
}
