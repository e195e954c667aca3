/*
 * Reads and writes one string setting in a private SharedPreferences file; getRootId gives an
 * empty string when nothing is saved, and saveRootId applies the write without waiting for disk.
 */
package com.dorsazo.callnum.pelvatix.menu;

import android.content.Context;

import ashy.earl.common.app.App;

public class HLLSPUtil {

    private static final String SHARD_NAME_KEY = "hll_open_api_name";

    private static final String TOKEN_KEY = "api_config";


    public static String getRootId(){
        return App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
    }

    public static void saveRootId(String rootId){
        App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, rootId).apply();
    }

}
