/*
 * Lists one page of organization records from the Meituan open API and returns them as a
 * QueryOrgId keyed by merchant number. getBiz asks for the page number given to the constructor,
 * with 200 entries per page. requestApi posts the form built by MeiTuanUtils.getBodyParams and
 * validates the status, body, business code, data and items. It then copies the paging counters
 * and builds an OrgData from each item's rootOrgId, orgId and merchantNo.
 */
package com.dorsazo.callnum.meituan.menu;

import okhttp3.ResponseBody;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.meituan.bean.OrgData;
import com.dorsazo.callnum.meituan.bean.QueryOrgId;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryOrgIdApi extends ApiRequest {

    private final String URL = "https://api-open-cater.meituan.com/rms/base/v1/auth/resources/poi/get";
    private String tokenV2;
    private int mPageNo;


    public QueryOrgIdApi(String tokenV2, int pageNo) {
        super("QueryMeiTuanOrgIdApi_method");
        this.tokenV2 = tokenV2;
        this.mPageNo = pageNo;
    }



    /**
     * pageSize 200 matches the fallbacks used below when the response omits its paging fields.
     */
    private String getBiz(int pageNo) {
        JSONObject params = new JSONObject();
        try {
            params.put("pageNo", pageNo);
            params.put("pageSize", 200);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    @Override
    protected QueryOrgId requestApi(NetCore netCore) throws NetCoreException, JSONException {
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        HashMap<String, String> params = MeiTuanUtils.getBodyParams(tokenV2, getBiz(mPageNo));
        FormBody body = new FormBody.Builder()
                .add("appAuthToken", params.get("appAuthToken"))
                .add("charset", params.get("charset"))
                .add("timestamp", params.get("timestamp"))
                .add("version", params.get("version"))
                .add("developerId", params.get("developerId"))
                .add("businessId", params.get("businessId"))
                .add("sign", params.get("sign"))
                .add("biz", params.get("biz"))
                .build();

        Request request = new Request.Builder().url(URL)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .post(body)
                .build();
        Response response;
        try {
            // This is a blocking call. A non-200 status throws with that code, and IOExceptions go
            // through NetCore.mapIoException.
            response = httpClient.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException ex) {
            throw NetCore.mapIoException(ex);
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new NetCoreException(4, response.code(), "[QueryOrgIdApi] response.body() is null!");
        }

        String responseString;
        try {
            responseString = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        if (TextUtils.isEmpty(responseString)) {
            throw new NetCoreException(4, response.code(), "[QueryOrgIdApi] responseBody.string() is null!");
        }

        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.optString("code");
        if (!TextUtils.equals(code, "OP_SUCCESS")) {
            throw new NetCoreException(4, response.code(), responseString);
        }
        JSONObject data = jsonObject.optJSONObject("data");
        if (data == null) {
            throw new NetCoreException(4, response.code(), "[QueryOrgIdApi] MeiTuanOpenAPI is ERROR body = " + responseString);
        }
        JSONArray items = data.optJSONArray("items");
        if (items == null) {
            // A missing items array is an error, but an empty array yields a QueryOrgId with no
            // entries.
            throw new NetCoreException(4, response.code(), "[QueryOrgIdApi] MeiTuanOpenAPI is ERROR items is not exist");
        }
        QueryOrgId queryOrgId = new QueryOrgId();
        // When fields are absent, the fallbacks are totalCount 200, pageNo 1 and pageSize 200. A
        // response without counters therefore looks like exactly one full page.
        queryOrgId.totalCount = data.optInt("totalCount", 200);
        queryOrgId.pageNo = data.optInt("pageNo", 1);
        queryOrgId.pageSize = data.optInt("pageSize", 200);

        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonObject1 = items.getJSONObject(i);
            // optString tolerates a missing merchantNo. getInt, however, makes a missing or
            // non-numeric orgId or rootOrgId throw JSONException, which aborts the whole page.
            String merchantNo = jsonObject1.optString("merchantNo");
            int orgId = jsonObject1.getInt("orgId");
            int rootOrgId = jsonObject1.getInt("rootOrgId");
            OrgData orgData = new OrgData(rootOrgId,orgId,merchantNo);
            // Entries are keyed by merchantNo, so when two items share a number only the later one
            // remains in itemMap.
            queryOrgId.itemMap.put(merchantNo, orgData);
        }
        Log.d("QueryOrgIdApi","requestApi() " + queryOrgId);
        return queryOrgId;
    }
}
