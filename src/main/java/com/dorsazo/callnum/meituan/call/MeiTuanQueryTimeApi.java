/*
 * Fetches the shop's order wait-time data from the found POS with a signed HTTP GET on port 3028.
 * The POS IP, serial number, app code and merchant number come from the PropertiesBuilder passed
 * in, and the token comes from the constructor. Unlike MeiTuanQueryCallApi, a missing body or body
 * string is treated as an error, so a successful call always returns the JSON "data" field.
 */
package com.dorsazo.callnum.meituan.call;

import okhttp3.ResponseBody;

import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.ThirdPartyPlatformManager;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.properties.PropertiesBuilder;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MeiTuanQueryTimeApi extends ApiRequest {
    private final String TAG = "MeiTuanQueryTimeApi";
    private final String HTTP_PATH = "/api/v1/kds/call/order/wait/time/shop";
    private final int HTTP_PORT = 3028;
    private final PropertiesBuilder mPropertiesBuilder;
    private String appToken;// 授权Token

    /**
     * appToken is sent as a header, and OkHttp rejects a null header value, so the token must be
     * set before requestApi runs.
     */
    public MeiTuanQueryTimeApi(PropertiesBuilder propertiesBuilder, String appToken) {
        super("MeiTuanQueryTimeApi_method");
        mPropertiesBuilder = propertiesBuilder;
        this.appToken = appToken;
    }

    private String getBodyStr() {
        return "";
    }

    /**
     * Whole Unix seconds; for example, 12345678 ms gives 12345. This one value is both the token
     * query parameter and the signed timestamp, so the POS can check the signature against it.
     */
    private long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException {

        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String posIp = mPropertiesBuilder.getMasterPosIp();
        long timestamp = getTimestamp();
        String path = HTTP_PATH;
        String bodyStr = getBodyStr();

        // build url
        String url = "http://" + posIp + ":" + HTTP_PORT + path + "?token=" + timestamp + "&sign=" + ThirdPartyPlatformManager.getInstance().genSign("" + timestamp, path, bodyStr);

        Request request = new Request.Builder()
                .url(url)
                .header("appToken", appToken)
                .header("sn", mPropertiesBuilder.getSn())
                .header("appCode", "" + mPropertiesBuilder.getAppCode())
                .header("merchantNo", mPropertiesBuilder.getMerchantNo())
                .get()
                .build();

        Response queryResponse;
        try {
            queryResponse = client.newCall(request).execute();
            // A non-200 status throws here and, not being an IOException, passes the catch
            // unchanged; only network failures are mapped through NetCore.
            if (queryResponse.code() != 200) {
                throw new NetCoreException(4, queryResponse.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body = queryResponse.body();
        // A missing body is reported with the HTTP status instead of returning an empty result.
        if (body == null) {
            throw new NetCoreException(4, queryResponse.code(), "response body is null!!!");
        }

        String resString;
        try {
            resString = body.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        Log.d(TAG, "requestApi: body " + resString);
        if (resString == null) {
            throw new NetCoreException(4, queryResponse.code(), "response body string is null!!!");
        }

        JSONObject jsonObject = new JSONObject(resString);
        // Text that is not JSON throws JSONException. A missing code reads as 0, so only an
        // explicit non-zero code fails, with the raw body kept in the exception.
        if (jsonObject.optInt("code") != 0) {
            throw new NetCoreException(4, queryResponse.code(), resString);
        }

        // Returns an empty string when data is absent, or the JSON text when data is an object or
        // array.
        return jsonObject.optString("data");
    }
}
