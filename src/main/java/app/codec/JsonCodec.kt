/*
 * Serializes messages to and from UTF-8 JSON bytes, using a kotlinx serializer picked by an
 * integer type key. Each type must be registered first, or encode and decode throw IOException.
 */
package app.codec

import android.util.SparseArray
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.io.IOException

class JsonCodec : BinaryCodec {
    private val json = Json { JsonOptions.configure(this) }
    /**
     * Registering a type again replaces the serializer it had before.
     */
    private val serializers = SparseArray<KSerializer<*>>()

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    override fun encode(type: Int, msg: Any?): ByteArray {
        val serializer = serializers.get(type)
            ?: throw IOException("Unsupported type[$type]")
        return json.encodeToString(serializer as KSerializer<Any?>, msg)
            .toByteArray(Charsets.UTF_8)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    override fun decode(type: Int, data: ByteArray, offset: Int): Any? {
        val serializer = serializers.get(type)
            ?: throw IOException("Unsupported type[$type]")
        // Only the first offset bytes of data, from index 0, are read as text.
        return json.decodeFromString(serializer, String(data, 0, offset, Charsets.UTF_8))
    }


    fun register(type: Int, serializer: KSerializer<*>) {
        serializers.put(type, serializer)
    }

}
