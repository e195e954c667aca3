/*
 * Exposes an enum's constants array as a read-only List without copying it. Size and get read the
 * array directly. Contains and the index lookups treat each constant's ordinal as its position, so
 * they find a constant only when the array is in declaration order.
 */
package app.enums

import java.io.Serializable
import kotlin.collections.AbstractList

internal class EnumEntriesList<E : Enum<E>> constructor(
    private val entries: Array<out E>
) : AbstractList<E>(), EnumDescriptor<E>, Serializable {

    override val size: Int
        get() = entries.size

    override fun contains(element: E): Boolean {
        // an enum constant sits at its ordinal, so a lookup by ordinal plus an identity check suffices
        return entries.getOrNull(element.ordinal) === element
    }

    /**
     * Checks bounds itself so a bad index reports both numbers; for example, get(3) on three
     * entries throws with index 3 and size 3.
     */
    override fun get(index: Int): E {
        if (index < 0 || index >= entries.size) {
            throw IndexOutOfBoundsException("index: $index, size: ${entries.size}")
        }
        return entries.get(index)
    }

    /**
     * Returns -1 when the ordinal is past the end or its slot holds another object; for example, a
     * constant with ordinal 2 in a two-entry array gives -1.
     */
    override fun indexOf(element: E): Int {
        val ordinal = element.ordinal
        return if (entries.getOrNull(ordinal) !== element) -1 else ordinal
    }

    /**
     * Gives the same answer as indexOf, because a constant is only ever looked for at its ordinal
     * slot.
     */
    override fun lastIndexOf(element: E): Int {
        return indexOf(element)
    }
}
