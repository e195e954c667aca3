/*
 * Fetches third-party orders from the found POS with a signed HTTP GET. requestApi takes the POS
 * IP, serial number, app code and merchant number from the shared PropertiesBuilder and the token
 * from the constructor. It returns the JSON "data" field as a string. HTTP, IO and non-zero result
 * codes become NetCoreException, while a missing body gives an empty string.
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

public class MeiTuanQueryCallApi extends ApiRequest {

    private final String TAG = "MeiTuanQueryCallApi";
    private final String HTTP_PATH = "/api/v1/kds/third-party/query-order";
    private final int HTTP_PORT = 3028;
    private PropertiesBuilder propertiesBuilder;// 基本参数信息
    private String appToken;// 授权Token

    /**
     * The signed body is always empty, which matches the bodyless GET that is sent.
     */
    private String getBodyStr() {
        return "";
    }

    /**
     * Unix seconds; for example, 12345678 ms gives 12345. The same value is sent as the token
     * query parameter and is also the signed timestamp.
     */
    private long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * appToken is sent as a header, and OkHttp rejects a null header value, so the token must be
     * set before the request runs.
     */
    public MeiTuanQueryCallApi(PropertiesBuilder propertiesBuilder, String appToken) {
        super("MeiTuanQueryCallApi_method");
        this.propertiesBuilder = propertiesBuilder;
        this.appToken = appToken;
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String posIp = propertiesBuilder.getMasterPosIp();
        long timestamp = getTimestamp();
        String path = HTTP_PATH;
        String bodyStr = getBodyStr();
        // build url
        String url = "http://" + posIp + ":" + HTTP_PORT + path + "?token=" + timestamp + "&sign=" + ThirdPartyPlatformManager.getInstance().genSign("" + timestamp, path, bodyStr);

        Request request = new Request.Builder()
                .url(url)
                .header("appToken", appToken)
                .header("sn", propertiesBuilder.getSn())
                .header("appCode", "" + propertiesBuilder.getAppCode())
                .header("merchantNo", propertiesBuilder.getMerchantNo())
                .get()
                .build();

        Response queryResponse;
        try {
            queryResponse = client.newCall(request).execute();
            // This status exception is not an IOException, so it leaves the method directly and
            // the catch below does not remap it.
            if (queryResponse.code() != 200) {
                throw new NetCoreException(4, queryResponse.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body = queryResponse.body();
        // A missing body gives an empty result here instead of an error.
        if (body == null) return "";

        String resString;
        try {
            resString = body.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        Log.d(TAG, "requestApi: body " + resString);
        if (resString == null) return "";
        JSONObject jsonObject = new JSONObject(resString);
        // A body that is not JSON throws JSONException. optInt treats a missing code as 0, so only
        // an explicit non-zero code fails, and the exception carries the raw body.
        if (jsonObject.optInt("code") != 0) {
            throw new NetCoreException(4, queryResponse.code(), resString);
        }
        // optString returns an empty string when data is absent, and returns an object or array as
        // its JSON text.
        return jsonObject.optString("data");
    }
}
