/*
 * Converts the raw product list text into the app's MenuData JSON shape, merging products that
 * share a name into one item with several units. get() returns one instance, created lazily
 * through the nested holder class. parserJson keeps no state between calls apart from the Gson
 * instance.
 */
package com.dorsazo.callnum.shuaishoupos;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.shuaishoupos.bean.ShuaiShouData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ShuaiShowJsonParser {

    private final String TAG = ShuaiShowJsonParser.class.getSimpleName();
    private final Gson mGson = new Gson();

    /**
     * The JVM initialises this holder on the first call to get(), which gives lazy, thread-safe
     * creation of the single instance.
     */
    private static class ShuaiShouInstance {
        public static ShuaiShowJsonParser parser = new ShuaiShowJsonParser();
    }
    private ShuaiShowJsonParser(){
    }
    public static ShuaiShowJsonParser get(){
        return ShuaiShouInstance.parser;
    }

    public JSONArray parserJson(String menu) throws JSONException {
        JSONArray menuJsonArray = new JSONArray();
        if (TextUtils.isEmpty(menu)){
            return menuJsonArray;
        }
        List<MenuData> lists = new ArrayList<>();
        List<ShuaiShouData> shuaiShouDataList = mGson.fromJson(menu,new TypeToken<List<ShuaiShouData>>(){}.getType());
        // Groups rows by PRODNAME; e.g. two rows named Tea with units 500ml and 1L become one
        // MenuData with two units.
        Map<String,List<ShuaiShouData>> map = new HashMap<>();
        for (ShuaiShouData data: shuaiShouDataList) {
            List<ShuaiShouData> sub;
            // 根据名称
            if (map.containsKey(data.PRODNAME)){
                sub = map.get(data.PRODNAME);
            }else {
                sub = new ArrayList<>();
            }
            sub.add(data);
            map.put(data.PRODNAME,sub);
        }
        // Output order follows HashMap key order, not the order of the input list.
        Set<String> keys = map.keySet();
        for (String key: keys) {
            List<ShuaiShouData> data_list = map.get(key);
            MenuData shui = new MenuData();
            // Each pass overwrites the item-level fields, so a group's name, code, alias and
            // category come from its last row.
            for (ShuaiShouData data: data_list) {
                shui.foodName = data.PRODNAME;
                shui.foodCode = data.PRODUID;
                shui.foodAliasName = data.PRODCODE;
                // Category code and name both take PRODCLASSUID.
                shui.foodCategoryCode = shui.foodCategoryName = data.PRODCLASSUID;
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                unitsBean.unit = data.UNIT;
                unitsBean.unitKey = data.PRODCODE;
                unitsBean.price = data.PRICE;
                unitsBean.vipPrice = data.MEMPRI;
                unitsBean.originalPrice = data.TRANSFER_PRICE;
                // 库存
                if (data.STOCK_QUANTITY == 0){
                    unitsBean.localValue = "0";
                }
                shui.units.add(unitsBean);
            }
            lists.add(shui);
        }
        String json = mGson.toJson(lists);
        return new JSONArray(json);
    }
}
