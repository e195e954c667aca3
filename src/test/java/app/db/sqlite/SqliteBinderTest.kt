/*
 * Tests SqliteStatementBinder over statements compiled against an in-memory database. Each bind
 * call sets one 1-based parameter, and executeInsert returns the new row id. clearBindings resets
 * every parameter to null, executeUpdateDelete returns the number of rows changed, and
 * simpleQueryForLong reads a single value.
 */
package app.db.sqlite

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SqliteBinderTest {
    @Test
    fun bindsExecutesAndClears() {
        // create(null) opens a database held in memory that is gone once closed.
        val db = SQLiteDatabase.create(null)
        db.execSQL("create table t(id integer primary key, n integer, s text, d real, b blob)")
        val insert = SqliteStatementBinder(db.compileStatement("insert into t(n, s, d, b) values(?, ?, ?, ?)"))
        insert.bindLong(1, 7)
        insert.bindString(2, "x")
        insert.bindDouble(3, 1.5)
        insert.bindBlob(4, byteArrayOf(1, 2))
        assertEquals(1L, insert.executeInsert())
        insert.clearBindings()
        // After clearBindings all four parameters are null, so the second row is all null and gets
        // id 2.
        assertEquals(2L, insert.executeInsert())

        val update = SqliteStatementBinder(db.compileStatement("update t set s = ? where n = ?"))
        update.bindNull(1)
        update.bindLong(2, 7)
        // Only the first row has n = 7, so one row changes and its s becomes null.
        assertEquals(1, update.executeUpdateDelete())
        update.close()

        db.rawQuery("select n, s, d, b from t order by id", null).use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(7L, c.getLong(0))
            assertTrue(c.isNull(1))
            assertEquals(1.5, c.getDouble(2), 0.0)
            assertArrayEquals(byteArrayOf(1, 2), c.getBlob(3))
            assertTrue(c.moveToNext())
            assertTrue(c.isNull(0))
        }
        // SQL's "is" also matches null, so both rows count: the first lost its s in the update,
        // and the second never had one.
        val count = SqliteStatementBinder(db.compileStatement("select count(*) from t where s is ?"))
        count.bindNull(1)
        assertEquals(2L, count.simpleQueryForLong())
        db.close()
    }
}
