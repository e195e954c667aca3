package engine.factory

data class Resource(
    val id      : Long,
    val url     : String,
    val etag    : String,
    val path    : String,
    val size    : Long,
    val md5     : String,
    val mime    : String,
    val encoding: String
){
    companion object {
        /**
         * All fields are zero or empty. Private, so only Resource itself can use it.
         */
        private val EMPTY : Resource = Resource(0, "", "", "", 0, "", "", "")
    }
}
