/*
 * Reads and writes two keys in one private SharedPreferences file, fetched from the app context on
 * every call. Writes use apply(), so a reader in the same process sees them at once while the
 * write to disk happens in the background.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import ashy.earl.common.app.App;

/**
 * Shared preferences of the POS open-API clients: the saved token JSON, and whether the LAN POS
 * answered (after which the cloud fallback stays off).
 */
public class PosOpenApiPrefs {
    private static final String PREFS_NAME = "pos_open_api_name";
    private static final String TOKEN_KEY = "token";
    private static final String SWITCHED_KEY = "switched";

    private static SharedPreferences prefs() {
        return App.requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns "" when no token has been saved. */
    public static String getToken() {
        return prefs().getString(TOKEN_KEY, "");
    }

    public static void setToken(String token) {
        prefs().edit().putString(TOKEN_KEY, token).apply();
    }

    /**
     * Only a setter exists for this flag; it is stored under its own key beside the token.
     */
    public static void setSwitchedBool(boolean switched) {
        prefs().edit().putBoolean(SWITCHED_KEY, switched).apply();
    }
}
