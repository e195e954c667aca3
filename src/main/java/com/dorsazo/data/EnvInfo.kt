/*
 * Holds the environment list and the supported-device table, read from JSON through
 * kotlinx.serialization and passed across Parcels in a field-numbered format. EnvInfo, Env and
 * Device each write their fields under fixed ids between beginObjectHeader and finishObjectHeader,
 * and each CREATOR reads them back by the same ids, so both sides must change together. Callers
 * pick the entry of supportDevices that best fits the running hardware through myDevice. They
 * reorder envList with pullEnv so a chosen environment comes first, optionally pointing a k8slocal
 * entry at a URL taken from a system property.
 */
package com.dorsazo.data

import android.annotation.SuppressLint
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.os.SystemProperties
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.util.Logger
import app.dorsazo.client.SafeParcelWriter
import safeparcel.ParcelReader
import safeparcel.ParcelWriter

/**
 * envList order is meaningful because pullEnv treats index 0 as the front. supportDevices is only
 * consulted by myDevice.
 */
@Serializable
@Keep
data class EnvInfo(
    @SerialName("env_list")
    val envList: List<Env>,
    @SerialName("supported_devices")
    val supportDevices: List<Device>,
): SafeParcelWriter() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EnvInfo> = object : Parcelable.Creator<EnvInfo> {
            // Reads fields until the end offset returned by validateObjectHeader. An absent field
            // or a null list keeps the empty default, so a Parcel without field 2 still yields an
            // EnvInfo with no devices.
            override fun createFromParcel(from: Parcel): EnvInfo {
                var envList: List<Env> = emptyList()
                var supportDevices: List<Device> = emptyList()
                val end = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < end) {
                    val header = ParcelReader.readHeader(from)
                    // Ids 1 and 2 match writeToParcel below. Any other id is skipped instead of
                    // failing the read.
                    val known = when (ParcelReader.getFieldId(header)) {
                        1 -> {
                            envList = ParcelReader.createTypedList(from, header, Env.CREATOR) ?: emptyList()
                            true
                        }
                        2 -> {
                            supportDevices = ParcelReader.createTypedList(from, header, Device.CREATOR) ?: emptyList()
                            true
                        }
                        else -> false
                    }
                    if (!known) {
                        ParcelReader.skipUnknownField(from, header)
                    }
                }
                // The loop stops once the position reaches or passes end, so a mismatch means
                // reading overran the size the header declared. Parsing then fails with
                // ParseException instead of returning partial data.
                if (from.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, from)
                }
                return EnvInfo(
                    envList = envList,
                    supportDevices = supportDevices
                )
            }

            override fun newArray(size: Int): Array<EnvInfo?> = arrayOfNulls(size)
        }
    }

    /**
     * One environment entry. nameEn is the key pullEnv matches on and the prefix of envToken.
     */
    @Serializable
    @Keep
    data class Env(
        @SerialName("name_en")
        val nameEn: String,
        @SerialName("name_cn")
        val nameCn: String,
        @SerialName("base_urls")
        val baseUrls: List<String>,
        @SerialName("ntp_servers")
        val ntpServers: List<String>,
    ): SafeParcelWriter() {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Env> = object : Parcelable.Creator<Env> {
                // Uses the same read loop as EnvInfo, with ids 1 to 4 mapping to nameEn, nameCn,
                // baseUrls and ntpServers. A missing or null string becomes the empty string, and
                // a missing list becomes an empty list.
                override fun createFromParcel(from: Parcel): Env {
                    var nameEn = ""
                    var nameCn = ""
                    var baseUrls: List<String> = emptyList()
                    var ntpServers: List<String> = emptyList()

                    val end = ParcelReader.validateObjectHeader(from)
                    while (from.dataPosition() < end) {
                        val header = ParcelReader.readHeader(from)
                        val known = when (ParcelReader.getFieldId(header)) {
                            1 -> {
                                nameEn = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            2 -> {
                                nameCn = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            3 -> {
                                baseUrls = ParcelReader.createStringList(from, header) ?: emptyList()
                                true
                            }
                            4 -> {
                                ntpServers = ParcelReader.createStringList(from, header) ?: emptyList()
                                true
                            }
                            else -> false
                        }
                        if (!known) {
                            ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw ParcelReader.ParseException(end, from)
                    }

                    return Env(
                        nameEn = nameEn,
                        nameCn = nameCn,
                        baseUrls = baseUrls,
                        ntpServers = ntpServers,
                    )
                }

                override fun newArray(size: Int): Array<Env?> = arrayOfNulls(size)
            }

            /**
             * Joins nameEn and the String hashCode of both lists' toString forms concatenated; for
             * example, baseUrls [a] and ntpServers [b] hash the text "[a][b]". nameCn is left out,
             * so entries differing only there share a token.
             */
            @JvmStatic
            fun token(nameEn: String, baseUrls: List<String>, ntpServers: List<String>): String {
                return nameEn + "-" + ("" + baseUrls + ntpServers).hashCode()
            }
        }

        /**
         * Computed on first access and cached per instance. A copy with different baseUrls, as
         * pullEnv makes, computes its own token.
         */
        val envToken: String by lazy {
            token(nameEn, baseUrls, ntpServers)
        }

        /**
         * These ids and types must stay in step with createFromParcel above.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeString(dest, 1, nameEn)
            ParcelWriter.writeString(dest, 2, nameCn)
            ParcelWriter.writeStringList(dest, 3, baseUrls)
            ParcelWriter.writeStringList(dest, 4, ntpServers)
            ParcelWriter.finishObjectHeader(dest, start)
        }
    }

    /**
     * A hardware pattern compared against android.os.Build in myDevice. Any of the first five
     * fields may be ALL to match any value, while didFrom is carried but never compared.
     */
    @Serializable
    @Keep
    data class Device(
        val manufacturer: String,
        val model: String,
        val brand: String,
        val device: String,
        val name: String,
        @SerialName("did_from")
        val didFrom: String,
    ): SafeParcelWriter() {
        companion object {
            /**
             * Wildcard value that lets a Device field accept any Build value in myDevice.
             */
            const val ALL = "*"

            @JvmField
            val CREATOR: Parcelable.Creator<Device> = object : Parcelable.Creator<Device> {
                // Ids 1 to 6 follow constructor order. A missing or null field becomes the empty
                // string, which in myDevice only matches a Build value that is itself empty.
                override fun createFromParcel(from: Parcel): Device {
                    var manufacturer = ""
                    var model = ""
                    var brand = ""
                    var device = ""
                    var name = ""
                    var didFrom = ""

                    val end = ParcelReader.validateObjectHeader(from)
                    while (from.dataPosition() < end) {
                        val header = ParcelReader.readHeader(from)
                        val known = when (ParcelReader.getFieldId(header)) {
                            1 -> {
                                manufacturer = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            2 -> {
                                model = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            3 -> {
                                brand = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            4 -> {
                                device = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            5 -> {
                                name = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            6 -> {
                                didFrom = ParcelReader.createString(from, header) ?: ""
                                true
                            }
                            else -> false
                        }
                        if (!known) {
                            ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw ParcelReader.ParseException(end, from)
                    }

                    return Device(
                        manufacturer = manufacturer,
                        model = model,
                        brand = brand,
                        device = device,
                        name = name,
                        didFrom = didFrom
                    )
                }

                override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
            }
        }

        /**
         * Writes all six strings under ids 1 to 6, the order createFromParcel expects.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val start = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeString(dest, 1, manufacturer)
            ParcelWriter.writeString(dest, 2, model)
            ParcelWriter.writeString(dest, 3, brand)
            ParcelWriter.writeString(dest, 4, device)
            ParcelWriter.writeString(dest, 5, name)
            ParcelWriter.writeString(dest, 6, didFrom)
            ParcelWriter.finishObjectHeader(dest, start)
        }
    }

    // Picks the supported device with the most exact field matches; "*" matches any value.
    fun myDevice(): Device {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val brand = Build.BRAND
        val device = Build.DEVICE
        // Build.PRODUCT is the value compared against each item's name field.
        val name = Build.PRODUCT
        var found: Device? = null
        // Starting below zero lets an item made entirely of wildcards, scoring 0, still be chosen.
        var matchCount = -1

        for (item: Device in supportDevices) {
            var itemMatchCount = 0
            // A field that differs and is not ALL rejects the item through continue, while a
            // wildcard adds nothing. For example, an item with the exact manufacturer and ALL
            // elsewhere scores 1, and one matching all five fields scores 5 and wins.
            if (manufacturer == item.manufacturer) itemMatchCount += 1
            else if (item.manufacturer != Device.ALL) continue
            if (model == item.model) itemMatchCount += 1
            else if (item.model != Device.ALL) continue
            if (brand == item.brand) itemMatchCount += 1
            else if (item.brand != Device.ALL) continue
            if (device == item.device) itemMatchCount += 1
            else if (item.device != Device.ALL) continue
            if (name == item.name) itemMatchCount += 1
            else if (item.name != Device.ALL) continue
            // Strict greater-than keeps the earliest item among equal scores, so list order breaks
            // ties.
            if (itemMatchCount > matchCount) {
                matchCount = itemMatchCount
                found = item
            }
        }
        // Throws NullPointerException when no item survived the filters, including when
        // supportDevices is empty.
        return found!!
    }

    // Returns a copy with the named env moved to the front of the list.
    @SuppressLint("PrivateApi")
    fun pullEnv(env: String): EnvInfo {
        // For pos -1 or 0 the same instance is returned, so the k8slocal lookup below applies only
        // when the env actually moves.
        val pos = envList.indexOfFirst { it.nameEn == env }
        if (pos == -1 || pos == 0) return this
        // This local list shadows the property. For example, envList [a, b, c] with env "c" at pos
        // 2 becomes [c, a, b], and the rest keep their order.
        val envList = ArrayList<Env>(this.envList.size)

        val updateEnv = this.envList[pos].let {
            if (it.nameEn == "k8slocal") {
                val lookupKey = "persist.sys.k8s_lookup"
                SystemProperties.get(lookupKey).let { lookup ->
                    if (lookup.isNotEmpty() && lookup.startsWith("http://")) {
                        it.copy(baseUrls = listOf(lookup)).also { x ->
                            val message = "k8s use lookup: $x"
                            // The rewritten entry is logged through Logger.error under the NetCore
                            // tag, and only when level 6 is loggable for that tag.
                            if (Logger.isLoggable("NetCore", 6)) {
                                Logger.error("NetCore", null, message)
                            }
                        }
                    } else {
                        it
                    }
                }
            } else {
                it
            }
        }

        envList.add(0, updateEnv)
        // Appends every other entry after the moved one, skipping pos so nothing appears twice.
        this.envList.forEachIndexed { index, x ->
            if (index != pos) { envList.add(x) }
        }
        // The new EnvInfo refers to the same supportDevices list as this one.
        return EnvInfo(envList = envList, supportDevices = supportDevices)
    }

    /**
     * Writes both lists under ids 1 and 2 with flags 0; each element is written by its own
     * writeToParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        var start = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeTypedList(dest, 1, envList, 0)
        ParcelWriter.writeTypedList(dest, 2, supportDevices, 0)
        ParcelWriter.finishObjectHeader(dest, start)
    }
}
