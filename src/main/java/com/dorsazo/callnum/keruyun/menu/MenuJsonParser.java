/*
 * Turns dish JSON into MenuData lists. parseDrinkMenu reads a dish array with org.json and builds
 * one unit per type-4 attribute, or a single fallback unit. mergeDishes then normalises unit and
 * dish names and folds same-named dishes together, and Gson turns the list back into a JSONArray.
 * parseStockDishes instead binds the input to KRYNewPosData with Gson and marks sold-out SKUs;
 * parseDishIds just collects ids. One lazily created shared instance holds the Gson object.
 */
package com.dorsazo.callnum.keruyun.menu;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.keruyun.menu.bean.KRYNewPosData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuJsonParser {
    private final String TAG = "MenuJsonParser";
    private final String defaultMenuType = "drink";

    private Gson gson;


    private static MenuJsonParser instance;

    /**
     * The null check is repeated inside the class lock, so two threads racing past the first check
     * still create only one instance.
     */
    public static MenuJsonParser getInstance(){
        if (instance !=null) return instance;
        synchronized (MenuJsonParser.class){
            if (instance ==null){
                instance = new MenuJsonParser();
            }
        }
        return instance;
    }

    private final int clearStatusIdle       = 0;
    private final int clearStatusDone       = 2;
    private final int clearStatusActive     = 1;


    private MenuJsonParser() {
        gson = new Gson();

    }

    /**
     * Walks the dishes in input order. Each unit keeps its raw name in unitAliasName and gets a
     * normalised name, and periods are stripped from foodName. An earlier merged dish with the
     * same name is removed, and its units whose normalised names the current dish lacks are added;
     * the current dish is then appended. Example: "Tea" with 中杯 and 大杯, then "Tea." with 大杯,
     * yields one "Tea" holding the later 大杯 and the earlier 中杯.
     */
    private List mergeDishes(List dishes) {
        List mergeDishes = new ArrayList();

        for (Object obj : dishes) {
            MenuData       menuData      = (MenuData) obj;
            List<MenuData.UnitsBean> units = new ArrayList();
            List unitNames = new ArrayList();

            for (MenuData.UnitsBean unit : menuData.units) {
                unit.unitAliasName = unit.unit;
                unit.unit = normalizeUnit(unit.unitAliasName);

                unitNames.add(unit.unit);
                units.add(unit);
            }
            // Both ASCII and full-width periods are removed, so "A.B" and "A。B" both become "AB"
            // and merge.
            if (menuData.foodName.contains(".") || menuData.foodName.contains("。")) {
                String str = menuData.foodName;
                menuData.foodName = str.replace(".", "");
                //再次过滤
                menuData.foodName = menuData.foodName.replace("。", "");
            }

            if (menuData.foodName.equals("神仙玉葡提（无酒酿）")){
                menuData.foodName = "神仙玉葡提";
            }
            menuData.units = units;

            for (Object mgg : mergeDishes) {
                MenuData mergeMenuData = (MenuData) mgg;
                if (!TextUtils.equals(menuData.foodName, mergeMenuData.foodName)) continue;

                List mergeUnits = new ArrayList();
                for (MenuData.UnitsBean unit : mergeMenuData.units) {
                    mergeUnits.add(unit.unit);
                }
            }

            Iterator it = mergeDishes.iterator();
            while (it.hasNext()) {
                MenuData       mergeMenuData = (MenuData) it.next();
                if (!TextUtils.equals(menuData.foodName, mergeMenuData.foodName)) continue;

                // Keyed by normalised name, so if the earlier dish holds two units that normalise
                // alike, only the last one can be carried over.
                Map unitsMap = new HashMap();
                for (MenuData.UnitsBean unit : mergeMenuData.units) {
                    unitsMap.put(unit.unit, unit);
                }

                Set keys = unitsMap.keySet();
                Iterator unitIterator = keys.iterator();
                while (unitIterator.hasNext()) {
                    String key = (String) unitIterator.next();
                    if (!unitNames.contains(key)) {
                        menuData.units.add((MenuData.UnitsBean) unitsMap.get(key));
                    }
                }
                // Removing through the iterator keeps the loop valid; the current dish then takes
                // the place of the removed one at the end of the list.
                it.remove();
            }

            mergeDishes.add(menuData);
        }

        // A dish left with exactly one unit named 超大杯 has it renamed to 大杯; dishes with several
        // units keep 超大杯.
        for (int x = 0; x < mergeDishes.size(); x++) {
            MenuData       menuData = (MenuData) mergeDishes.get(x);
            if (menuData.units.size() == 1) {
                for (MenuData.UnitsBean unitsBean : menuData.units) {
                    if (unitsBean.unit.equals("超大杯")) {
                        unitsBean.unit = "大杯";
                        menuData.units.set(0, unitsBean);
                        mergeDishes.set(x, menuData);
                    }
                }
            }
        }
        return mergeDishes;
    }

    /**
     * Rules run in order: the first group maps to 中杯. 超大 is tested before 大, because any name
     * containing 超大 also contains 大 and would otherwise become 大杯. A name matching no rule is
     * returned unchanged.
     */
    private String normalizeUnit(String unit) {
        if (unit.contains("标") || unit.contains("瓶") ||
                unit.contains("中") || unit.equals("杯") || unit.contains("U型") || unit.contains("胖胖")
        || unit.contains("玲珑") || unit.contains("碗") || unit.contains("桶") || unit.contains("个")
        ) {
            return "中杯";
        } else if (unit.contains("超大")) {
            return "超大杯";
        } else if (unit.contains("大")) {
            return "大杯";
        }
        return unit;
    }

    /**
     * Returns an empty array if the input is not a JSON array or any dish lacks "categorys", since
     * getJSONArray throws and the catch drops the whole list.
     */
    public JSONArray parseDrinkMenu(String json) {
        try {
            List menuList = new ArrayList();
            JSONArray dishes = new JSONArray(json);
            for (int i = 0; i < dishes.length(); i++) {
                JSONObject dish = dishes.optJSONObject(i);
                MenuData menuData = new MenuData();

                JSONArray items = dish.getJSONArray("categorys");
                if (items != null && items.length()>0 ) {
                    // Only the first category is used; an empty categorys array leaves both
                    // category fields unset.
                    menuData.foodCategoryCode = "" + items.getJSONObject(0).optLong("categoryId");
                    menuData.foodCategoryName = "" + items.getJSONObject(0).optString("categoryName");
                }
                menuData.menuType = defaultMenuType;
                menuData.isRecommend = false;
                menuData.foodAliasName = dish.optString("aliasName");
                menuData.foodName = dish.optString("name");
                menuData.foodCode = "" + dish.optLong("id");
                JSONArray attrItems = dish.optJSONArray("attrs");
                int clearStatus = dish.optInt("clearStatus");
                for (int attrIndex = 0; attrItems != null && attrIndex < attrItems.length(); attrIndex++) {
                    MenuData.UnitsBean unit = new MenuData.UnitsBean();
                    JSONObject attr = attrItems.getJSONObject(attrIndex);
                    int attrType = attr.optInt("type");
                    if (attrType != 4) continue;
                    // Prices are integer hundredths: dish price plus the attribute's reprice. For
                    // example, 1800 + 50 = 1850 gives "18.50", 1805 gives "18.05", and 1800 gives
                    // "18" with no decimals.
                    int priceInt = dish.optInt("price") + attr.optInt("reprice");
                    String priceStr = "" + priceInt / 100;
                    if (priceInt % 100 != 0) {
                        priceStr = priceStr + "." + (priceInt % 100 < 10 ? "0" : "") + priceInt % 100;
                    }
                    unit.unitKey = "" + attr.optLong("id");
                    unit.originalPrice = priceStr;
                    unit.price = priceStr;
                    unit.vipPrice = priceStr;
                    unit.unit = attr.optString("name");
                    unit.localValue = "100";
                    // clearStatus 0 or 2, including a missing field that optInt reads as 0, gives
                    // localValue "0", the same sold-out value parseStockDishes uses; any other
                    // status gives "100".
                    if ((clearStatus == clearStatusIdle)||(clearStatus == clearStatusDone)) {
                        unit.localValue = "0";
                    }
                    menuData.units.add(unit);
                }

                //无规格
                if (menuData.units.isEmpty()) {
                    // Reached only when no type-4 attribute produced a unit; the dish's own price,
                    // unitId and unit name form the single unit.
                    MenuData.UnitsBean unit = new MenuData.UnitsBean();
                    int priceInt = dish.optInt("price");
                    String priceStr = "" + priceInt / 100;
                    if (priceInt % 100 != 0) {
                        priceStr = priceStr + "." + (priceInt % 100 < 10 ? "0" : "") + priceInt % 100;
                    }

                    unit.unitKey = ""+dish.optLong("unitId");
                    unit.originalPrice = priceStr;
                    unit.price = priceStr;
                    unit.vipPrice = priceStr;
                    unit.unit = dish.optString("unit");
                    unit.localValue = "100";
                    if ((clearStatus == clearStatusIdle)||(clearStatus == clearStatusDone)) {
                        unit.localValue = "0";
                    }
                    menuData.units.add(unit);
                }

                menuList.add(menuData);
            }
            // Merging runs over the whole list at once, so same-named dishes anywhere in the input
            // end up as one entry.
            menuList = mergeDishes(menuList);
            // Round-trips through Gson so the caller gets org.json objects shaped by MenuData's
            // serialised fields.
            String str = gson.toJson(menuList);
            return new JSONArray(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * Collects each element's id as a long; an element without an id contributes 0, and unparsable
     * input yields an empty array.
     */
    public JSONArray parseDishIds(String json) {
        JSONArray result = new JSONArray();
        try {
            JSONArray items = new JSONArray(json);
            for (int i = 0; i < items.length(); i++) {
                JSONObject dishId = items.optJSONObject(i);
                result.put(dishId.optLong("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike parseDrinkMenu, no merging or unit renaming happens here, and menuType is not set.
     */
    public List parseStockDishes(String menu){
        List stockDishes = new ArrayList();
        Type type = new TypeToken<List<KRYNewPosData>>(){}.getType();
        List<KRYNewPosData> data = gson.fromJson(menu,type);
        for(KRYNewPosData posData :data){
            MenuData object = new MenuData();
            object.foodCategoryCode = posData.categoryId;
            object.foodCategoryName = posData.categoryName;
            object.foodName = posData.dishName;
            object.foodCode = posData.dishCode;
            HashMap skuMap = new HashMap();
            List<KRYNewPosData.DishStockInfoListDTO> skuStockList = posData.dishStockInfoList;

            List<KRYNewPosData.DishSkuListDTO> skuList = posData.dishSkuList;
            // Records SKU ids whose remaining stock is zero or below, or whose soldOutFlag is "Y";
            // only the key is used.
            if (null != skuStockList){
                for(KRYNewPosData.DishStockInfoListDTO stockData : skuStockList){
                    if (stockData.residualDecimal <= 0 || TextUtils.equals(stockData.soldOutFlag,"Y")){
                        skuMap.put(stockData.skuId,"");//添加售罄商品
                    }
                }
            }
            // A dish without a SKU list is left out of the result entirely, even if it has stock
            // entries.
            if (null == skuList)
                continue;
            for(KRYNewPosData.DishSkuListDTO itemData : skuList) {
                MenuData.UnitsBean units = new MenuData.UnitsBean();
                units.unit = itemData.specName;
                units.unitKey = itemData.skuId;
                // Uses the same hundredths formatting as parseDrinkMenu.
                String priceStr = "" + itemData.sellPrice / 100;
                if (itemData.sellPrice % 100 != 0) {
                    priceStr = priceStr + "." + (itemData.sellPrice % 100 < 10 ? "0" : "") + itemData.sellPrice % 100;
                }
                units.price = priceStr;
                units.originalPrice = priceStr;
                units.vipPrice = priceStr;

                units.localValue = "100";
                // A dish in state "PAUSE" marks every one of its SKUs "0", whatever their stock.
                if(skuMap.containsKey(itemData.skuId) || TextUtils.equals(posData.state,"PAUSE")){
                    units.localValue = "0"; //售罄
                }
                object.units.add(units);
            }
            stockDishes.add(object);
        }
        return stockDishes;
    }
}
