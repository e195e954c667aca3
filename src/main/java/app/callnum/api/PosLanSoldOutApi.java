/*
 * Sends getsoldout and turns the reply's "soldout" string, itself a JSON object, into a
 * String-to-String map. An absent or empty field returns an empty map.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The LAN POS's getsoldout: the sold-out map ("soldout": key to status). */
public class PosLanSoldOutApi extends PosLanApi {
    public PosLanSoldOutApi(String url, String uuid) {
        super("PosLanSoldOutApi_Api", url, "getsoldout", uuid, null);
    }

    @Override
    protected HashMap requestApi(NetCore netCore) throws NetCoreException, JSONException {
        JSONObject json = post();
        String text = json.optString("soldout", "");
        HashMap<String, String> map = new HashMap<>();
        if (text.isEmpty()) return map;
        JSONObject soldOut = new JSONObject(text);
        for (Iterator<String> it = soldOut.keys(); it.hasNext(); ) {
            String key = it.next();
            // optString turns every value into text, so {"a":1} gives "a" mapped to "1".
            map.put(key, soldOut.optString(key));
        }
        return map;
    }
}
