/*
 * Saves and reads string values, such as access tokens, by caller-supplied key in one private
 * SharedPreferences file.
 */
package com.dorsazo.callnum.meituan.menu;

import android.content.Context;

import ashy.earl.common.app.App;

public class MeiTuanShardPreferencesUtil {

    private static final String SHARD_NAME_KEY = "meituan_name";

    /**
     * Returns an empty string when the key has never been saved.
     */
    public static String getMeiTuanToken(String key) {
        return App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE)
                .getString(key, "");
    }

    /**
     * apply writes to disk asynchronously, so the value can be read at once but is not yet
     * guaranteed to be on disk.
     */
    public static void saveMeiTuanToken(String key, String accessToken) {
        App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).edit()
                .putString(key, accessToken).apply();
    }
}
