// Test: GetHLLSQLTask polls the HLL POS's MySQL database (Debian's MariaDB on 127.0.0.1, database
// db_mendian, user q_user, set up by .ci/run) and hands the menu, with a sold-out unit marked, to
// its listener, and the open order's food with its real amount (food less promotion less paid).
package com.dorsazo.callnum.pelvatix

import com.dorsazo.callnum.pelvatix.menu.GetHLLSQLTask
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GetHLLSQLTaskTest {
    @Test
    fun menuRowsBecomeMenuWithSoldOutUnit() {
        // Unit k2 is named in the sold-out cache entry, so it gets localValue 0 while k1 keeps
        // 100.
        val menu = menuFrom("{\"foodName\":\"Tea\",\"foodAliasName\":\"T\",\"units\":[" +
            "{\"unitKey\":\"k1\",\"unit\":\"M\",\"price\":\"12\"},{\"unitKey\":\"k2\",\"unit\":\"L\",\"price\":\"15\"}]}") { c ->
            c.prepareStatement("INSERT INTO tbl_mendian_local_cache VALUES (?, ?, ?)").use {
                // The columns are localKey, localField and localValue, so the sold-out unit's key
                // goes in localField.
                it.setString(1, "MDB:SoldOut:ShopID:1"); it.setString(2, "k2"); it.setString(3, "0"); it.execute()
            }
        }
        val units = menu.getJSONObject(0).getJSONArray("units")
        assertEquals("Tea", menu.getJSONObject(0).getString("foodName"))
        assertEquals("100", units.getJSONObject(0).getString("localValue"))
        assertEquals("0", units.getJSONObject(1).getString("localValue"))
    }

    @Test
    fun recordWithoutAliasNameStaysInMenu() {
        // The record has no foodAliasName field at all.
        val menu = menuFrom("{\"foodName\":\"Tea\",\"units\":[{\"unitKey\":\"k1\",\"unit\":\"M\",\"price\":\"12\"}]}")
        // A record without foodAliasName keeps its dish instead of emptying the whole menu.
        assertEquals(1, menu.length())
        // The missing alias comes out as an empty string, not as an absent key.
        assertEquals("", menu.getJSONObject(0).getString("foodAliasName"))
    }

    @Test
    fun openOrderRealAmountLessPaid() {
        // All three tables are dropped and rebuilt, so the run starts from a known state even when
        // other tests share the database.
        DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/db_mendian", "q_user", "YOUR_DB_PASSWORD").use { c ->
            c.createStatement().use { s ->
                for (t in listOf("tbl_mendian_local_cache", "tbl_mendian_order_master", "tbl_mendian_order_food")) s.execute("DROP TABLE IF EXISTS $t")
                s.execute("CREATE TABLE tbl_mendian_local_cache (localKey VARCHAR(64), localField VARCHAR(64), localValue VARCHAR(64))")
                s.execute("CREATE TABLE tbl_mendian_order_master (orderKey VARCHAR(64), orderStatus INT, foodAmount FLOAT, promotionAmount FLOAT, paidAmount FLOAT)")
                s.execute("CREATE TABLE tbl_mendian_order_food (orderKey VARCHAR(64), orderStatus INT, foodName VARCHAR(64), foodCategoryName VARCHAR(64), " +
                    "foodSubType VARCHAR(8), isBatching INT, foodKey VARCHAR(64), setFoodName VARCHAR(64), setFoodRemark VARCHAR(64), foodNumber VARCHAR(8), " +
                    "unit VARCHAR(8), isDiscount INT, foodDiscountRate FLOAT, foodProPrice FLOAT, foodVipPrice FLOAT, foodPayPrice FLOAT, " +
                    "foodPayPriceReal FLOAT, foodRemark VARCHAR(64), foodCode VARCHAR(64), foodAliasName VARCHAR(64))")
            }
            c.prepareStatement("INSERT INTO tbl_mendian_local_cache VALUES (?, ?, ?)").use {
                // The inCheckoutSign entry's localValue names 1001 as the open order.
                it.setString(1, "MDB:inCheckoutSign:shopID:1"); it.setString(2, "o"); it.setString(3, "1001"); it.execute()
            }
            c.prepareStatement("INSERT INTO tbl_mendian_order_master VALUES (?, 10, ?, ?, ?)").use {
                // With foodAmount 30, promotionAmount 5 and paidAmount 10, the real amount is 30 -
                // 5 - 10 = 15. It reads back as 15.0 because the columns are FLOAT.
                it.setString(1, "1001"); it.setFloat(2, 30f); it.setFloat(3, 5f); it.setFloat(4, 10f); it.execute()
            }
            // Only orderKey, orderStatus and foodName are set; every other food column stays NULL.
            c.prepareStatement("INSERT INTO tbl_mendian_order_food (orderKey, orderStatus, foodName) VALUES (?, 10, ?)").use {
                it.setString(1, "1001"); it.setString(2, "Tea"); it.execute()
            }
        }
        // Status 10 is used in both the master and the food row.
        val order = firstFromTask(menu = false)
        assertEquals("Tea", order.getJSONObject(0).getString("foodName"))
        assertEquals("10.0", order.getJSONObject(0).getString("paidAmount"))
        assertEquals("15.0", order.getJSONObject(0).getString("realAmount"))
    }

    /** Fresh cache tables holding [record] as the one menu record (and what [fill] adds), then the task's first menu. */
    private fun menuFrom(record: String, fill: (Connection) -> Unit = {}): JSONArray {
        DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/db_mendian", "q_user", "YOUR_DB_PASSWORD").use { c ->
            c.createStatement().use { s ->
                s.execute("DROP TABLE IF EXISTS tbl_mendian_local_cache")
                // Only the two cache tables are rebuilt here; order tables left behind by another
                // test stay as they were.
                s.execute("DROP TABLE IF EXISTS tbl_mendian_shopcenter_cache")
                s.execute("CREATE TABLE tbl_mendian_local_cache (localKey VARCHAR(64), localField VARCHAR(64), localValue VARCHAR(64))")
                s.execute("CREATE TABLE tbl_mendian_shopcenter_cache (msgType INT, data TEXT)")
            }
            fill(c)
            // msgType 410 holds the menu, and the record is wrapped in data.records.
            c.prepareStatement("INSERT INTO tbl_mendian_shopcenter_cache VALUES (410, ?)").use {
                it.setString(1, "{\"data\":{\"records\":[$record]}}")
                it.execute()
            }
        }
        return firstFromTask(menu = true)
    }

    /** Runs the task until its first menu list (or, with [menu] false, its first open-order list). */
    private fun firstFromTask(menu: Boolean): JSONArray {
        // offer on a full queue drops the list instead of blocking, so further polls never stall
        // the listener's thread.
        val lists = ArrayBlockingQueue<JSONArray>(4)
        val task = GetHLLSQLTask("127.0.0.1")
        task.setListener(object : GetHLLSQLTask.OnHLLSQLDataListener {
            // Both kinds of list arrive, and the unwanted kind is ignored, so the first list of
            // the wanted kind is what comes back.
            override fun onOrderFoodList(jsonArray: JSONArray) { if (!menu) lists.offer(jsonArray) }
            override fun onMenuFoodList(jsonArray: JSONArray) { if (menu) lists.offer(jsonArray) }
            override fun onSQLStatusStatistics(queryCountTotal: Int, querySuccessTotal: Int) {}
        })
        task.start()
        // Waits up to 20 s. A timeout gives null, and the !! then fails the test.
        val list = lists.poll(20, TimeUnit.SECONDS)!!
        // Stops the polling once a list is in hand, so the task does not keep querying after the
        // test.
        task.onCancel()
        return list
    }
}
