/*
 * Tests ArrayMap as a MutableMap through its key, value and entry views. A null key is stored like
 * any other, put returns the value it replaced, and keys keep insertion order. Writes and removals
 * made through the views and their iterators must reach the map. An iterator's remove before next
 * must throw IllegalStateException.
 */
package app.collections

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArrayMapTest {
    @Test
    fun keepsMapRulesThroughItsViews() {
        val map = ArrayMap()
        assertNull(map.put("a", 1))
        map.put(null, 0)
        map.putAll(mapOf("b" to 2, "c" to 3))
        assertEquals(1, map.put("a", 10))
        assertEquals(4, map.size)
        assertEquals(0, map[null])
        // Overwriting "a" kept its first position.
        assertEquals(listOf("a", null, "b", "c"), map.keys.toList())
        assertTrue(map.containsValue(3) && map.keys.containsAll(listOf("b", null)))

        // an entry written through the entry set reaches the map
        val entries = map.entries.iterator()
        val first = entries.next() as MutableMap.MutableEntry<Any?, Any?>
        first.setValue(11)
        assertEquals(11, map["a"])
        entries.remove()
        assertFalse(map.containsKey("a"))

        // Removing the values 2 and 3 drops keys b and c, which leaves only the null key.
        assertTrue(map.values.removeAll(listOf(2, 3)))
        assertEquals(listOf(null), map.keys.toList())
        // No key is "x", so retainAll removes the rest and reports a change.
        assertTrue(map.keys.retainAll(listOf("x")))
        assertTrue(map.isEmpty())

        // removing before next is refused
        map.put("k", "v")
        val keys = map.keys.iterator()
        try {
            keys.remove()
            throw AssertionError("remove before next")
        } catch (expected: IllegalStateException) {
        }
        keys.next()
        keys.remove()
        assertEquals(0, map.size)
    }
}
