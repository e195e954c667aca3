/*
 * Fetches the menu for one group and shop from a fixed open-API endpoint with a signed,
 * AES-encoded request. requestApi takes one timestamp and uses it for the form field, the
 * signature JSON and the traceID header, then checks the HTTP status and the JSON code. On success
 * it returns data.foodList as the server sent it, without parsing. A missing body, data or
 * foodList, or a JSONException, yields an empty array.
 */
package com.dorsazo.callnum.pelvatix.core;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.pelvatix.menu.SignUtil;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuOpenApi extends ApiRequest {
    /**
     * Fixed endpoint; unlike the base-URL requests, no host is passed in.
     */
    private final String url = "https://www-openapi.pelvatix.com/doc/getOpenFood";
    private final String tag = "HLLMenuOpenApi";
    /**
     * Sent both as request headers and inside the signed and encrypted JSON.
     */
    private final String groupId;
    private final String shopId;

    public MenuOpenApi(String groupId, String shopId) {
        super("HLLMenuOpenApi");
        this.groupId = groupId;
        this.shopId = shopId;
    }

    // 提取整型的 code
    private int getCode(String code) {
        // Strips every non-digit and parses the rest, e.g. "E1002" -> 1002; a code with no digits
        // leaves an empty string, which Integer.parseInt rejects, so -1 is returned instead.
        Matcher matcher = Pattern.compile("[^0-9]").matcher(code);
        String result = matcher.replaceAll("").trim();
        try {
            return Integer.parseInt(result);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Signs the buildSignJson text and AES-encodes the groupID/shopID JSON through SignUtil, then
     * packs both with the timestamp, appKey and version 2.0 into a form body; requestApi passes
     * the same timestamp it puts in the traceID header.
     */
    private RequestBody buildRequest(String timestamp) {
        String signJson = SignUtil.calcSign(buildSignJson(timestamp));
        String requestBody = SignUtil.AESEncode(buildAesBody());
        Logger.debug(tag, "getBody()  timestamp = " + timestamp + "\tsignJson = " + signJson + "\trequestBody = " + requestBody);
        return new FormBody.Builder().add("timestamp", timestamp).add("appKey", "YOUR_APP_KEY").add("version", "2.0").add("signature", signJson).add("requestBody", requestBody).build();
    }

    /**
     * 构建待 AES 加密的 body
     * @return str
     */
    private String buildAesBody() {
        return "{"
                + "\"groupID\":\"" + groupId + "\","
                + "\"shopID\":\"" + shopId + "\""
                + "}";
    }

    /**
     * 构建待签名JSON字符串
     * @return str
     */
    private String buildSignJson(String timestamp) {
        // The exact text, tabs, newlines and field order included, is what calcSign receives, so
        // any layout change changes the signature; timestamp and version are written unquoted as
        // numbers.
        return "{\n"
                + "\t\"groupID\":\"" + groupId + "\",\n"
                + "\t\"shopID\":\"" + shopId + "\",\n"
                + "\t\"timestamp\":" + timestamp + ",\n"
                + "\t\"appKey\":\"YOUR_APP_KEY\",\n"
                + "\t\"version\":2.0,\n"
                + "\t\"appSecret\":\"YOUR_APP_SECRET\"\n"
                + "}";
    }

    /**
     * 获取当前时间戳
     * @return
     */
    private String  currentTimestamp() {
        return ""+System.currentTimeMillis();
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        // Taken once so the form field, signature and traceID header all carry the same value.
        String timestamp = currentTimestamp();
        Request request = new Request.Builder()
                .url(url)
                .method("POST", buildRequest(timestamp))
                .header("traceID", timestamp)
                .header("groupID", groupId)
                .header("shopID", shopId)
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        ResponseBody body2 = response.body();
        JSONArray result = new JSONArray();
        if (body2 == null) {
            return result;
        }

        String menuJson;
        try {
            menuJson = body2.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }

        try {
            JSONObject menuObj = new JSONObject(menuJson);
            // getString throws JSONException when code is absent, which is caught below and
            // returns the empty array.
            String code = menuObj.getString("code");


            // Accepts both "000" and "0" as success; any other code is thrown with getCode's
            // number and the raw body.
            if(!"000".equals(code) && !TextUtils.equals("0", code)){
                throw new NetCoreException(4, getCode(code), menuJson);
            }

            JSONObject data = menuObj.optJSONObject("data");

            if (data == null) return result;

            JSONArray foodList = data.optJSONArray("foodList");

            if (foodList == null) {
                Logger.error(tag, tag + " -> foodList is null");
                return result;
            }
            // Returns the raw foodList array unchanged, with no parser step.
            return foodList;

        } catch (JSONException e) {
            // Parse errors are printed and swallowed, giving an empty array.
            e.printStackTrace();
            return result;
        }
    }

}
