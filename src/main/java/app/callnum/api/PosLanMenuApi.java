/*
 * Sends allfood with the caller's params and uuid, and parses the reply's "allfood" string as a
 * JSON array. An absent or empty field yields an empty array rather than an error, and text that
 * is not an array throws JSONException.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LAN POS's allfood: the menu (MenuData list in "allfood"); the request carries the caller's
 * params (the last sold-out map and its uuid).
 */
public class PosLanMenuApi extends PosLanApi {
    public PosLanMenuApi(String url, HashMap params, String uuid) {
        super("PosLanMenuApi_Api", url, "allfood", uuid, params);
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException, JSONException {
        JSONObject json = post();
        String menu = json.optString("allfood", "");
        return menu.isEmpty() ? new JSONArray() : new JSONArray(menu);
    }
}
