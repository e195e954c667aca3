/*
 * Fetches the electronic-menu advertisement list for one shop and flattens it into a compact JSON
 * summary. The constructor picks one of two fixed hosts. requestApi builds a GET query from host,
 * token and shop id, runs it synchronously on the client held by CallNumManager, checks the status
 * and body, then hands the text to parseMediaFromResponse. The parser keeps each result box that
 * has at least one non-empty picture imageUrl, storing its sort value and URL list while counting
 * boxes and links. HTTP and empty-body failures throw NetCoreException with first argument 4; an
 * ERROR status or unparsable text throws JSONException.
 */
package com.dorsazo.callnum.BabiManTouPos;

import okhttp3.ResponseBody;

import android.text.TextUtils;
import android.util.Log;

import com.dorsazo.callnum.core.CallNumManager;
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

/**
 * 广告接口请求类
 */
public class BaBiAdvertisementApi extends ApiRequest {
    private static final String TAG = "BaBiAdvertisementApi";
    private final String mToken;
    private final String mShopId;
    private String mHostUrl;


    /**
     * Delegates with isFormChina set to true, so this form always selects the first host.
     */
    public BaBiAdvertisementApi(String shopId, String token) {
        this(shopId, token, true);
    }

    /**
     * The flag only chooses between two fixed list endpoints; shop id and token are kept and
     * appended to the query on each request.
     */
    public BaBiAdvertisementApi(String shopId, String token, boolean isFormChina) {
        super(TAG + "_method");
        this.mShopId = shopId;
        this.mToken = token;
        if (isFormChina) {
            this.mHostUrl = "https://api.vendor-a.example/api/vendor/electronic/menu/ad/list";
        } else {
            this.mHostUrl = "https://api.vendor-b.example/api/vendor/electronic/menu/ad/list";
        }
    }




    @Override
    protected JSONObject requestApi(NetCore dataSource) throws NetCoreException, JSONException, IOException {
        // Uses the client held by CallNumManager instead of building one, so timeouts and other
        // settings are whatever that shared client carries.
        OkHttpClient okHttpClient = CallNumManager.getInstance().getHttpClient();

        // Token and shop id are concatenated as they are, with no encoding step.
        String url = mHostUrl + "?token=" + mToken + "&shopId=" + mShopId;


        // 发起请求
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("xs-user-version", "v500")
                .build();

        Response response = null;
        try {
            // execute() blocks the calling thread until the response arrives; any status other
            // than exactly 200, including other 2xx codes, is rejected.
            response = okHttpClient.newCall(request).execute();
            if (response.code() != 200) {
                response.close();
                throw new NetCoreException(4, response.code(), "HTTP状态码异常: " + response.code());
            }
        } catch (IOException e) {
            // Connection and read failures are converted by NetCore.mapIoException, and its result
            // is thrown instead of the raw IOException.
            throw NetCore.mapIoException(e);
        }

        // 返回数据
        ResponseBody body = response.body();
        // A missing body and an empty string produce the same error message.
        if (body == null) {
            throw new NetCoreException(4, response.code(), "[" + "广宣接口请求报错" + "]->返回数据为空!");
        } else {
            // body.string() reads the whole body into memory at once.
            String data = body.string();
            if (TextUtils.isEmpty(data)) {
                throw new NetCoreException(4, response.code(), "[" + "广宣接口请求报错" + "]->返回数据为空!");
            } else {
                // 解析媒体信息
                return parseMediaFromResponse(data);
            }
        }
    }

    /**
     * 从响应中解析媒体信息
     *
     * @param responseBody 响应体字符串
     * @return JSON格式的媒体数据
     */
    private JSONObject parseMediaFromResponse(String responseBody) throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray boxesArray = new JSONArray();
        int totalBoxes = 0;
        int totalLinks = 0;

        // Text that is not a JSON object makes this constructor throw JSONException, which
        // propagates out of requestApi.
        JSONObject rootObject = new JSONObject(responseBody);

        // 1. 检查状态
        String status = rootObject.optString("status");
        // Only the exact value ERROR counts as failure; a missing status reads as an empty string
        // and parsing continues.
        if (TextUtils.equals(status, "ERROR")) {
            String errorMessage = rootObject.optString("errorMessage");
            int errorCode = rootObject.optInt("errorCode");
            throw new JSONException("广宣接口错误: " + errorMessage + " (错误码: " + errorCode + ")");
        }

        // 2. 解析result数组
        JSONArray resultArray = rootObject.optJSONArray("result");
        // A missing or empty result returns only an empty boxes array, without totalBoxes,
        // totalLinks or success, so callers must not assume those keys exist.
        if (resultArray == null || resultArray.length() == 0) {
            Log.w(TAG, "result字段为空或不是数组");
            result.put("boxes", boxesArray);
            return result;
        }

        // 3. 遍历每个盒子
        for (int i = 0; i < resultArray.length(); i++) {
            // Entries that are not objects are skipped.
            JSONObject boxObject = resultArray.optJSONObject(i);
            if (boxObject == null) {
                continue;
            }

            // 获取盒子的sort值
            int sort = boxObject.optInt("sort", 0);
            JSONArray picturesArray = boxObject.optJSONArray("pictures");

            if (picturesArray == null || picturesArray.length() == 0) {
                continue;
            }

            // 提取该盒子的所有图片URL
            JSONArray linksArray = new JSONArray();
            for (int j = 0; j < picturesArray.length(); j++) {
                JSONObject pictureObj = picturesArray.optJSONObject(j);
                if (pictureObj != null) {
                    String imageUrl = pictureObj.optString("imageUrl");
                    // Pictures without an imageUrl, or with an empty one, add nothing and are not
                    // counted in totalLinks.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        linksArray.put(imageUrl);
                        totalLinks++;
                    }
                }
            }

            // Boxes whose pictures yield no URL are dropped. Example: box sort 1 with two pictures
            // carrying URLs a and b, and box sort 2 with one picture lacking imageUrl, give one
            // entry {boxNumber:1, links:[a,b]}, totalBoxes 1, totalLinks 2.
            if (linksArray.length() > 0) {
                JSONObject boxData = new JSONObject();
                boxData.put("boxNumber", sort);
                boxData.put("links", linksArray);
                boxesArray.put(boxData);
                totalBoxes++;
            }
        }

        // 4. 构建结果
        result.put("boxes", boxesArray);
        result.put("totalBoxes", totalBoxes);
        result.put("totalLinks", totalLinks);
        result.put("success", true);

        Log.d(TAG, "解析完成: " + totalBoxes + " 个盒子, " + totalLinks + " 个链接");
        // The whole result, including every image URL, is logged at debug level.
        Log.d(TAG, "结果JSON: " + result);
        return result;
    }

}
