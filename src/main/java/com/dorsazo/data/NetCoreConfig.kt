/*
 * Carries a log level name and two boolean HTTP flags across processes as Parcel fields 1 to 3.
 * CREATOR reads them back and writeToParcel writes them under the same ids. logLevel maps the
 * stored name to a LoggingInterceptor level.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.dorsazo.net.LoggingInterceptor
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

@Keep
data class NetCoreConfig(
    // 日志级别: basic, headers, body 或 none, 其它值按 none 处理
    val defaultLogLevel: String,
    // 默认HTTP(https/ssl)是否忽略证书问题
    val defaultTrustAll: Boolean,
    // 是否禁用需要通过 HTTP 访问的api
    val disableHttpApi: Boolean,
) : SafeParcelWriter() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetCoreConfig> = object : Parcelable.Creator<NetCoreConfig> {
            override fun createFromParcel(from: Parcel): NetCoreConfig {
                // Fields absent from the parcel keep these values, an empty level name and both
                // flags false, and a null string read for field 1 also becomes empty.
                var __defaultLogLevel = ""
                var __defaultTrustAll = false
                var __disableHttpApi = false
                // Ids other than 1 to 3 are skipped until the header's end position, and a read
                // that overran that position throws ParseException below.
                val __end  = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < __end) {
                    val __header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(__header)) {
                        1 -> {
                            __defaultLogLevel = ParcelReader.readString(from, __header) ?: ""
                        }
                        2 -> {
                            __defaultTrustAll = ParcelReader.readBoolean(from, __header)
                        }
                        3 -> {
                            __disableHttpApi = ParcelReader.readBoolean(from, __header)
                        }
                        else -> {
                            ParcelReader.skipUnknownField(from, __header)
                        }
                    }
                }
                if (from.dataPosition() != __end) {
                    throw ParcelReader.ParseException(__end, from)
                }
                return NetCoreConfig(__defaultLogLevel, __defaultTrustAll, __disableHttpApi)
            }

            override fun newArray(size: Int): Array<NetCoreConfig?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Matching is exact and case-sensitive, so "BODY" or the empty string fall to NONE, the same
     * as "none".
     */
    fun logLevel() = when (defaultLogLevel) {
        "basic" -> LoggingInterceptor.Level.BASIC
        "headers" -> LoggingInterceptor.Level.HEADERS
        "body" -> LoggingInterceptor.Level.BODY
        "none" -> LoggingInterceptor.Level.NONE
        else -> LoggingInterceptor.Level.NONE
    }

    /**
     * Each field is written under the id that createFromParcel expects for it, and changing an id
     * here without changing it there would assign values to the wrong fields on read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val __start = dest.let { ParcelWriter . beginObjectHeader (it) }
        ParcelWriter.writeString(dest, 1, this@NetCoreConfig.defaultLogLevel)
        ParcelWriter.writeBoolean(dest, 2, this@NetCoreConfig.defaultTrustAll)
        ParcelWriter.writeBoolean(dest, 3, this@NetCoreConfig.disableHttpApi)
        dest.let { ParcelWriter . finishObjectHeader (it, __start) }
    }

}
