/*
 * Keeps one JSON config string in a private SharedPreferences file. Both static methods use the
 * same file name and key, so a read returns what the last save wrote, or an empty string if
 * nothing was saved.
 */
package com.dorsazo.callnum.tcslpos;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.common.app.App;

public abstract class ConfigStore {
    public static String readSavedConfig() {
        SharedPreferences savedConfig = App.requireContext().getSharedPreferences("TCSL_open_api_name", Context.MODE_PRIVATE);
        return savedConfig.getString("api_config", "");
    }

    public static void saveConfig(String configJson) {
        SharedPreferences savedConfig = App.requireContext().getSharedPreferences("TCSL_open_api_name", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but a read made right after it already sees
        // the new value.
        savedConfig.edit().putString("api_config", configJson).apply();
    }
}
