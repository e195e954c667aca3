/*
 * Stores one string under the key "api_config" in a private preferences file, even though the
 * methods are named for a root id.
 */
package com.dorsazo.callnum.shuaishoupos.utils;

import android.content.Context;

import ashy.earl.common.app.App;

public class ShuaiShouSPUtil {
    private static final String SHARD_NAME_KEY = "shuaishou_open_api_name";
    private static final String TOKEN_KEY = "api_config";

    /**
     * 获取 RootId
     */
    public static String getRootId() {
        // Returns an empty string when nothing has been saved yet.
        return App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
    }

    /**
     * 存储 RootId
     */
    public static void saveRootId(String rootId) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate getRootId sees the new value.
        App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, rootId).apply();
    }

}
