/*
 * Reads and writes one string in a private SharedPreferences file through the application context;
 * getRootId returns an empty string until saveRootId stores a value, and apply writes in the
 * background.
 */
package com.dorsazo.callnum.qimai;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.common.app.App;

public class QiMaiSPUtil {
  private static final String TOKEN_KEY = "api_config";
  private static final String SHARD_NAME_KEY = "qimai_open_api_name";

  public static String getRootId() {
    SharedPreferences sp = App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE);
    return sp.getString(TOKEN_KEY, "");
 }

  public static void saveRootId(String token) {

    SharedPreferences sp = App.requireContext().getSharedPreferences(SHARD_NAME_KEY, Context.MODE_PRIVATE);
    sp.edit().putString(TOKEN_KEY, token).apply();
  }
}
