/*
 * Stores arbitrary values under Key objects in a map visible within the module.
 */
package app.extras

/**
 * Extras keyed by [Key]; MutableExtras adds putExtra.
 */
abstract class Extras {
    internal val map: MutableMap<Key, Any?> = mutableMapOf()
}

/** A key of [Extras]. */
interface Key
