/*
 * Downloads one page of goods of a chosen SPU type for an organization from the Meituan open API
 * and converts it into a MenuApiResult through MeiTuanJsonParser. The constructor calls initConfig
 * on the parser with the org data, so that call precedes any parsing done in requestApi.
 * requestApi posts the form fields from MeiTuanUtils.getBodyParams and validates the status, body,
 * business code, data and goodsList. It then picks a parser method by root org id and SPU type,
 * passing the caller's sold-out map along.
 */
package com.dorsazo.callnum.meituan.menu;

import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.callnum.meituan.bean.MenuApiResult;
import com.dorsazo.callnum.meituan.bean.OrgData;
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

public class QueryMenuApi extends ApiRequest {

    private final String URL = "https://api-open-cater.meituan.com/rms/pos/api/v2/poi/goods/query";
    private final String tokenV2;
    private final OrgData mOrgData;
    /**
     * This map is handed unchanged to the parser; this class neither reads nor modifies it.
     */
    private final HashMap<Long, Double> soldOutMap;
    /**
     * Holds one of the SPU_TYPE_ constants below. It is sent as req.spuType and also steers the
     * parser choice in requestApi.
     */
    private final int spuType;


    public static final int SPU_TYPE_MENU = 10;//普通菜
    public static final int SPU_TYPE_PACKAGE = 20;//套餐
    public static final int SPU_TYPE_MATERIAL = 40;//材料

    public QueryMenuApi(String tokenV2, OrgData mOrgData, HashMap<Long, Double> soldOutMap, int spuType) {
        super("QueryMeiTuanMenuApi_method");
        this.tokenV2 = tokenV2;
        this.mOrgData = mOrgData;
        this.soldOutMap = soldOutMap;
        this.spuType = spuType;
        // initConfig runs at construction with this org's data, before any parse call in
        // requestApi. Each new instance calls it again with its own org.
        MeiTuanJsonParser.get().initConfig(mOrgData);
    }


    /**
     * The paging fields are nested under req, unlike the flat biz of the sibling queries. Only
     * page 1 with up to 1000 goods is requested.
     */
    private String getBiz(int orgId) {
        JSONObject params = new JSONObject();
        try {
            params.put("orgId", orgId);
            JSONObject req = new JSONObject();
            req.put("spuType", spuType);
            req.put("pageNo", 1);
            req.put("pageSize", 1000);
            params.put("req", req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 获取在售的菜品信息
     */
    @Override
    protected MenuApiResult requestApi(NetCore netCore) throws NetCoreException, JSONException {
        OkHttpClient httpClient = CallNumManager.getInstance().getHttpClient();
        // The org id sent is mOrgData.orgId, while the parser choice below uses
        // mOrgData.rootOrgId.
        HashMap<String, String> params = MeiTuanUtils.getBodyParams(tokenV2, getBiz(mOrgData.orgId));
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
            response = httpClient.newCall(request).execute();
            if (response.code() != 200) {
                throw new NetCoreException(4, response.code());
            }
        } catch (IOException ex) {
            throw NetCore.mapIoException(ex);
        }

        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new NetCoreException(4, response.code(), "[QueryMenuApi] response.body() is null!");
        }

        String responseString;
        try {
            responseString = responseBody.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        if (TextUtils.isEmpty(responseString)) {
            throw new NetCoreException(4, response.code(), "[QueryMenuApi]responseBody.string() is null!");
        }

        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.optString("code");
        if (!TextUtils.equals(code, "OP_SUCCESS")) {
            throw new NetCoreException(4, response.code(), responseString);
        }
        JSONObject data = jsonObject.optJSONObject("data");
        if (data == null) {
            throw new NetCoreException(4, response.code(), "[QueryMenuApi] MeiTuanOpenAPI is ERROR body = " + responseString);
        }
        // A missing data object and a missing goodsList are both errors. An empty goodsList is
        // still passed to the parser.
        JSONArray goodsList = data.optJSONArray("goodsList");
        if (goodsList == null) {
            throw new NetCoreException(4, response.code(), "[QueryMenuApi] MeiTuanOpenAPI is ERROR body = " + responseString);
        }
        int id = mOrgData.rootOrgId;
        // Root org 380029 uses the three-argument parserMenuData, which also receives spuType.
        if (id == 380029) {
            return MeiTuanJsonParser.get().parserMenuData(goodsList.toString(), soldOutMap, spuType);
        }
        //常规物料
        if ((id == 1704970 || id == 3075474) && spuType == SPU_TYPE_MATERIAL) {
            return MeiTuanJsonParser.get().parseMaterialYiZhiSuanNaiNiu(goodsList.toString(), soldOutMap);
        }
        // Every other case, for example root org 1704970 with SPU_TYPE_MENU, uses the two-argument
        // parserMenuData without spuType.
        return MeiTuanJsonParser.get().parserMenuData(goodsList.toString(), soldOutMap);
    }
}
