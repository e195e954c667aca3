/*
 * Fetches remaining dish quantities from the open API with a signed, AES-encoded request and maps
 * unitkey to the new-item reason or the dish name. One hard-coded group id switches the whole
 * exchange: the v2 URL, a channel-based body and signature without groupID, a code under result,
 * and foodRemainInfo at the top level. requestApi uses one timestamp for the form, signature and
 * traceID header. It throws NetCoreException on a bad status or code, and otherwise returns the
 * map, empty when the body or list is missing.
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
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取售罄菜品 开放式 API
 */
public class SoldOutOpenApi extends ApiRequest {
    /**
     * Endpoints chosen in requestApi: urlV2 for the hard-coded group id, url for every other
     * group.
     */
    private final String url = "https://www-openapi.pelvatix.com/inventory/getAvailableFoodRemainQtyByShopID";
    private final String urlV2 = "https://www-openapi.pelvatix.com/v2/inventory/queryAvailableFoodRemainQtyByShopID";

    private final String groupId;
    private final String shopId;

    public SoldOutOpenApi(String groupId, String shopId) {
        super("HLLSoldoutOpenApi");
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
     * The default body and signature are always computed first, then replaced for the hard-coded
     * group; both use the caller's timestamp, so the form and the signature carry the same value.
     */
    private RequestBody buildRequest(String timestamp) {
        String signJson = SignUtil.calcSign(buildSignJson(timestamp));
        String requestBody = SignUtil.AESEncode(buildAesBody());

        if (groupId.equals("317964")) {
            requestBody = SignUtil.AESEncode(buildAesBodyChannel());
            signJson = SignUtil.calcSign(buildChannelSignJson(timestamp));
        }
        Logger.debug("HLLSoldoutOpenApi", "timestamp = " + timestamp
                + "\tsignJson = " + signJson
                + "\trequestBody = " + requestBody);
        return new FormBody.Builder()
                .add("timestamp", timestamp)
                .add("appKey", "YOUR_APP_KEY")
                .add("version", "2.0")
                .add("signature", signJson)
                .add("requestBody", requestBody)
                .build();
    }

    /**
     * 构建待 AES 加密的 body
     *
     * @return str
     */
    private String buildAesBody() {
        return "{"
                + "\"groupID\":\"" + groupId + "\","
                + "\"shopID\":\"" + shopId + "\""
                + "}";
    }

    /**
     * 构建待 AES 加密的 body
     *
     * @return str
     */
    private String buildAesBodyChannel() {
        // Channel variant: a fixed "OPENAPI" channel takes the place of groupID, so the group is
        // sent only in the headers.
        return "{"
                + "\"channel\":\"" + "OPENAPI" + "\","
                + "\"shopID\":\"" + shopId + "\""
                + "}";
    }

    /**
     * 构建待签名JSON字符串
     *
     * @return str
     */
    private String buildSignJson(String timestamp) {
        // The exact text, tabs, newlines and field order included, is what calcSign receives, so
        // any layout change changes the signature.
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
     * 构建待签名JSON字符串
     *
     * @return str
     */
    private String buildChannelSignJson(String timestamp) {
        // Same layout as buildSignJson with channel in place of groupID; buildRequest always uses
        // it together with buildAesBodyChannel.
        return "{\n"
                + "\t\"channel\":\"" + "OPENAPI" + "\",\n"
                + "\t\"shopID\":\"" + shopId + "\",\n"
                + "\t\"timestamp\":" + timestamp + ",\n"
                + "\t\"appKey\":\"YOUR_APP_KEY\",\n"
                + "\t\"version\":2.0,\n"
                + "\t\"appSecret\":\"YOUR_APP_SECRET\"\n"
                + "}";
    }

    /**
     * 获取当前时间戳
     *
     * @return
     */
    private String currentTimestamp() {
        return "" + System.currentTimeMillis();
    }

    @Override
    protected HashMap requestApi(NetCore netCore) throws NetCoreException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String timestamp = currentTimestamp();
        // Uses the same group test as buildRequest, so the URL, body and signature switch
        // together.
        String baseUrl = groupId.equals("317964") ? urlV2 : url;
        Request request = new Request.Builder()
                .url(baseUrl)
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
        HashMap soldOutMap = new HashMap();
        if (body2 == null) {
            return soldOutMap;
        }
        String soldOutJson;
        try {
            soldOutJson = body2.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        try {
            JSONObject soldOutObj = new JSONObject(soldOutJson);
            String code;
            if (groupId.equals("317964")) {
                // For the hard-coded group the code sits inside a result object; for other groups
                // getString throws JSONException when code is absent, which leaves the map empty.
                code = soldOutObj.optJSONObject("result").optString("code");
            } else {
                code = soldOutObj.getString("code");
            }

            // Accepts "000" or "0"; any other code is thrown with getCode's number and the raw
            // body.
            if (!"000".equals(code) && !TextUtils.equals("0", code)) {
                throw new NetCoreException(4, getCode(code), soldOutJson);
            }
            JSONArray j;
            if (groupId.equals("317964")) {
                // The v2 response keeps foodRemainInfo at the top level; the other response nests
                // it under data.
                j = soldOutObj.optJSONArray("foodRemainInfo");
            }else {
                JSONObject data = soldOutObj.optJSONObject("data");

                if (data == null) return soldOutMap;

                j = data.optJSONArray("foodRemainInfo");
            }

            if (j == null) return soldOutMap;
            for (int i = 0; i < j.length(); i++) {
                JSONObject k = j.optJSONObject(i);
                // Keys are read from lowercase "unitkey" and "reason" in this response.
                String unitKey = k.optString("unitkey");
                String soldOutReason = k.optString("reason");
                // The new-item reason is kept as the value whatever the amount.
                if ("新品待售".equals(soldOutReason)) {
                    soldOutMap.put(unitKey, soldOutReason);
                    continue;
                }
                // Only a positive amount skips the dish: 2.5 is available, 0 or a negative is sold
                // out, and a missing amount reads as NaN, which fails > 0 and so also counts as
                // sold out.
                if (k.optDouble("amount") > 0) {
                    continue;
                }
                String foodName = k.optString("foodName");
                soldOutMap.put(unitKey, foodName);
            }
        } catch (JSONException e) {
            // A JSONException is printed, and the entries added so far are still returned.
            e.printStackTrace();
        }
        return soldOutMap;
    }

}
