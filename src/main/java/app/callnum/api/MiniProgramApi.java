/*
 * POSTs {"storeId"} without a token through PosGatewayApi.call and returns the reply's "data"
 * field as text. optString gives "" when that field is absent, and a code other than 0 or 200
 * makes call throw first.
 */
package app.callnum.api;

import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import org.json.JSONException;
import org.json.JSONObject;

/** The mini-program's exclusive prices of the store: the "data" list as JSON text. */
public class MiniProgramApi extends PosGatewayApi {
    private final String storeId;

    public MiniProgramApi(String url, String storeId) {
        super("MiniProgramApi_Api", url);
        this.storeId = storeId;
    }

    @Override
    protected String requestApi(NetCore netCore) throws NetCoreException, JSONException {
        JSONObject body = new JSONObject();
        body.put("storeId", storeId);
        return call(body, null).optString("data");
    }
}
