/*
 * Copies another Extras' entries on creation, then allows later per-key puts.
 */
package app.extras

class MutableExtras(initialExtras: Extras) : Extras() {
    init {
        map.putAll(initialExtras.map)
    }
    fun putExtra(key: Key, value: Any?) {
        map[key] = value
    }
}
