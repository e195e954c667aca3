/*
 * Holds a list of named server nodes and a delay setting, read through kotlinx.serialization and
 * passed across Parcels as numbered fields. Each Node keeps per-method error counters, which
 * reportError increments. sortNodeOf picks the nodes with a given name, points each node's
 * sortStatus at that method's counters and orders the nodes with the shared comparator. The same
 * comparator object is the lock for the counter updates and the sort. Each createFromParcel reads
 * tagged fields up to a recorded end, skips unknown ids and throws if reading overshoots that end.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.dorsazo.net.NetCoreException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import safeparcel.ParcelReader
import safeparcel.ParcelWriter
import app.dorsazo.client.SafeParcelWriter

@Serializable
@Keep
data class Lookup(
    @JvmField val nodes: List<Node>,
    @JvmField val delay: Delay = Delay()
) : SafeParcelWriter() {
    /**
     * Builds a new list of the nodes whose name matches exactly, keeping their list order; it
     * returns an empty list when none match and does no locking or sorting.
     */
    fun nodeOf(name: String): List<Node> {
        val list = ArrayList<Node>()
        for (n in nodes) {
            if (n.name == name) {
                list.add(n)
            }
        }
        return list
    }

    /**
     * Equality and hashCode use only the method name, not the counters, so two instances for the
     * same method are equal whatever their counts. The counters have no locking of their own;
     * Node's report methods update them under the sorter lock.
     */
    class StatusOfMethod internal constructor(private val method: String) {
        var httpErrors = 0
        var serverErrors = 0
        var apiErrors = 0

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is StatusOfMethod) return false

            if (method != other.method) return false

            return true
        }

        override fun hashCode(): Int {
            return method.hashCode()
        }

        override fun toString(): String {
            return "StatusOfMethod(method=$method)"
        }
    }

    @Suppress("UNUSED")
    @Keep
    @Serializable
    data class Node(
        @JvmField val name: String = "",
        @JvmField val id: String = "",
        @JvmField val ip: String = "",
        @JvmField val port: Int = 0,
        @JvmField @SerialName("base_url") val baseUrl: String = "",
        @JvmField @SerialName("c_domain") val cDomain: String = "",
        @JvmField @SerialName("c_host") val cHost: String = "",
        @JvmField @SerialName("c_port") val cPort: Int = 0
    ) : SafeParcelWriter() {
        /**
         * Maps a method name to its counters, filled lazily by status(). It is marked transient
         * and is not written to the parcel, so a Node rebuilt by CREATOR or by deserialization
         * starts with no counts.
         */
        @Transient
        private val mStatus = HashMap<String, StatusOfMethod>()

        fun reportApiError(method: String) {
            // Locks on the shared comparator, the same object sortNodeOf holds, so an increment
            // cannot land while a sort is reading the counters.
            synchronized(getNodeSorter()) {
                status(method).apiErrors++
            }
        }

        fun reportServerError(method: String) {
            synchronized(getNodeSorter()) {
                status(method).serverErrors++
            }
        }

        fun reportHttpError(method: String) {
            synchronized(getNodeSorter()) {
                status(method).httpErrors++
            }
        }

        /**
         * Error types 1 to 4 count as HTTP errors, 5 as a server error and 6 as an API error. Any
         * other type is ignored and creates no entry. For example, type 5 reported for "get"
         * increments serverErrors in the "get" entry.
         */
        fun reportError(method: String, error: NetCoreException) {
            when (error.type) {
                1, 2, 3, 4 -> {
                    reportHttpError(method)
                }
                5 -> {
                    reportServerError(method)
                }
                6 -> {
                    reportApiError(method)
                }
                else -> Unit
            }
        }

        /**
         * Get-or-create: the first call for a method stores a zeroed StatusOfMethod, so later
         * calls and later reports for that method share the same object. The map access here is
         * not locked by this method.
         */
        internal fun status(method: String): StatusOfMethod {
            var m = mStatus[method]
            if (m == null) {
                m = StatusOfMethod(method)
                mStatus[method] = m
            }
            return m
        }

        /**
         * These are the counters the comparator reads. sortNodeOf sets this field before sorting;
         * until then it holds an empty-method status with zero counts.
         */
        @Transient
        internal var sortStatus: StatusOfMethod = StatusOfMethod("")

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Field ids 1 to 8 must match the branches in CREATOR below. The error counters are
            // not written.
            val header = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeString(dest, 1, name)
            ParcelWriter.writeString(dest, 2, id)
            ParcelWriter.writeString(dest, 3, ip)
            ParcelWriter.writeInt(dest, 4, port)
            ParcelWriter.writeString(dest, 5, baseUrl)
            ParcelWriter.writeString(dest, 6, cDomain)
            ParcelWriter.writeString(dest, 7, cHost)
            ParcelWriter.writeInt(dest, 8, cPort)
            ParcelWriter.finishObjectHeader(dest, header)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Node> {
                override fun createFromParcel(from: Parcel): Node {
                    // validateObjectHeader gives the position where this object ends. Fields
                    // missing from the parcel keep their defaults here, and null strings become
                    // "".
                    val end = ParcelReader.validateObjectHeader(from)
                    var name = ""
                    var id = ""
                    var ip = ""
                    var baseUrl = ""
                    var cDomain = ""
                    var cHost = ""
                    var port = 0
                    var cPort = 0
                    while (from.dataPosition() < end) {
                        val header = ParcelReader.readHeader(from)
                        when (ParcelReader.getFieldId(header)) {
                            1 -> name = ParcelReader.createString(from, header) ?: ""
                            2 -> id = ParcelReader.createString(from, header) ?: ""
                            3 -> ip = ParcelReader.createString(from, header) ?: ""
                            4 -> port = ParcelReader.readInt(from, header)
                            5 -> baseUrl = ParcelReader.createString(from, header) ?: ""
                            6 -> cDomain = ParcelReader.createString(from, header) ?: ""
                            7 -> cHost = ParcelReader.createString(from, header) ?: ""
                            8 -> cPort = ParcelReader.readInt(from, header)
                            else -> ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    // Reading past the recorded end means a field overran the object, so parsing
                    // fails instead of returning a partial node.
                    if (from.dataPosition() != end) {
                        throw ParcelReader.ParseException(end, from)
                    }
                    return Node(name, id, ip, port, baseUrl, cDomain, cHost, cPort)
                }

                override fun newArray(size: Int): Array<Node?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * For example, if nodes A (0 API, 2 server errors) and B (0 API, 1 server error) are both
     * named "x", the result is B then A. sortedWith is stable, so nodes with equal counts keep
     * their list order, and the result is a new list.
     */
    fun sortNodeOf(name: String, method: String): List<Node> {
        synchronized(getNodeSorter()) {
            val filteredNodes = ArrayList<Node>()
            for (n in nodes) {
                if (n.name == name) {
                    // A node can be sorted for different methods, and each call points its
                    // sortStatus at the counters of the latest method. The counters are shared,
                    // not copied, so later reports also show through this field.
                    n.sortStatus = n.status(method)
                    filteredNodes.add(n)
                }
            }
            return filteredNodes.sortedWith(getNodeSorter())
        }
    }

    @Suppress("UNUSED")
    @Keep
    @Serializable
    data class Delay(
        @JvmField val redCode: Int = 0,
        @JvmField val inter: Int = 0,
        @JvmField val recoveryMin: Int = 0,
        @JvmField val recoveryMax: Int = 0
    ) : SafeParcelWriter() {
        /**
         * Writes field ids 1 to 4, which must match Delay's CREATOR.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val header = ParcelWriter.beginObjectHeader(dest)
            ParcelWriter.writeInt(dest, 1, redCode)
            ParcelWriter.writeInt(dest, 2, inter)
            ParcelWriter.writeInt(dest, 3, recoveryMin)
            ParcelWriter.writeInt(dest, 4, recoveryMax)
            ParcelWriter.finishObjectHeader(dest, header)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Delay> {
                override fun createFromParcel(from: Parcel): Delay {
                    // Any of the four values missing from the parcel stays 0, and unknown ids are
                    // skipped.
                    val end = ParcelReader.validateObjectHeader(from)
                    var redCode = 0
                    var inter = 0
                    var recoveryMin = 0
                    var recoveryMax = 0
                    while (from.dataPosition() < end) {
                        val header = ParcelReader.readHeader(from)
                        when (ParcelReader.getFieldId(header)) {
                            1 -> redCode = ParcelReader.readInt(from, header)
                            2 -> inter = ParcelReader.readInt(from, header)
                            3 -> recoveryMin = ParcelReader.readInt(from, header)
                            4 -> recoveryMax = ParcelReader.readInt(from, header)
                            else -> ParcelReader.skipUnknownField(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw ParcelReader.ParseException(end, from)
                    }
                    return Delay(
                        redCode,
                        inter,
                        recoveryMin,
                        recoveryMax
                    )
                }

                override fun newArray(size: Int): Array<Delay?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    // The nodes are written as field 1 and the delay as field 2.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = ParcelWriter.beginObjectHeader(dest)
        ParcelWriter.writeTypedList(dest, 1, nodes, false)
        ParcelWriter.writeParcelable(dest, 2, delay, flags)
        ParcelWriter.finishObjectHeader(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Lookup> {
            override fun createFromParcel(from: Parcel): Lookup {
                var nodes: List<Node> = emptyList()
                var delay = Delay()
                // When field 1 or 2 is absent, the result has an empty node list or a default
                // Delay.
                val end = ParcelReader.validateObjectHeader(from)
                while (from.dataPosition() < end) {
                    val header = ParcelReader.readHeader(from)
                    when (ParcelReader.getFieldId(header)) {
                        // A null list read from the parcel becomes an empty list, so nodes is
                        // never null.
                        1 -> nodes = ParcelReader.createTypedList(from, header, Node.CREATOR) ?: emptyList()
                        2 -> delay = ParcelReader.createParcelable(from, header, Delay.CREATOR) ?: Delay()
                        else -> ParcelReader.skipUnknownField(from, header)
                    }
                }
                if (from.dataPosition() != end) {
                    throw ParcelReader.ParseException(end, from)
                }
                return Lookup(nodes, delay)
            }

            override fun newArray(size: Int): Array<Lookup?> {
                return arrayOfNulls(size)
            }
        }

        // Fewest API errors first, then fewest server errors, then fewest HTTP errors.
        private val NODE_SORTER: Comparator<Node> = Comparator { left, right ->
            val s0 = left.sortStatus
            val s1 = right.sortStatus
            // A negative result puts left first. For example, if left has 1 API error and right
            // has 3, the delta is -2. With equal API counts of 2, server counts of 0 and 4 give
            // -4.
            val delta0 = if (s0.apiErrors != s1.apiErrors) s0.apiErrors - s1.apiErrors else
                if (s0.serverErrors != s1.serverErrors) s0.serverErrors - s1.serverErrors
                else s0.httpErrors - s1.httpErrors
            delta0
        }

        /**
         * This always returns the same instance. Its identity is used as the lock in the report
         * methods and in sortNodeOf, so the lock only works while every caller gets this one
         * object.
         */
        fun getNodeSorter(): Comparator<Node> { return NODE_SORTER }
    }
}
