/*
 * Builds a signed JSON envelope for one page of the queue list and posts it synchronously through
 * the call-number hub's shared HTTP client. It then turns the answer into the paging cursor. The
 * envelope carries openId, grantCode, a random nonce and the current time, plus a token computed
 * by QiMaiTokenUtil from those values and openKey. The constructor takes pageNo from a passed
 * cursor's currentPageNo, so handing the returned cursor to a new instance asks for the next page.
 * Failures surface as NetCoreException; a missing body or data returns null and leaves the cursor
 * unchanged.
 */
package com.dorsazo.callnum.qimai.utils;

import android.text.TextUtils;

import app.util.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.qimai.bean.ApiPageDataCall;
import com.dorsazo.callnum.qimai.bean.QiMaiBodyData;
import com.dorsazo.callnum.qimai.bean.QueueItem;
import com.dorsazo.net.ApiRequest;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one page of the store's queue list from the QiMai open API, signed like QMMenuOpenApi,
 * and accumulates the queue items into the ApiPageDataCall it was given (a new one for page 1).
 */
public class QMCallListOpenApi extends ApiRequest {
    private final String TAG = "QMCallListOpenApi";
    private final String URL = "https://openapi.qmai.cn/v3/queue/getQueueList";
    private final QiMaiBodyData mQiMaiBodyData;
    /**
     * One fixed page size serves both the request and the turning of the response's total into a
     * page count.
     */
    private final int pageSize = 50;
    /**
     * This is page 1 when no cursor is given. Otherwise it is the cursor's currentPageNo, which a
     * parsed page has already moved on.
     */
    private int pageNo = 1;
    private ApiPageDataCall mPageData;

    public QMCallListOpenApi(QiMaiBodyData qiMaiBodyData, ApiPageDataCall pageData) {
        super("QMCallListOpenApi");
        mQiMaiBodyData = qiMaiBodyData;
        mPageData = pageData;
        if (pageData != null) {
            pageNo = pageData.currentPageNo;
        }
    }

    private String getJson() throws JSONException {
        // The nonce has five digits: nextInt's upper bound is exclusive, so it falls between 10000
        // and 99999.
        int nonce = ThreadLocalRandom.current().nextInt(10000, 100000);
        long timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        // The token must use the very nonce and timestamp placed in the envelope. Drawing a new
        // nonce or reading the clock again here would make the two disagree.
        json.put("token", QiMaiTokenUtil.getToken(mQiMaiBodyData.grantCode, mQiMaiBodyData.openID,
                mQiMaiBodyData.openKey, nonce, timestamp));
        json.put("openId", mQiMaiBodyData.openID);
        json.put("nonce", nonce);
        json.put("grantCode", mQiMaiBodyData.grantCode);
        JSONObject params = new JSONObject();
        params.put("shopCode", mQiMaiBodyData.storeCode);
        params.put("pageNo", pageNo);
        params.put("pageSize", pageSize);
        json.put("params", params);
        return json.toString();
    }

    @Override
    protected ApiPageDataCall requestApi(NetCore core) throws NetCoreException, JSONException {
        // The envelope is built fresh on each call, so every request carries its own nonce and
        // timestamp.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), getJson());
        Request request = new Request.Builder().url(URL).post(body).build();
        String responseJson;
        try {
            // execute() blocks the calling thread until the response arrives.
            Response response = CallNumManager.getInstance().getHttpClient().newCall(request).execute();
            if (response.code() != 200) {
                // Any HTTP status other than 200 ends the request, with the status in the
                // exception.
                throw new NetCoreException(4, response.code());
            }
            ResponseBody responseBody = response.body();
            if (responseBody == null) return null;
            responseJson = responseBody.string();
        } catch (IOException e) {
            // NetCore converts I/O failures into its own exception type, so callers see one kind
            // of error.
            throw NetCore.mapIoException(e);
        }
        JSONObject root = new JSONObject(responseJson);
        String code = root.optString("code");
        // Only a code of "200" or "0" counts as success. An absent code also fails, and the whole
        // response text goes into the exception.
        if (!TextUtils.equals(code, "200") && !TextUtils.equals(code, "0")) {
            throw new NetCoreException(4, 200, responseJson);
        }
        JSONObject data = root.optJSONObject("data");
        // The ticket list sits at data.data. If either level is missing the method returns null,
        // before the cursor is touched.
        if (data == null) return null;
        JSONArray items = data.optJSONArray("data");
        if (items == null) {
            Logger.error(TAG, "data array is null");
            return null;
        }
        int total = data.optInt("total");
        // This is ceiling division. A total of 101 at 50 per page gives 2 + 1 = 3 pages; 100 gives
        // 2; a total of 0 or no total gives 0.
        int totalPage = total / pageSize + (total % pageSize > 0 ? 1 : 0);
        // A new cursor points at the page after this one: fetching page 1 leaves currentPageNo at
        // 2.
        if (mPageData == null) {
            mPageData = new ApiPageDataCall();
            mPageData.currentPageNo = pageNo + 1;
        } else {
            // A passed cursor moves on by one, so currentPageNo again names the next page to ask
            // for.
            mPageData.currentPageNo++;
        }
        // The page count is overwritten on every page, so the latest total wins.
        mPageData.totalPageNo = totalPage;
        List<QueueItem> list = new Gson().fromJson(items.toString(), new TypeToken<List<QueueItem>>() {
        }.getType());
        // Items are appended, not replaced, so CallDataList grows with each page fetched into the
        // same cursor.
        mPageData.CallDataList.addAll(list);
        return mPageData;
    }
}
