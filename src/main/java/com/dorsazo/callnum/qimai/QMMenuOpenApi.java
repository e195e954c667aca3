/*
 * Fetches one page of store items from a remote item-list endpoint and gathers the parsed menu
 * entries in an ApiPageData. requestApi chooses an HTTP client and one of two hosts, then POSTs
 * the JSON from getBody/getJson, which carries a token computed from grant code, open ID, open
 * key, nonce and timestamp. It rejects replies whose HTTP status or "code" field is not a success
 * value. It then works out the page count from "total" and passes the inner data array to
 * QiMaiJsonParser. The page requested comes from the ApiPageData given to the constructor, and
 * that same object comes back with its page counter advanced and its list extended.
 */
package com.dorsazo.callnum.qimai;


import app.util.Logger;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.qimai.bean.ApiPageData;
import com.dorsazo.callnum.qimai.bean.QiMaiBodyData;
import com.dorsazo.callnum.qimai.utils.QiMaiTokenUtil;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QMMenuOpenApi extends ApiRequest {
    private final String TAG = "QMMenuOpenApi";
    private final String URL = "https://openapi.qmai.cn/v3/goods/item/getItemList";
    private final String URL_COM = "https://openapi.qmai.com/v3/goods/item/getItemList";
    private final QiMaiBodyData mQiMaiBodyData;
    /**
     * 1-based; replaced by the caller's currentPageNo when an ApiPageData is supplied.
     */
    private int pageNo = 1;
    /**
     * Sent as the page size and also used as the divisor when requestApi derives the total page
     * count.
     */
    private int pageSize = 50;
    private final int saleChannel = 3;
    private final int saleChannel_4 = 4;
    private final String BING_CHUN_CHA_YIN_GrantCode = "GRANT_CODE_1";
    private final String JIAN_BING_DAO_GrantCode = "GRANT_CODE_2";
    private final String SHU_TUO_Test_GrantCode = "GRANT_CODE_3";
    private final String YE_YE_BU_PAO_CHA_GrantCode = "GRANT_CODE_4";
    private final String JOLLIBEE_HK_GrantCode = "GRANT_CODE_5";
    private final int saleType = 1;
    private final int saleType_0 = 0;
    private String storeName = "";
    private ApiPageData mApiPageData;

    public QMMenuOpenApi(QiMaiBodyData qiMaiBodyData, ApiPageData apiPageData) {
        super("QMMenuOpenApi");
        mQiMaiBodyData = qiMaiBodyData;
        mApiPageData = apiPageData;
        // With a null ApiPageData the first page is fetched and requestApi creates the result
        // object itself.
        if (apiPageData != null) {
            pageNo = apiPageData.currentPageNo;
        }
    }

    private RequestBody getBody() {
        // Five-digit nonce from 10000 to 99999, since the upper bound of nextInt is exclusive.
        int nonce = ThreadLocalRandom.current().nextInt(10000, 100000);
        // getJson runs twice, once for the log and once for the body sent. The nonce is shared,
        // but each call reads the clock again, so the logged timestamp and token can differ from
        // the ones sent.
        Logger.debug(TAG, "getBody -> " + getJson(nonce));
        return RequestBody.create(MediaType.parse("application/json"), getJson(nonce));
    }

    /**
     * Strips every non-digit and parses what is left: "E1002" gives 1002 and "-5" gives 5. A code
     * with no digits, or too many for an int, makes parseInt throw NumberFormatException, which
     * the JSONException handler in requestApi does not catch.
     */
    private int getCode(String statusCode) {
        Pattern compile = Pattern.compile("[^0-9]");
        Matcher matcher = compile.matcher(statusCode);
        statusCode = matcher.replaceAll("");
        return Integer.parseInt(statusCode.trim());
    }

    private String getJson(int nonce) {
        // The same timestamp and nonce go into the token and into the body, so both describe one
        // request.
        long timestamp = System.currentTimeMillis();
        String token = QiMaiTokenUtil.getToken(
                mQiMaiBodyData.grantCode,
                mQiMaiBodyData.openID,
                mQiMaiBodyData.openKey,
                nonce,
                timestamp
        );
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", timestamp);
            json.put("token", token);
            json.put("openId", mQiMaiBodyData.openID);
            json.put("nonce", nonce);
            json.put("grantCode", mQiMaiBodyData.grantCode);
            JSONObject params = new JSONObject();
            params.put("shopCode", mQiMaiBodyData.storeCode);
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            // These four grant codes send saleChannel 4 with saleType 0; every other grant code
            // sends saleChannel 3 with saleType 1.
            if (TextUtils.equals(mQiMaiBodyData.grantCode, BING_CHUN_CHA_YIN_GrantCode)
                    || TextUtils.equals(mQiMaiBodyData.grantCode, SHU_TUO_Test_GrantCode)
                    || TextUtils.equals(mQiMaiBodyData.grantCode, JIAN_BING_DAO_GrantCode)
                    || TextUtils.equals(mQiMaiBodyData.grantCode, YE_YE_BU_PAO_CHA_GrantCode)) {
                params.put("saleChannel", saleChannel_4);
                params.put("saleType", saleType_0);
            } else {
                params.put("saleChannel", saleChannel);
                params.put("saleType", saleType);
            }
            json.put("params", params);
        } catch (JSONException e) {
            Logger.error(TAG, "getBody() -> JSONException " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Builds a new client that allows cleartext plus a TLS spec with every enabled TLS version and
     * cipher suite. It has none of the settings of the shared client from CallNumManager.
     */
    private OkHttpClient getUnsafeOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        List<ConnectionSpec> specs = new ArrayList<>();
        specs.add(ConnectionSpec.CLEARTEXT);
        specs.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).allEnabledTlsVersions().allEnabledCipherSuites().build());
        builder.connectionSpecs(specs);
        return builder.build();
    }

    private boolean isUseComUrl(String grantCode) {
        String[] useComUrl = {
                SHU_TUO_Test_GrantCode,
                "GRANT_CODE_7",
                "GRANT_CODE_8",
                "GRANT_CODE_6"
        };
        // The loop bound is written as 4 rather than useComUrl.length, so adding a grant code to
        // the array also needs the bound raised.
        for (int i = 0; i < 4; i++) {
            if (TextUtils.equals(grantCode, useComUrl[i])) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ApiPageData requestApi(NetCore core) throws NetCoreException {
        // The shared client is the default; only the one store code below switches to
        // getUnsafeOkHttpClient. storeCode must be non-null here, since equals is called on it.
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        if (mQiMaiBodyData.storeCode.equals("35020604")) {
            Logger.debug(TAG, "requestApi ~ storeCode : " + mQiMaiBodyData.storeCode);
            client = getUnsafeOkHttpClient();
        }
        String url = isUseComUrl(mQiMaiBodyData.grantCode) ? URL_COM : URL;
        Request request = new Request.Builder()
                .url(url)
                .method("POST", getBody())
                .addHeader("Content-Type", "application/json")
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            if (response.code() != 200) { // 服务端返回错误码
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException e) {
            // Network failures are turned into NetCoreException by NetCore, so callers see one
            // exception type.
            throw NetCore.mapIoException(e);
        }
        ResponseBody responseBody = response.body();

        // A missing body returns null, and pageNo and the ApiPageData are left unchanged.
        if (responseBody == null) return null;
        String responseJson;
        try {
            responseJson = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        try {
            JSONObject rootObject = new JSONObject(responseJson);
            // getString coerces a numeric code to text, so both 200 and "200" pass. A missing
            // "code" throws JSONException and ends in the null return below.
            String codeStr = rootObject.getString("code");
            if (!TextUtils.equals(codeStr, "200") && !TextUtils.equals(codeStr, "0")) {
                throw new NetCoreException(4, getCode(codeStr), responseJson);
            }
            JSONObject dataObject = rootObject.optJSONObject("data");
            if (dataObject == null) return null;
            // The item array is nested as data.data; a missing level returns null without touching
            // the page data.
            JSONArray menuArray = dataObject.optJSONArray("data");
            if (menuArray == null) {
                Log.e(TAG, " " + TAG + "-> data array is null");
                return null;
            }
            // Ceiling division, e.g. total 120 with pageSize 50 gives 2 pages plus remainder 20,
            // so 3 pages. A missing total reads as 0 and gives 0 pages.
            int totalCount = dataObject.optInt("total");
            int totalPage = totalCount / pageSize;
            int yu = totalCount % pageSize;
            if (yu > 0) totalPage++;

            // 需要返回的数据
            if (mApiPageData == null) {
                mApiPageData = new ApiPageData();
                mApiPageData.totalPageNo = totalPage;
                mApiPageData.currentPageNo = pageNo + 1;
            } else {
                mApiPageData.totalPageNo = totalPage;
                mApiPageData.currentPageNo++;
            }
            List<MenuData> menuDataList = QiMaiJsonParser.get().parserJson(menuArray.toString());
            // Appends rather than replaces, so the list holds the items of every page fetched
            // through this object.
            mApiPageData.menuDataList.addAll(menuDataList);
            return mApiPageData;
        } catch (JSONException e) {
            Logger.error(TAG, "requestApi() -> JSONException " + e.getMessage());
            return null;
        }
    }

}
