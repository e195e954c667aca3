package app.codec

import D4.d_2
import app.collections.j_2
import java.io.IOException

class JsonCodec : Codec {
    private val json = P4.b { JsonOptions.configure(this) }
    private val serializers = j_2<K4.b_2<*>>()

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    override fun encode(type: Int, msg: Any?): ByteArray {
        // Types without a registered serializer fail with IOException instead of returning null.
        val serializer = serializers.d(type)
            ?: throw IOException("Unsupported type[$type]")
        return json.c(serializer as K4.j_2<Any?>, msg)
            .toByteArray(d_2.b)
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    override fun decode(type: Int, data: ByteArray, offset: Int): Any? {
        val serializer = serializers.d(type)
            ?: throw IOException("Unsupported type[$type]")
        // Only bytes 0 until offset are decoded, so offset acts as the length here.
        return json.b(serializer, String(data, 0, offset, d_2.b))
    }


    fun register(type: Int, serializer: K4.b_2<*>) {
        serializers.g(type, serializer)
    }

}
