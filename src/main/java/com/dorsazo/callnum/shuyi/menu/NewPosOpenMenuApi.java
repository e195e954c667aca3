/*
 * Fetches a menu by posting the shop code and a code as JSON, with a bearer token, to a configured
 * URL. The reply must be HTTP 200 with a non-empty body and a resultMsg of "success". The code
 * then walks data, menu and category in that order. The category array goes to MenuDataParser, and
 * its parsed JSONArray is the result. Every failed check throws NetCoreException with code 4, the
 * HTTP status and a message naming the failed step.
 */
package com.dorsazo.callnum.shuyi.menu;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.pelvatix.core.MenuDataParser;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPosOpenMenuApi extends ApiRequest {
    private final String url;
    private final String shopUniqueCode;
    private final String token;
    private final String extraParam;
    private final String code;
    Gson gson = new Gson();


    /**
     * The string passed to super is this request's name for ApiRequest.
     */
    public NewPosOpenMenuApi(String url, String shopUniqueCode, String token, String extraParam, String code) {
        super("NewPosOpenMenuApi_method");
        this.url = url;
        this.shopUniqueCode = shopUniqueCode;
        this.token = token;
        this.extraParam = extraParam;
        this.code = code;
    }

    /**
     * The keys are literals, so put can only fail on its value. Either way, whatever was built so
     * far is returned. On Android a null value removes the key, so a null shopUniqueCode leaves it
     * out.
     */
    private String buildRequestBody() {

        JSONObject jb = new JSONObject();

        try {
            jb.put("shopUniqueCode", shopUniqueCode);
            jb.put("code", code);
        } catch (JSONException e) {
            return jb.toString();
        }
        return jb.toString();
    }

    @Override
    protected JSONArray requestApi(NetCore core) throws NetCoreException, JSONException {
        OkHttpClient okHttpClient = CallNumManager.getInstance().getHttpClient();

        String jsonBody = buildRequestBody();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonBody);
        // A null token yields the header "Bearer null".
        String tk = "Bearer " + token;
        Request request = new Request.Builder().addHeader("Authorization", tk).url(url).post(requestBody).build();
        Response response = null;
        try {
            // execute() runs the call synchronously on the calling thread.
            response = okHttpClient.newCall(request).execute();
            if (response.code() != 200) {
                // Only 200 is accepted, so 201 or 204 are also rejected.
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        ResponseBody responseBody = response.body();
        String result;
        if (responseBody != null) {
            try {
                result = responseBody.string();
            } catch (IOException e) {
                throw NetCore.mapIoException(e);
            }
            // An empty body is rejected before JSON parsing is attempted.
            if (TextUtils.isEmpty(result)) {
                throw new NetCoreException(4, response.code(), "[接口请求报错]->返回数据为空!");
            }
        } else {
            throw new NetCoreException(4, response.code(), "[接口请求报错]->接口报错，响应为空!");
        }
        // A body that is not a JSON object makes this throw JSONException, which the method
        // declares.
        JSONObject jsonObject = new JSONObject(result);
        String resultMsg = jsonObject.optString("resultMsg");
        // The match is exact, so a missing resultMsg reads as "" and fails. A missing error field
        // leaves the message ending at the arrow.
        if (!TextUtils.equals(resultMsg, "success")) {
            String error = jsonObject.optString("error");
            throw new NetCoreException(4, response.code(), "[接口请求报错]->" + error);
        }

        JSONObject dataObject = jsonObject.optJSONObject("data");
        if (dataObject == null) {
            throw new NetCoreException(4, response.code(), "[接口请求报错]->请求数据格式错误，data不存在！");
        }
        JSONObject menuObject = dataObject.optJSONObject("menu");
        if (menuObject == null) {
            throw new NetCoreException(4, response.code(), "[接口请求报错]->请求数据格式错误，menu不存在！");
        }
        JSONArray categoryArray = menuObject.optJSONArray("category");
        if (categoryArray == null) {
            throw new NetCoreException(4, response.code(), "[接口请求报错]->请求数据格式错误，category不存在！");
        }
        // The array is passed as text, so the parser reads it again from a string.
        return MenuDataParser.getInstance().parseShuYiMenu(categoryArray.toString());
    }
}
