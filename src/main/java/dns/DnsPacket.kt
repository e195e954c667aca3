// DNS wire format (RFC 1035) for NormalDns: one recursive A query out, the answer records back.
package dns

import java.io.ByteArrayOutputStream

/**
 * Stateless helpers; the caller chooses the id and must pass the same id to parseResponse to match
 * the reply.
 */
object DnsPacket {
    private const val TYPE_A = 1
    private const val TYPE_CNAME = 5
    private const val CLASS_IN = 1

    /**
     * Header (id, RD set, one question) and the question for [domain], type A, class IN. Returns
     * null when a label of the name is empty or longer than 63 bytes.
     */
    fun buildQuery(domain: String, id: Int): ByteArray? {
        val out = ByteArrayOutputStream(32 + domain.length)
        writeShort(out, id)
        writeShort(out, 0x0100) // standard query, recursion desired
        writeShort(out, 1) // QDCOUNT
        writeShort(out, 0) // ANCOUNT
        writeShort(out, 0) // NSCOUNT
        writeShort(out, 0) // ARCOUNT
        // Worked: "example.com." loses its trailing dot and gives labels example and com, written
        // as 7 example 3 com; "a..b" has an empty label and returns null.
        for (label in domain.trimEnd('.').split('.')) {
            // Characters outside US-ASCII become '?' bytes.
            val bytes = label.toByteArray(Charsets.US_ASCII)
            if (bytes.isEmpty() || bytes.size > 63) return null
            out.write(bytes.size)
            out.write(bytes)
        }
        // The zero-length root label ends the name.
        out.write(0)
        writeShort(out, TYPE_A)
        writeShort(out, CLASS_IN)
        return out.toByteArray()
    }

    /**
     * The answer records of a reply to query [id]. Returns null when the id differs, the packet is
     * not a response, its rcode is not 0 or it is cut short. A records carry the dotted address,
     * CNAME records the name, others an empty value. timeStamp is the receive time in seconds.
     */
    fun parseResponse(data: ByteArray, id: Int, domain: String): List<Record>? {
        // 12 bytes is the fixed header; anything shorter can't be a reply.
        if (data.size < 12) return null
        if (readShort(data, 0) != id) return null
        val flags = readShort(data, 2)
        // Bit 15 (QR) must be set for a response; the low four bits are the rcode.
        if (flags and 0x8000 == 0 || flags and 0x000F != 0) return null
        val questions = readShort(data, 4)
        val answers = readShort(data, 6)
        // Receive time in seconds, the same for every record of this reply.
        val now = System.currentTimeMillis() / 1000
        try {
            var pos = 12
            // Each question is a name followed by 4 bytes of type and class, all skipped.
            repeat(questions) {
                pos = skipName(data, pos) + 4
            }
            val records = ArrayList<Record>(answers)
            repeat(answers) {
                // After the name come type 2, class 2, TTL 4 and rdata length 2 bytes: 10 in all.
                pos = skipName(data, pos)
                val type = readShort(data, pos)
                // The TTL is built from two shorts; one with the top bit set comes out negative in
                // Int.
                val ttl = ((readShort(data, pos + 4) shl 16) or readShort(data, pos + 6))
                val length = readShort(data, pos + 8)
                pos += 10
                // rdata must fit in the packet; a reply cut short returns null instead of reading
                // past the end.
                if (pos + length > data.size) return null
                val value = when {
                    type == TYPE_A && length == 4 ->
                        "${data[pos].toInt() and 0xFF}.${data[pos + 1].toInt() and 0xFF}." +
                            "${data[pos + 2].toInt() and 0xFF}.${data[pos + 3].toInt() and 0xFF}"
                    // A CNAME's name may point back into the packet, so it is read with readName.
                    type == TYPE_CNAME -> readName(data, pos)
                    else -> ""
                }
                records.add(Record(value, type, ttl, now))
                pos += length
            }
            return records
        } catch (e: IndexOutOfBoundsException) {
            return null
        }
    }

    private fun writeShort(out: ByteArrayOutputStream, value: Int) {
        // High byte first, the network order the format uses.
        out.write(value shr 8 and 0xFF)
        out.write(value and 0xFF)
    }

    private fun readShort(data: ByteArray, pos: Int): Int {
        // Infix calls run left to right, so this is (b and 0xFF) shl 8: big-endian, unsigned
        // 0..65535.
        return (data[pos].toInt() and 0xFF shl 8) or (data[pos + 1].toInt() and 0xFF)
    }

    /** Position after the name at [pos]; a compression pointer ends the name in two bytes. */
    private fun skipName(data: ByteArray, start: Int): Int {
        var pos = start
        while (true) {
            val len = data[pos].toInt() and 0xFF
            if (len == 0) return pos + 1
            if (len and 0xC0 == 0xC0) return pos + 2
            // A plain label moves forward by its length plus one, so this loop can't repeat a
            // position.
            pos += len + 1
        }
    }

    /** The dotted name at [pos], following compression pointers (at most 16 jumps). */
    private fun readName(data: ByteArray, start: Int): String {
        val name = StringBuilder()
        var pos = start
        var jumps = 0
        while (true) {
            val len = data[pos].toInt() and 0xFF
            if (len == 0) return name.toString()
            if (len and 0xC0 == 0xC0) {
                // The jump cap stops pointer cycles, and throwing this type routes the failure to
                // the catch in parseResponse.
                if (++jumps > 16) throw IndexOutOfBoundsException("name pointer loop")
                // The offset is the low 14 bits: C0 0C points to 12, where the first question's
                // name starts.
                pos = (len and 0x3F shl 8) or (data[pos + 1].toInt() and 0xFF)
                continue
            }
            if (name.isNotEmpty()) name.append('.')
            // Labels are joined with dots, giving the dotted name.
            name.append(String(data, pos + 1, len, Charsets.US_ASCII))
            pos += len + 1
        }
    }
}
