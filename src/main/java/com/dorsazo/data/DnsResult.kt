/*
 * Holds one domain's resolved IP strings, the DNS server used and an expiry time, and can cross
 * process boundaries either through kotlinx serialization or through a Parcel format with numbered
 * fields. writeToParcel writes fields 1 to 4 inside an object header, and CREATOR reads them back
 * in any order and skips unknown ids, so both sides must use the same id for each field. timeoutAt
 * is a point on the SystemClock.uptimeMillis clock, not wall time.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import app.dorsazo.client.SafeParcelWriter
import app.network.NetworkUtils2
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

@Serializable
@SerialName("com.dorsazo.data.DnsInfo")
data class DnsResult(
    val domain: String = "",
    val ips: List<String> = emptyList(),
    val timeoutAt: Long = 0,
    val server: String = "",
) : SafeParcelWriter() {
    /**
     * Transient keeps this out of serialization; it is rebuilt from ips every time an instance is
     * constructed, including by CREATOR and by deserialization.
     */
    @Transient
    val addresses = ips.map { ip -> NetworkUtils2.toInetAddressOrThrow(ip) }

    fun isExpired(): Boolean {
        // The check is strict, so the result is still unexpired at exactly timeoutAt; the default
        // timeoutAt of 0 counts as expired as soon as uptime passes 0.
        return SystemClock.uptimeMillis() > timeoutAt;
    }

    override fun toString(): String {
        // Shows time remaining rather than the stored value, so an expired entry prints a negative
        // number, for example timeoutAt 1000 at uptime 1500 prints -500ms.
        return "DnsInfo(domain='$domain', ips=$ips, timeoutAt=${timeoutAt - SystemClock.uptimeMillis()}ms later, server=$server)"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val start = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeString(dest, 1, domain)
        ParcelWriter.writeStringList(dest, 2, ips)
        ParcelWriter.writeLong(dest, 3, timeoutAt)
        ParcelWriter.writeString(dest, 4, server)
        ParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        @JvmStatic
        val EMPTY = DnsResult()

        @JvmField
        val CREATOR: Parcelable.Creator<DnsResult> = object : Parcelable.Creator<DnsResult> {
            override fun createFromParcel(from: Parcel): DnsResult {
                val end = ParcelReader.validateObjectHeader(from)
                var domain = ""
                var ips: List<String> = emptyList()
                var timeoutAt = 0L
                var server = ""
                while (from.dataPosition() < end) {
                    val header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(header)) {
                        // Absent or null fields keep the defaults, so an empty object decodes
                        // equal to EMPTY.
                        1 -> domain = ParcelReader.createString(from, header) ?: ""
                        2 -> ips = ParcelReader.createStringList(from, header) ?: emptyList()
                        3 -> timeoutAt = ParcelReader.readLong(from, header)
                        4 -> server = ParcelReader.createString(from, header) ?: ""
                        else -> ParcelReader.skipUnknownField(from, header)
                    }
                }
                if (from.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, from)
                }
                return DnsResult(domain, ips, timeoutAt, server)
            }

            override fun newArray(size: Int): Array<DnsResult?> {
                return arrayOfNulls(size)
            }
        }
    }
}
