/*
 * Gets an open-API token from a local server at host:port by posting fixed app and secret keys,
 * sent both in the JSON body and as headers. requestApi returns the reply's biz-data field as a
 * string. A missing body gives null, and malformed JSON, transport failures and non-200 statuses
 * become NetCoreException.
 */
package com.dorsazo.callnum.Resto;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenApi extends ApiRequest {
    private final String appKey;
    private final String secretKey;
    private final String host;
    private final String port;

    /**
     * Only host and port vary between instances, because the constructor fixes both keys.
     */
    public TokenApi(String host, String port) {
        super("RestoCallApi_method");
        this.appKey="YOUR_LOCAL_APP_KEY";
        this.secretKey="YOUR_LOCAL_SECRET_KEY";
        this.host = host;
        this.port = port;
    }

    public String getBodyJson() throws JSONException {
        JSONObject data1 = new JSONObject();
        data1.put("appKey", appKey);
        data1.put("secretKey", secretKey);
        return data1.toString();
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        // Plain HTTP to host:port joined without checks.
        String reqUrl="http://" + host + ":" + port + "/local-open/getOpenAPIToken";
        String requestBodyString =getBodyJson();
        RequestBody rbody = RequestBody.create(MediaType.parse("application/json"), requestBodyString);
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        Request req = new Request.Builder().url(reqUrl)
                .post(rbody)
                .addHeader("Content-Type", "application/json")
                .addHeader("traceID","st"+System.currentTimeMillis())
                .addHeader("Open-Api-App-Key",appKey)
                .addHeader("Open-Api-Secret-Key",secretKey)
                .build();
        Response resp;
        try {
            resp = client.newCall(req).execute();
            if (resp.code() != 200) {
                throw new NetCoreException(4, resp.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        ResponseBody body = resp.body();
        // A missing body returns null, while a parsed reply without biz-data returns "", so
        // callers can tell the two apart.
        if (body == null) return null;
        final String respData = body.string();
        try {
            final JSONObject o = new JSONObject(respData);
            return o.optString("biz-data");
        } catch (JSONException e) {
            final String errMsg = e.getMessage();
            throw new NetCoreException(6,
                    8,
                    (errMsg != null ? errMsg : ""), e, respData);
        }
    }

}
