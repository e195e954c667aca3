/*
 * POSTs the store body with the token through callStore and returns the reply's "data" as text, or
 * "" when it is absent. PosJsonArrayApi can then GET that URL.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import org.json.JSONException;

/** The gateway's URL of the store's POS menu file ("data"). */
public class PosOssUrlApi extends PosGatewayApi {
    public PosOssUrlApi(String url, String groupId, String brandId, String storeId, String channelCode, String token) {
        super("PosOssUrlApi_Api", url, groupId, brandId, storeId, channelCode, token);
    }

    @Override
    protected String requestApi(NetCore netCore) throws NetCoreException, JSONException {
        return callStore().optString("data");
    }
}
