/*
 * Obtains an access token for a shop with a signed GET on the token endpoint and returns it as a
 * string. The standard flag picks between the two signers; the rest of the call is the same for
 * both. The token is read from result.token in the response JSON.
 */
package com.dorsazo.callnum.keruyun.menu;

import okhttp3.ResponseBody;
import app.util.Logger;

import android.util.Log;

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

    private final String apiName = "KRYTokenApi";
    private final long shopId;
    private final boolean standard;

    public TokenApi(long shopId, Boolean standard) {
        super("KRYTokenApi_method");
        this.shopId = shopId;
        // The Boolean argument is unboxed here, so a null flag throws NullPointerException.
        this.standard = standard;
    }

    @Override
    protected String requestApi(NetCore netCore) throws IOException, JSONException {
        String signedUrl = standard ? KeRuYunRequestSigner2.buildSignedUrl(shopId)
                : KeRuYunRequestSigner.buildSignedUrl(shopId);

        String url = "https://openapi.keruyun.com/open/v1/token/get" + signedUrl;
        Logger.error(apiName, "KRYTokenApi_method URL = " + url);
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        Request httpReq = new Request.Builder().url(url).get().build();
        Response httpResp = null;
        try {
            httpResp = httpClient.newCall(httpReq).execute();
            int respCode = httpResp.code();
            if (respCode != 200) {
                throw new NetCoreException(4, httpResp.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body = httpResp.body();
        if (body == null) {
            // A missing body returns an empty string rather than throwing. A result object without
            // a token field also yields an empty string through optString.
            return "";
        }
        String bodyText = body.string();
        // the body carries the token, so only its length is logged
        Log.d(apiName, "requestApi() body length = " + bodyText.length());
        JSONObject resp = new JSONObject(bodyText);
        JSONObject result = resp.optJSONObject("result");
        return result.optString("token");
    }
}
