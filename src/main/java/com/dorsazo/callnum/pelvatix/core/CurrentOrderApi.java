/*
 * Fetches the current bill and flattens it into a JSONArray with one JSONObject per dish.
 * requestApi posts a form body, checks the HTTP status and the JSON "code", then walks
 * data.foodLst. For each dish it copies the fields, rounds prices to two decimals and tags the
 * dish with the set meal it belongs to. The order totals from data are copied as strings onto
 * every dish, and a missing body, data or foodLst yields an empty array.
 */
package com.dorsazo.callnum.pelvatix.core;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import android.text.TextUtils;

import com.dorsazo.callnum.core.CallNumManager;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.net.ApiRequest;

import java.io.IOException;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *获取当前账单
 */
public class CurrentOrderApi extends ApiRequest {
    /**
     * Starts empty, which makes getBodyJson send an empty form body.
     */
    private String deviceKey = "" ;
    private String baseUrl;

    public CurrentOrderApi(String baseUrl){
        super("HLL_order_api");
        this.baseUrl = baseUrl;
    }

    private String getBodyJson(){
        // Returns "deviceKey=<value>" for a non-empty key and "" otherwise; the value is not
        // URL-encoded.
        return !TextUtils.equals(deviceKey,"")?"deviceKey="+deviceKey:"";
    }

    /**
     * Rounds through a string: Locale.US always writes '.' as the decimal point, so
     * Double.parseDouble can read the text back on comma locales too; e.g. 3.14159 -> "3.14" ->
     * 3.14, and NaN stays NaN.
     */
    private double roundTo2(double src) {
        return Double.parseDouble(String.format(Locale.US, "%.2f", src));
    }

    @Override
    protected JSONArray requestApi(NetCore netCore) throws NetCoreException, JSONException {
        OkHttpClient client = CallNumManager.getInstance().getHttpClient();
        String url = baseUrl + "/saas/openapi/getcurrentorder";
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), getBodyJson());
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build();
        Response response = null;
        try {
            response = client.newCall(request).execute();
            // A non-200 status is thrown as NetCoreException with category 4 and the status as its
            // code, before any body is read.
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
        String responseString;
        try {
            responseString = body2.string();
        } catch (IOException e) {
            throw NetCore.mapIoException(e);
        }
        // A body that is not a JSON object throws JSONException, which this method declares and
        // does not catch.
        JSONObject jsonObject = new JSONObject(responseString);
        String code = jsonObject.optString("code");
        // Only "000" is success; any other code is rethrown as an int (the HTTP status when the
        // code is missing or not numeric) along with the raw body.
        if(!TextUtils.equals(code,"000")){
            int errCode;
            try {
                errCode = Integer.parseInt(code);
            } catch (NumberFormatException e) {
                errCode = response.code();
            }
            throw new NetCoreException(4, errCode, responseString);
        }

        JSONObject data = jsonObject.optJSONObject("data");

        if (data == null)  return result;
        double promotionAmount = data.optDouble("promotionAmount");
        double realAmount = data.optDouble("realAmount");
        double paidAmount = data.optDouble("paidAmount");
        double foodAmount = data.optDouble("foodAmount");
        JSONArray foodLst = data.optJSONArray("foodLst");

        if (foodLst == null) {
            return result;
        }

        // Name of the most recent set meal, carried to the child dishes after it; e.g. [set "A"
        // (isBatching 0), dish "B" (isBatching 1)] gives B setFoodName "A".
        String lastSetFoodName = "";
        for (int i = 0; i < foodLst.length(); i++) {
            JSONObject foodItem = foodLst.optJSONObject(i);
            JSONObject newItem = new JSONObject();

            newItem.put("orderStatus", foodItem.optInt("orderStatus"));
            newItem.put("foodCategoryName", foodItem.optString("foodCategoryName"));
            newItem.put("foodSubType", foodItem.optString("foodSubType"));
            //是否是套餐
            int isBatching = foodItem.optInt("isBatching");
            // isBatching 0 marks a set meal; a missing isBatching also reads as 0 through optInt,
            // so that dish starts a new group.
            if (isBatching == 0) {
                //是套餐
                lastSetFoodName = foodItem.optString("foodName");
                newItem.put("setFoodName", lastSetFoodName);
            } else {
                //套餐下的子菜品
                if (i > 0) {
                    newItem.put("setFoodName", lastSetFoodName);
                } else {
                    // A child dish at index 0 has no set meal before it and is dropped; a later
                    // child before any set gets the empty name.
                    continue;
                }
            }

            newItem.put("isBatching", foodItem.optInt("isBatching"));
            newItem.put("foodKey", foodItem.optString("foodKey"));
            newItem.put("foodName", foodItem.optString("foodName"));
            newItem.put("setFoodRemark", foodItem.optString("setFoodRemark"));
            String foodNumberStr = foodItem.optString("foodNumber");

            // An empty or non-numeric foodNumber makes Float.parseFloat throw
            // NumberFormatException, which is not caught here.
            float foodNumber = Float.parseFloat(foodNumberStr);
            newItem.put("foodNumber", foodNumberStr);
            newItem.put("unit", foodItem.optString("unit"));
            newItem.put("foodDiscountRate", foodItem.optDouble("foodDiscountRate"));
            newItem.put("foodProPrice", roundTo2(foodItem.optDouble("foodProPrice")));
            newItem.put("foodVipPrice", roundTo2(foodItem.optDouble("foodVipPrice")));
            double foodPayPrice = roundTo2(foodItem.optDouble("foodPayPrice"));
            newItem.put("foodPayPrice", foodPayPrice);
            // Line total is the already rounded unit price times the quantity, rounded again; e.g.
            // foodPayPrice 12.5 and foodNumber "2" give 25.0.
            newItem.put("foodPayPriceReal", roundTo2(foodPayPrice * foodNumber));
            newItem.put("foodRemark", foodItem.optString("foodRemark"));
            newItem.put("foodCode", foodItem.optString("foodCode"));
            newItem.put("foodAliasName", foodItem.optString("foodAliasName"));

            // Order-level totals are repeated on every dish as strings, so any one item carries
            // the bill summary.
            newItem.put("foodAmount", "" + roundTo2(foodAmount));
            newItem.put("promotionAmount", "" + roundTo2(promotionAmount));
            newItem.put("paidAmount", "" + roundTo2(paidAmount));
            newItem.put("realAmount", "" + roundTo2(realAmount));
            result.put(newItem);
        }
        return result;


    }

}
