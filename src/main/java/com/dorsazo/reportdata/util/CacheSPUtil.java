/*
 * Saves and reads report notes as strings in one private SharedPreferences file.
 */
package com.dorsazo.reportdata.util;

import android.content.Context;

import ashy.earl.common.app.App;

public class CacheSPUtil {
    private static final String SHARD_NAME_KEY = "report_data_shard";
    public static void saveReportNote(String key, String s) {
        // apply() updates memory at once and writes to disk asynchronously.
        App.requireContext()
                .getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE)
                .edit()
                .putString(key, s)
                .apply();
    }

    public static String getReportNote(String key) {
        return App.requireContext()
                .getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE)
                .getString(key, "{}");
    }
}
