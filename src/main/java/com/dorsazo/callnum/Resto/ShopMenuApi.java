/*
 * Fetches a shop's menu from a signed cloud open API whose endpoint depends on region. requestApi
 * builds the body once, signs it together with a timestamp through Codec.sign, picks the regional
 * URL, and posts it with corporation, shop, timestamp, trace id and signature headers. A reply
 * counts only when openapi-msg equals "Success", and then its biz-data field comes back as a
 * string. Empty replies and failure details are thrown as NetCoreException.
 */
package com.dorsazo.callnum.Resto;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopMenuApi extends ApiRequest {

    /**
     * One counter is shared by every ShopMenuApi instance. It gives each request an increasing
     * trace id starting at 1, and AtomicInteger keeps the ids distinct across threads.
     */
    private static final AtomicInteger traceCounter = new AtomicInteger(1);

    private final String region;
    private final String corporationId;
    private final String shopId;
    
    // 海外地址
    private String seaUrl = "https://openapi.sea.restosuite.ai/api/v1/bo/menu/getShopMenuInfoV2";
    // 国内地址
    private String cnUrl = "https://openapi.restosuite.cn/api/v1/bo/menu/getShopMenuInfoV2";
    // 美洲地址
    private String usUrl = "https://openapi.us.restosuite.ai/api/v1/bo/menu/getShopMenuInfoV2";
    // 欧洲地址
    private String euUrl = "https://openapi.eu.restosuite.ai/api/v1/bo/menu/getShopMenuInfoV2";

    public ShopMenuApi(String shopId, String corporationId, String region) {
        super("RestoMenuApi_method");
        this.shopId=shopId;
        this.corporationId=corporationId;
        this.region=region;
    }

    /**
     * channelType is always "POS", and it is included in the signed body.
     */
    public String getBodyJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("corporationId",corporationId);
        obj.put("shopId",shopId);
        obj.put("channelType","POS");
        return obj.toString();
    }

    @Override
    protected String requestApi(NetCore core) throws NetCoreException, JSONException, IOException {
        String reqUrl;
        // One timestamp reading is both signed and sent in the RS-OpenAPI-Timestamp header, so the
        // two values always agree.
        long timestamp = System.currentTimeMillis();
        // The body string is built once and used both for signing and as the request body, so the
        // signed text is the text sent.
        String requestBodyString = getBodyJson();
        String signature= Codec.sign("YOUR_APP_KEY", "YOUR_APP_SECRET",String.valueOf(timestamp),requestBodyString);

        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        RequestBody rbody = RequestBody.create(MediaType.parse("application/json"), requestBodyString);

        // "EU", "CN" and "US" choose their own endpoints, and any other code, such as "SG" or "",
        // falls to the default. Switching on a null region throws NullPointerException.
        switch (region) {
            case "EU":
                reqUrl = euUrl;
                break;
            case "CN":
                reqUrl = cnUrl;
                break;
            case "US":
                reqUrl = usUrl;
                break;
            default:
                reqUrl = seaUrl;
                break;
        }
        // This one corporation id overrides the region choice with a separate endpoint.
        if (Objects.equals(corporationId, "YOUR_CORPORATION_ID")) reqUrl = "https://openapi-pobeice.restosuite.cn/api/v1/bo/menu/getShopMenuInfoV2";
        Request req = new Request.Builder().url(reqUrl)
                .post(rbody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Corporation-Id", corporationId)
                .addHeader("Shop-Id", shopId)
                .addHeader("RS-OpenAPI-Timestamp", String.valueOf(timestamp))
                .addHeader("RS-OpenAPI-TraceId", String.valueOf(traceCounter.getAndIncrement()))
                .addHeader("RS-OpenAPI-GrantType", "signature")
                .addHeader("RS-OpenAPI-AppKey", "YOUR_APP_KEY")
                .addHeader("RS-OpenAPI-Signature", signature)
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
        // Unlike the local-server requests, a missing or empty body throws here instead of
        // returning null.
        if (body == null) throw new NetCoreException(4, resp.code(), "[菜单接口请求报错]->返回数据为空!");
        final String respData = body.string();
        if (TextUtils.isEmpty(respData)) throw new NetCoreException(4, resp.code(), "[菜单接口请求报错]->返回数据为空!");

        // A reply that is not JSON throws JSONException, which requestApi declares and passes up
        // unwrapped.
        JSONObject jsonResp = new JSONObject(respData);
        // TextUtils.equals is null-safe. A missing openapi-msg reads as "" and fails the check.
        if (!TextUtils.equals(jsonResp.optString("openapi-msg"), "Success")) {
            String errorMsg = jsonResp.optString("openapi-error-detail");
            throw new NetCoreException(4, resp.code(), "[菜单接口请求报错]->" + errorMsg);
        }

        // A missing biz-data returns "". An object value comes back as its JSON text.
        return jsonResp.optString("biz-data");
    }
}
