/*
 * Keeps one token string in private shared preferences. getToken returns an empty string until
 * saveToken has run; apply updates memory at once and writes to disk in the background.
 */
package com.dorsazo.callnum.keruyun.menu;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.common.app.App;

public abstract class TokenStore {

    private static final String FILE_NAME = "KeRuYun_name";
    private static final String TOKEN = "token";

    public static String getToken() {
        SharedPreferences sp = App.requireContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(TOKEN, "");
    }

    public static void saveToken(String token) {
        SharedPreferences sp = App.requireContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(TOKEN, token).apply();
    }

}
