/*
 * Exchanges group id, app id and secret for a token through a client_credentials POST that carries
 * no Authorization header. The reply must pass call's code check and hold a "data" object. The
 * token is read from it and stamped with the device clock at fetch time, so callers can judge its
 * age.
 */
package app.callnum.api;

import com.dorsazo.callnum.hukupos.bean.CBDTokenBean;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import org.json.JSONException;
import org.json.JSONObject;

/** The gateway's oauth2 token for the group's app; timestamp is the time it was fetched. */
public class PosTokenApi extends PosGatewayApi {
    private final String groupId;
    private final String appId;
    private final String appSecret;

    public PosTokenApi(String url, String groupId, String appId, String appSecret) {
        super("PosTokenApi_Api", url);
        this.groupId = groupId;
        this.appId = appId;
        this.appSecret = appSecret;
    }

    @Override
    protected CBDTokenBean requestApi(NetCore netCore) throws NetCoreException, JSONException {
        JSONObject body = new JSONObject();
        body.put("groupId", groupId);
        body.put("appId", appId);
        body.put("appSecret", appSecret);
        body.put("grantType", "client_credentials");
        JSONObject data = call(body, null).optJSONObject("data");
        if (data == null) {
            // A code-200 reply without "data" still fails here, with 200 as the code and this
            // message.
            throw new NetCoreException(4, 200, "token is empty");
        }
        CBDTokenBean bean = new CBDTokenBean();
        // access_token comes first, then token. When neither key is present the token is an empty
        // string.
        bean.token = data.optString("access_token", data.optString("token"));
        bean.timestamp = System.currentTimeMillis();
        return bean;
    }
}
