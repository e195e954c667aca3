/*
 * Reads store menu and current-order data from a MySQL database over a single JDBC connection and
 * returns it as org.json arrays. Callers get the shared instance through get(), open the
 * connection with connectionMySQL(ip), and then call queryMenuSQL() or queryOrderFood(). Both
 * queries return an empty array while no connection is held. The connection field is the only
 * state shared across calls. Any SQL or JSON failure inside a query runs onClose(), which clears
 * that field, so the caller must reconnect before later queries return data again; isSQLRunning()
 * reports whether a usable connection is currently held.
 */
package com.dorsazo.callnum.pelvatix.menu;

import app.util.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySQLManager {

    /**
     * Used as the tag on every error this class logs.
     */
    private final String TAG = "MySQLManager";
    private final int PORT = 3306;
    private final String USER_NAME = "q_user";
    private final String PASSWORD = "YOUR_DB_PASSWORD";

    /**
     * Order status codes; queryOrderFood uses the first two to limit both order queries to rows
     * with status 10 or 20.
     */
    private final int ORDER_STATUS_10 = 10;
    private final int ORDER_STATUS_20 = 20;
    private final int ORDER_STATUS_30 = 30;
    private final int ORDER_STATUS_40 = 40;

    /**
     * Null until connectionMySQL succeeds, and set back to null by a failed connect or by
     * onClose().
     */
    private Connection connection;

    private static MySQLManager instance;
    private MySQLManager() {}
    /**
     * The fast path returns the instance without locking once it exists.
     */
    public static MySQLManager get() {
        if (instance != null) {
            return instance;
        }
        // The check is repeated under the class lock so that threads racing on the first call
        // create only one instance.
        synchronized (MySQLManager.class) {
            // 再次检查实例是否已经创建了，如果没有才进行实例化
            if (instance == null) {
                instance = new MySQLManager();
            }
        }
        return instance;
    }

    // 保留两位小数
    private float getFloatScale(float value) {
        // Math.round gives an int, and dividing by 100f brings it back to two decimals; for
        // example, 3.14159 becomes 314.159, rounds to 314, and returns 3.14.
        return Math.round(value * 100) / 100f ;
    }

    public boolean connectionMySQL(String ip) {
        try {
            // 加载 MySQL 驱动
            Class.forName("com.mysql.jdbc.Driver");
            // Only the host comes from the caller; the port, database name and UTF-8 options are
            // fixed in the URL.
            String url = "jdbc:mysql://" + ip + ":3306/db_mendian?useUnicode=true&characterEncoding=UTF-8";
            // The timeout is in seconds and is a DriverManager-wide setting, so it also applies to
            // any other connection the JVM opens through DriverManager.
            DriverManager.setLoginTimeout(2);
            connection = DriverManager.getConnection(url, USER_NAME, PASSWORD);
        } catch (SQLException | ClassNotFoundException e) {
            // Clearing the field makes the method return false and makes later queries return
            // empty arrays.
            connection = null;
            Logger.error(TAG, "connectionMySQL() " + e.getMessage());
        }
        return connection != null;
    }

    public boolean isSQLRunning() {
        // Returns false when there is no connection, when isClosed() throws, or when the
        // connection was closed; otherwise it returns true.
        if (connection == null) return false;
        boolean isClose = false;
        try {
            isClose = connection.isClosed();
        } catch (SQLException e) {
            Logger.error(TAG, "isSQLRunning() " + e.getMessage());
            return false;
        }
        return !isClose;
    }

    public void onClose() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
            // This runs only when close() did not throw, so a failed close leaves the field still
            // set.
            connection = null;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // 菜品查询
    public JSONArray queryMenuSQL() {
        JSONArray menuArray = new JSONArray();
        String unitKey;
        if (connection != null) {
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                // 先查询食物的销售状态
                ResultSet result = stmt.executeQuery("select * from tbl_mendian_local_cache " +
                        "where localkey like \"MDB:SoldOut:ShopID%\";");
                // Maps each cached localField to its localValue; if a field appears twice, the
                // later row wins.
                HashMap<String, String> localValueMap = new HashMap<>();
                while (result.next()) {
                    String localField = result.getString("localField");
                    String localValue = result.getString("localValue");
                    localValueMap.put(localField, localValue);
                }
                result.close();
                // 查询商品列表
                result = stmt.executeQuery("select * from tbl_mendian_shopcenter_cache " +
                        "where msgType=\"410\";");
                while (result.next()) {
                    // Rows whose msgType is not 410 are skipped here, repeating the filter in the
                    // WHERE clause.
                    if (result.getInt("msgType") == 410) {
                        String data = result.getString("data");
                        // The data column holds JSON text; a malformed value throws JSONException,
                        // which ends the whole query in the catch block.
                        JSONObject object = new JSONObject(data);
                        JSONObject objectData = object.optJSONObject("data");
                        if (objectData != null) {
                            JSONArray records = objectData.optJSONArray("records");
                            if (records != null) {
                                // Each record becomes one menu entry. org.json's optString and
                                // optInt fill missing keys with "" and 0 instead of throwing.
                                for (int j = 0; j < records.length(); j++) {
                                    JSONObject menu = new JSONObject();
                                    JSONObject record = records.getJSONObject(j);
                                    menu.put("foodCategoryCode", record.optString("foodCategoryCode"));
                                    menu.put("foodCategoryName", record.optString("foodCategoryName"));
                                    menu.put("foodCode", record.optString("foodCode"));
                                    menu.put("foodID", record.optString("foodID"));
                                    menu.put("foodName", record.optString("foodName"));
                                    menu.put("isRecommend", record.optInt("isRecommend"));
                                    // 简短名称
                                    menu.put("foodAliasName", record.optString("foodAliasName"));

                                    JSONArray units = record.optJSONArray("units");
                                    JSONArray unitsArray = new JSONArray();
                                    if (units != null) {
                                        for (int k = 0; k < units.length(); k++) {
                                            JSONObject unitsObj = new JSONObject();
                                            JSONObject units_obj = units.getJSONObject(k);
                                            unitsObj.put("originalPrice", units_obj.optString("originalPrice"));
                                            unitsObj.put("price", units_obj.optString("price"));
                                            unitsObj.put("vipPrice", units_obj.optString("vipPrice"));
                                            unitsObj.put("unit", units_obj.optString("unit"));
                                            unitsObj.put("unitCode", units_obj.optString("unitCode"));

                                            unitKey = units_obj.optString("unitKey");
                                            unitsObj.put("unitKey", unitKey);
                                            // The default is "100" and is replaced only when the
                                            // sold-out map has an entry for this unitKey. For
                                            // example, if the map holds A1 → "0", unit A1 gets
                                            // "0", while a unit absent from the map keeps "100".
                                            unitsObj.put("localValue", "100");
                                            if (!localValueMap.isEmpty() && localValueMap.get(unitKey) != null) {
                                                unitsObj.put("localValue", localValueMap.get(unitKey));
                                            }
                                            unitsArray.put(unitsObj);
                                        }
                                    }
                                    // A record without a units array still gets an empty units
                                    // array.
                                    menu.put("units", unitsArray);
                                    menuArray.put(menu);
                                }
                            } else {
                                Logger.error(TAG, "queryMenuSQL() table_mendian_shopcenter columnLabel -> records is null");
                            }
                        } else {
                            Logger.error(TAG, "queryMenuSQL() table_mendian_shopcenter cache 410 is null!");
                        }
                    }
                }
                result.close();
            } catch (SQLException | JSONException e) {
                Logger.error(TAG, "queryMenuSQL() " + e.getMessage());
                // Menu entries added before the failure stay in the returned array, and the
                // connection is closed.
                onClose();
            } finally {
                if (stmt != null) {
                    try {
                        // The statement is cancelled and closed whether or not the queries
                        // succeeded.
                        stmt.cancel();
                        stmt.close();
                    } catch (SQLException throwables) {
                        Logger.error(TAG, "queryMenuSQL() " + throwables.getMessage());
                        onClose();
                    }
                }
            }
        }
        return menuArray;
    }

    // 已点菜品查询
    public JSONArray queryOrderFood() {
        JSONArray orderArray = new JSONArray();
        if(connection != null) {
            Statement stmt = null;
            try {
                stmt = connection.createStatement();
                // Takes at most one row; orderKey stays "" when no key row exists.
                ResultSet result = stmt.executeQuery("select localvalue from tbl_mendian_local_cache where localKey like "+" \"MDB:inCheckoutSign:shopID%\""+" limit 1");
                String orderKey = "";
                while (result != null && result.next()) {
                    orderKey = result.getString("localvalue");
                }
                if (result != null) {
                    result.close();
                }

                // The amounts stay 0 if no order row matches.
                float foodAmount = 0;
                float promotionAmount = 0;
                float paidAmount = 0;

                if(!"".equals(orderKey)){
                    // 查询订单金额
                    ResultSet mendian_order_master = stmt.executeQuery("select foodAmount,promotionAmount,paidamount from tbl_mendian_order_master where orderKey = "+orderKey+" and orderStatus in("+ORDER_STATUS_10+","+ORDER_STATUS_20+")");
                    while (mendian_order_master != null && mendian_order_master.next()){
                        foodAmount = mendian_order_master.getFloat("foodAmount");
                        promotionAmount = mendian_order_master.getFloat("promotionAmount");
                        paidAmount = mendian_order_master.getFloat("paidAmount");
                    }
                    if(mendian_order_master != null) {
                        mendian_order_master.close();
                    }
                }

                // When orderKey is empty, neither order query runs, and an empty array is
                // returned.
                if(!"".equals(orderKey)){
                    //查看已点的菜品
                    ResultSet mendian_order_food = stmt.executeQuery("select * from tbl_mendian_order_food where orderStatus in ("+ORDER_STATUS_10+","+ORDER_STATUS_20+")");
                    while (mendian_order_food != null && mendian_order_food.next()){
                        int orderStatus = mendian_order_food.getInt("orderStatus");
                        if(orderStatus == ORDER_STATUS_10 || orderStatus == ORDER_STATUS_20){
                            String orderKey_food = mendian_order_food.getString("orderKey");
                            if(orderKey_food != null && orderKey.equals(orderKey_food)){
                                JSONObject orderObj = new JSONObject();
                                orderObj.put("orderKey",orderKey_food);
                                orderObj.put("orderStatus",mendian_order_food.getInt("orderStatus"));
                                orderObj.put("foodCategoryName",mendian_order_food.getString("foodCategoryName"));
                                orderObj.put("foodSubType",mendian_order_food.getString("foodSubType"));
                                orderObj.put("isBatching",mendian_order_food.getInt("isBatching"));
                                orderObj.put("foodKey",mendian_order_food.getString("foodKey"));
                                orderObj.put("foodName",mendian_order_food.getString("foodName"));
                                orderObj.put("setFoodName",mendian_order_food.getString("setFoodName"));
                                orderObj.put("setFoodRemark",mendian_order_food.getString("setFoodRemark"));
                                orderObj.put("foodNumber",mendian_order_food.getString("foodNumber"));
                                orderObj.put("unit",mendian_order_food.getString("unit"));
                                orderObj.put("isDisCount",mendian_order_food.getInt("isDiscount"));
                                orderObj.put("foodDiscountRate",mendian_order_food.getFloat("foodDiscountRate"));
                                orderObj.put("foodProPrice",mendian_order_food.getFloat("foodProPrice"));
                                orderObj.put("foodVipPrice",mendian_order_food.getFloat("foodVipPrice"));
                                orderObj.put("foodPayPrice",mendian_order_food.getFloat("foodPayPrice"));
                                orderObj.put("foodPayPriceReal",mendian_order_food.getFloat("foodPayPriceReal"));
                                orderObj.put("foodRemark",mendian_order_food.getString("foodRemark"));
                                orderObj.put("foodCode",mendian_order_food.getString("foodCode"));
                                orderObj.put("foodAliasName", mendian_order_food.getString("foodAliasName"));
                                // The order-level totals are copied onto every food row, rounded
                                // to two decimals, and stored as strings.
                                orderObj.put("foodAmount",""+getFloatScale(foodAmount));
                                orderObj.put("promotionAmount",""+getFloatScale(promotionAmount));
                                orderObj.put("paidAmount",""+getFloatScale(paidAmount));
                                // realAmount is the rounded food amount minus the rounded
                                // promotion and paid amounts; for example, 58.5 − (5 + 20) gives
                                // "33.5".
                                orderObj.put("realAmount",""+(getFloatScale(foodAmount) - (getFloatScale(promotionAmount)+getFloatScale(paidAmount))));

                                orderArray.put(orderObj);
                            }
                        }
                    }
                    if(mendian_order_food != null) mendian_order_food.close();
                }
            } catch (SQLException | JSONException e) {
                Logger.error(TAG, "queryOrderFood() " + e.getMessage());
                // As in queryMenuSQL, rows collected before the failure are returned, and the
                // connection is dropped.
                onClose();
            } finally {
                if (stmt != null) {
                    try {
                        stmt.cancel();
                        stmt.close();
                    } catch (SQLException throwables) {
                        Logger.error(TAG, "queryOrderFood() " + throwables.getMessage());
                        onClose();
                    }
                }
            }
        }
        return orderArray;
    }

}
