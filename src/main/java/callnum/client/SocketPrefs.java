/*
 * Stores and reads the shop id, cashier id, app id, app key and serial code in the private
 * "socket" preferences file, one key each, and writes with apply(). The getters do not return
 * their default when the key is missing. Instead they store the default for later and return null
 * for strings or 0 for longs on that call. So the first read of a missing key yields null or 0,
 * and only later reads see the default.
 */
package callnum.client;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SocketPrefs {

    public static void setShopId(Context context, long shopId) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        pref.edit().putLong("shop_id", shopId).apply();
    }

    public static void setAppkey(Context context, String appKey) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        pref.edit().putString("appkey", appKey).apply();
    }

    public static void setAppid(Context context, String appId) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        pref.edit().putString("appid", appId).apply();
    }

    public static void setCashierId(Context context, long cashierId) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        pref.edit().putLong("cashier_id", cashierId).apply();
    }

    public static void setSnCode(Context context, String snCode) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        pref.edit().putString("snCode", snCode).apply();
    }

    public static String getAppkey(Context context, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        // Example: with no stored key, getAppkey(ctx, "k") returns null and stores "k"; the next
        // call returns "k".
        if (pref.contains("appkey")) {
            return pref.getString("appkey", "");
        } else {
            pref.edit().putString("appkey", defaultValue).apply();
            return null;
        }
    }

    public static String getAppid(Context context, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        if (pref.contains("appid")) {
            return pref.getString("appid", "");
        } else {
            pref.edit().putString("appid", defaultValue).apply();
            return null;
        }
    }

    public static long getShopId(Context context, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        if (pref.contains("shop_id")) {
            return pref.getLong("shop_id", 0);
        } else {
            // The default passed in is saved but not returned; this call gives 0, so a caller
            // can't tell a stored 0 from a missing key.
            pref.edit().putLong("shop_id", defaultValue).apply();
            return 0;
        }
    }

    public static long getCashierId(Context context, long defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        if (pref.contains("cashier_id")) {
            return pref.getLong("cashier_id", 0);
        } else {
            // As in getShopId, the first read of a missing cashier id returns 0 while the default
            // is saved for later calls.
            pref.edit().putLong("cashier_id", defaultValue).apply();
            return 0;
        }
    }

    public static String getSnCode(Context context, String defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("socket", Context.MODE_PRIVATE);
        if (pref.contains("snCode")) {
            return pref.getString("snCode", "");
        } else {
            // A missing serial code returns null this time and the default on later reads.
            pref.edit().putString("snCode", defaultValue).apply();
            return null;
        }
    }
}
