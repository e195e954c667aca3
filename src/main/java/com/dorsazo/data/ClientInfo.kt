/*
 * Holds four client identifier strings that can be converted with kotlinx serialization or written
 * to and read from a parcel as numbered fields. writeToParcel writes fields 1 to 4 inside an
 * object header, and CREATOR reads fields back in any order until the header's end position. The
 * lazy properties query the package manager and system settings on first access and keep that
 * value for the instance.
 */
package com.dorsazo.data

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.WindowManager

import ashy.earl.common.app.App

import androidx.annotation.Keep

import app.dorsazo.client.SafeParcelWriter

import safeparcel.ParcelReader
import safeparcel.ParcelWriter

import kotlinx.serialization.Serializable

import java.util.Locale
import java.util.TimeZone

@Keep
@Serializable
data class ClientInfo(
    val mac: String,
    val did: String,
    val type: String,
    val dType: String
) : SafeParcelWriter() {
    val jsonForApi: String by lazy {
        val packageName = App.packageName
        val packageInfo = App.requireContext().packageManager.getPackageInfo(packageName, 0)
        // Only zh-CN and zh-TW are mapped, to zh-Hans and zh-Hant; any other locale, for example
        // fr-FR, is sent as en.
        var language = Locale.getDefault().language + "-" + Locale.getDefault().country
        if ("zh-CN" == language) {
            language = "zh-Hans"
        } else if ("zh-TW" == language) {
            language = "zh-Hant"
        } else {
            language = "en"
        }
        val display = (App.requireContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // version_code is emitted as a bare number and every other value is quoted; screen is
        // width by height, for example 1080x2340.
        val jsonString = "{\"utype\":\"${Build.MANUFACTURER},${Build.DEVICE}\", \"dos\":\"Android OS\", \"dosv\":\"${Build.VERSION.RELEASE}\", \"model\":\"${Build.MODEL}\", \"boundleid\":\"${packageName}\", \"bundle_id\":\"${packageName}\", \"version\":\"${packageInfo.versionName}\", \"version_code\":${packageInfo.versionCode}, " +
                "\"language\":\"${language}\", \"tmzone\":\"${TimeZone.getDefault().id}\", \"screen\":\"${display.width}x${display.height}\" }"
        jsonString
    }
    val version: String by lazy {
        App.requireContext().packageManager.getPackageInfo(App.packageName, 0).versionName!!
    }
    val versionCode: Int by lazy {
        App.requireContext().packageManager.getPackageInfo(App.packageName, 0).versionCode
    }

    companion object {
         @JvmField
         val CREATOR = object : Parcelable.Creator<ClientInfo> {
            override fun createFromParcel(source: Parcel): ClientInfo {
                 // The end position comes from the length recorded by finishObject, so the loop
                 // below stops exactly at this object's last byte.
                 val end = ParcelReader.readHeaderEnd(source)
                 var mac = ""
                 var did = ""
                 var type = ""
                 var dType = ""
                 // Fields are matched by id rather than position, so any field that is absent or
                 // holds a null string stays empty.
                 while (source.dataPosition() < end) {
                     val begin = ParcelReader.readFieldHeader(source)
                     when (ParcelReader.fieldId(begin)) {
                         1 -> mac = ParcelReader.readString(source, begin) ?: ""
                         2->did = ParcelReader.readString(source, begin) ?: ""
                         3->type = ParcelReader.readString(source, begin) ?: ""
                         4->dType = ParcelReader.readString(source, begin) ?: ""
                         else -> ParcelReader.skipField(source, begin)
                     }
                 }
                 // Reaching a position other than end means the last field ran past the object, so
                 // parsing fails rather than returning partial data.
                 if (source.dataPosition() != end) {
                     throw  ParcelReader.ParseException(end, source)
                 }
                 return ClientInfo(mac, did, type, dType)
            }
            override fun newArray(size: Int) = arrayOfNulls<ClientInfo>(size)
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // beginObject leaves room for a header that finishObject fills with the total length once
        // all four fields are written.
        val start = ParcelWriter.beginObject(dest)
        ParcelWriter.writeString(dest, 1, mac)
        ParcelWriter.writeString(dest, 2, did)
        ParcelWriter.writeString(dest, 3, type)
        ParcelWriter.writeString(dest, 4, dType)
        ParcelWriter.finishObject(dest, start)
    }
}
