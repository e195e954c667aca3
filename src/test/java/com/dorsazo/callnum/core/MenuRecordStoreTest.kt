// Test: MenuRecordStore keeps one menu record per database: a saved record loads back on the db task.
package com.dorsazo.callnum.core

import com.dorsazo.callnum.pelvatix.menu.MenuRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The Robolectric runner gives the store the Android context it needs in a plain JVM test.
 */
@RunWith(RobolectricTestRunner::class)
class MenuRecordStoreTest {
    @Test
    fun savedRecordLoadsBack() {
        val store = MenuRecordStore("menutest")
        // The test makes two saves in a row, and the load below must return the second one. A
        // later save therefore replaces the earlier record instead of adding a second one.
        store.save(MenuRecord("old", "[0]"))
        store.save(MenuRecord("id", "[1]"))
        var loaded: MenuRecord? = null
        val done = CountDownLatch(1)
        // The load answers through a callback instead of a return value, so the latch is how the
        // test waits for it.
        store.load { record ->
            loaded = record
            done.countDown()
        }
        // The wait is capped at five seconds, and a false result means the callback never ran.
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The `!!` is safe only because the latch was released inside the callback, after the
        // record was assigned.
        assertEquals("id", loaded!!.id)
        assertEquals("[1]", loaded!!.record)
    }
}
