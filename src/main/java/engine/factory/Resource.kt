/*
 * Immutable record describing one resource: id, url, etag, path, size, md5, mime and encoding,
 * exposed as plain Java fields.
 */
package engine.factory

data class Resource(
    @JvmField val id      : Long,
    @JvmField val url     : String,
    @JvmField val etag    : String,
    @JvmField val path    : String,
    @JvmField val size    : Long,
    @JvmField val md5     : String,
    @JvmField val mime    : String,
    @JvmField val encoding: String
){
    companion object {
        private val EMPTY : Resource = Resource(0, "", "", "", 0, "", "", "")
    }
}
