/*
 * Sends getcurrentorder with no extra params and parses the reply's "order" string as a JSON
 * array. It returns an empty array when the field is absent or empty, and text that is not an
 * array throws JSONException.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The LAN POS's getcurrentorder: the current orders ("order"). */
public class PosLanOrderApi extends PosLanApi {
    public PosLanOrderApi(String url, String uuid) {
        super("PosLanOrderApi_Api", url, "getcurrentorder", uuid, null);
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException, JSONException {
        JSONObject json = post();
        String order = json.optString("order", "");
        return order.isEmpty() ? new JSONArray() : new JSONArray(order);
    }
}
