/*
 * Fetches the shop's menu by posting a fixed form body to the basic-info endpoint and checks the
 * HTTP status and the JSON code. It then hands data.foodList and the caller's category map to
 * MenuDataParser.parseMenuByRootGroup and returns that JSONArray. A missing body or foodList, or
 * any JSONException, yields an empty array; a bad status or non-"000" code throws
 * NetCoreException.
 */
package com.dorsazo.callnum.pelvatix.core;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import app.util.Logger;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取菜单
 */
public class MenuApi extends ApiRequest {
    private String baseUrl;
    /**
     * Raw map supplied by the caller and passed unchanged to the parser on every request.
     */
    private HashMap categoryMap;

    public MenuApi(String baseUrl, HashMap categoryMap) {
        super("hll_menu_api");
        this.baseUrl = baseUrl;
        this.categoryMap = categoryMap;
    }


    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String url = baseUrl + "/saas/openapi/getbasicinfo";
        // The body is the single fixed field msgType=410; no shop or device value is sent.
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), "msgType=410");
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .header("Content-Type", "application/x-www-form-urlencoded")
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
        // Created up front so every early exit returns an empty array, never null.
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

            String code = menuObj.optString("code");

            // Only code "000" counts as success; any other code is rethrown as an int (the HTTP
            // status when the code is missing or not numeric) along with the raw body.
            if(!TextUtils.equals(code, "000")){
                int errCode;
                try {
                    errCode = Integer.parseInt(code);
                } catch (NumberFormatException e) {
                    errCode = response.code();
                }
                throw new NetCoreException(4, errCode, menuJson);
            }

            JSONObject data = menuObj.optJSONObject("data");
            JSONArray foodList = data.optJSONArray("foodList");

            if (foodList == null) {
                // Logs and returns the empty array when data has no foodList.
                Logger.error("HLLMenuApi", "queryMenuSQL() table_mendian_shopcenter columnLabel -> foodList is null");
                return result;
            }

            result = MenuDataParser.getInstance().parseMenuByRootGroup(foodList, categoryMap);

        } catch (JSONException e){
            // 解析失败时返回空列表
        }
        return result;


    }

}
