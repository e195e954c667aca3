/*
 * POSTs the store body with the token and folds the reply's "data" array into a map. A missing
 * "data" array gives an empty map.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway's sold-out estimates of the store: product name followed by spec name, to its
 * status ("0" sold out).
 */
public class PosSoldOutApi extends PosGatewayApi {
    public PosSoldOutApi(String url, String groupId, String brandId, String storeId, String channelCode, String token) {
        super("PosSoldOutApi_Api", url, groupId, brandId, storeId, channelCode, token);
    }

    @Override
    protected HashMap requestApi(NetCore netCore) throws NetCoreException, JSONException {
        HashMap<String, String> map = new HashMap<>();
        JSONArray list = callStore().optJSONArray("data");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            // The key is goodsName with specName appended and no separator, so "Tea" and "Large"
            // give "TeaLarge". A later item with the same key overwrites an earlier one, and an
            // element that is not an object makes getJSONObject throw.
            map.put(item.optString("goodsName") + item.optString("specName"), item.optString("status"));
        }
        return map;
    }
}
