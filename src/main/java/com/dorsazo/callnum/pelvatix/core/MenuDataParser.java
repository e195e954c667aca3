/*
 * Turns menu JSON arrays into reshaped menu JSON arrays. Each routine deserializes the input into
 * MenuData beans with Gson, drops or rewrites items and units, writes a sale state into every
 * unit's localValue, and serializes the result back through dataBeanToJsonArray. A lazily created
 * singleton holds rootGroupId, which the constructor reads from ScreenClient2 configuration and
 * setRootGroupId can change; parseMenuByRootGroup uses it to choose one merchant-specific routine.
 * The routines share applySoldOutStatus, normalizeUnit and mergeMenuData, and several repeat the
 * same loop that folds items with the same base food name into one entry. localValue is written as
 * "100" by default and "0" for units whose unitKey is in the sold-out map; two routines write
 * "-100" when the map value is 新品待售, and one copies the map value itself.
 */
package com.dorsazo.callnum.pelvatix.core;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.pelvatix.menu.FloatUtil;
import com.dorsazo.callnum.hukupos.bean.ShuYiMenuData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.util.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import app.screen.ScreenClient2;

public class MenuDataParser {
    /**
     * Created on first getInstance call and then shared by every caller.
     */
    private static MenuDataParser instance;

    /**
     * Instance field initializers run before this body, so config and the key constants are
     * already set here. A missing config, a missing rootgroup_info object or an unsupported
     * partner_rootstoreid all end in defaultRootGroupId, so rootGroupId is never null after
     * construction and the switch in parseMenuByRootGroup can use it.
     */
    private MenuDataParser() {
        JSONObject rootGroupJSONObject = config.getConfigInfo() == null ? null : config.getConfigInfo().get(rootGroupInfoKey);
        rootGroupId = Objects.isNull(rootGroupJSONObject) ? null : rootGroupJSONObject.optString(partnerRootStoreIdKey, "");
        if (!isSupportedRootGroupId(rootGroupId)) {
            rootGroupId = defaultRootGroupId;
        }
        Logger.verbose(TAG, "MenuDataParser MenuDataParser() rootGroupId = " + rootGroupId);
    }

    /**
     * The first check returns an existing instance without locking; the class lock then ensures
     * that racing first callers build only one parser.
     */
    public static MenuDataParser getInstance() {
        if (null != instance)
            return instance;
        synchronized (MenuDataParser.class) {
            if (null == instance)
                instance = new MenuDataParser();
            return instance;
        }
    }

    /**
     * Read only by the constructor to look up the root group configuration.
     */
    private final ScreenClient2 config = ScreenClient2.getInstance();
    /**
     * tag标志
     */
    private final String TAG = "MenuDataParser";
    /**
     * 商户门店的商店ID
     */
    private String rootGroupId;
    /**
     * JSON keys used by the constructor: the config object name, then the id field inside it.
     */
    private final String rootGroupInfoKey = "rootgroup_info";
    private final String partnerRootStoreIdKey = "partner_rootstoreid";
    private final String drinkType = "drink";
    private final String dessertType = "dessert";

    /**
     * Being final and initialized with literals makes these constant variables, which is what lets
     * parseMenuByRootGroup use them as case labels. defaultRootGroupId is left out of
     * isSupportedRootGroupId, so it can only be set through the constructor's fallback.
     */
    private final String rootGroupIdOne = "179187";
    private final String rootGroupIdTwo = "323498";
    private final String rootGroupIdThree = "260406";
    private final String defaultRootGroupId = "1233211234567";
    private final String rootGroupIdFive = "5692";

    /**
     * Shared by all routines for both deserializing input and serializing output.
     */
    private Gson gson = new Gson();

    /**
     * An id outside isSupportedRootGroupId is ignored without notice, so the previous rootGroupId
     * stays in effect.
     */
    public void setRootGroupId(String id) {
        if (!isSupportedRootGroupId(id)) {
            return;
        }
        this.rootGroupId = id;
        Logger.verbose(TAG, "MenuDataParser initConfig() rootGroupId = " + rootGroupId);
    }


    /**
     * Skips items whose category name contains 团购, 外卖, 活动 or 团单, or equals 抖音隐藏菜单. For units
     * listed in soldOutMap, an empty map value gives "0" and any other value is copied into
     * localValue as is. Example: with map {"k1":"", "k2":"5"}, unit k1 gets "0", k2 gets "5" and
     * every other unit gets "100".
     */
    public JSONArray parseSellableMenu(JSONArray data, HashMap<String, String> soldOutMap){
        //解析后的菜单数据
        List<MenuData> parsedData = new ArrayList<>();

        List<MenuData> menuDataList = gson.fromJson(data.toString(), new MenuDataListType().getType());

        for (MenuData menuData : menuDataList) {

            String foodType = menuData.foodCategoryName;
            // Only this routine guards against a null category name; such an item is kept rather
            // than skipped.
            if(foodType !=null && (foodType.contains("团购") || foodType.contains("外卖") || foodType.contains("活动")
                    || foodType.contains("团单") || TextUtils.equals("抖音隐藏菜单",menuData.foodCategoryName))){
                continue;
            }

            int unitPos = 0;
            for (MenuData.UnitsBean unitSize : menuData.units){
                //设置已售罄字段
                unitSize.localValue = "100";
                String unitKey = unitSize.unitKey;

                // HashMap.get returns null both for a missing key and for a key mapped to null, so
                // either case leaves the unit at "100".
                if(!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null){
                    //售罄
                    if(TextUtils.isEmpty(soldOutMap.get(unitKey))){
                        unitSize.localValue = "0";
                    }else{
                        unitSize.localValue = soldOutMap.get(unitKey);
                    }

                }
                // This writes back the same object at the same index, which is not a structural
                // change, so the enclosing for-each keeps iterating.
                menuData.units.set(unitPos,unitSize);
                ++unitPos;
            }

            parsedData.add(menuData);

        }
        return dataBeanToJsonArray(parsedData);
    }

    /**
     * 菜单解析：跳过抖音隐藏菜单，设置售罄状态
     *
     * @param data       菜单数据
     * @param soldOutMap 售罄数据
     * @return 菜单数据
     */
    public JSONArray parseVisibleMenu(JSONArray data, HashMap<String, String> soldOutMap) {
        //解析后的菜单数据
        List<MenuData> parsedData = new ArrayList<>();

        // Parses the input in the same way as parseSellableMenu but skips only the 抖音隐藏菜单
        // category.
        List<MenuData> menuDataList = gson.fromJson(data.toString(), new MenuDataListType().getType());

        for (MenuData menuData : menuDataList) {

            //跳过抖音隐藏菜单
            if(TextUtils.equals("抖音隐藏菜单",menuData.foodCategoryName)){
                continue;
            }

            int unitPos = 0;
            for (MenuData.UnitsBean unitSize : menuData.units){
                //设置已售罄字段
                unitSize.localValue = "100";
                String unitKey = unitSize.unitKey;

                // Any map entry for the key marks the unit "0", whatever its value, unlike
                // parseSellableMenu.
                if(!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null){
                    unitSize.localValue = "0";
                }
                menuData.units.set(unitPos,unitSize);
                ++unitPos;
            }

            parsedData.add(menuData);

        }
        return dataBeanToJsonArray(parsedData);
    }

    /**
     * 菜单解析：按商户的rootGroupId选择解析方式
     *
     * @param data 菜单数据
     * @return 菜单数据
     */
    public JSONArray parseMenuByRootGroup(JSONArray data, HashMap<String, String> soldOutMap) {
        // The input is deserialized once here and passed to the chosen routine. The raw-JSON
        // fallback below is used only when rootGroupId matches none of the cases.
        List<MenuData> menuDataList = gson.fromJson(data.toString(), new MenuDataListType().getType());
        switch (rootGroupId) {
            case rootGroupIdOne:
                return parseDrinkCupMenu(menuDataList, soldOutMap);
            case rootGroupIdTwo:
                return parseDessertMenu(menuDataList, soldOutMap);
            case rootGroupIdThree:
                return parseMenuWithCupSizes(menuDataList, soldOutMap);
            case rootGroupIdFive:
                return parseMenuWithUnitMapping(menuDataList, soldOutMap);
            case defaultRootGroupId:
                return parseMenuWithLocalValues(menuDataList, soldOutMap);
            // This id shares the default routine, so both produce the same output for the same
            // input.
            case "317964":
                return parseMenuWithLocalValues(menuDataList, soldOutMap);
            case "210157":
                return parseAliasedMenu(menuDataList, soldOutMap);
            case "253508":
                return parseMenuWithBowlSizes(menuDataList, soldOutMap);
        }

        return buildRawMenuJson(data, soldOutMap);
    }

    //过滤团购、外卖、活动、团单分类，设置售罄及新品待售状态
    private JSONArray parseMenuWithLocalValues(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        // Keeps every item except those whose category name contains 团购, 外卖, 活动 or 团单; the name is
        // dereferenced directly, so each item must carry a category name.
        JSONArray result;
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : menuDataList) {
            String categoryCode = menuData.foodCategoryName;
            if (categoryCode.contains("团购") || categoryCode.contains("外卖") || categoryCode.contains("活动") || categoryCode.contains("团单")){
                continue;
            }
            int index = 0;
            List<MenuData.UnitsBean> tempUnits = menuData.units;
            for (MenuData.UnitsBean unitSize : tempUnits) {
                unitSize.localValue = "100";
                String unitKey = unitSize.unitKey;
                if (!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null) {
                    // 设置商品的销售状态
                    if ("新品待售".equals(soldOutMap.get(unitKey))) {
                        unitSize.localValue = "-100";
                    } else {
                        unitSize.localValue = "0";
                    }
                }
                menuData.units.set(index, unitSize);
                index++;
            }
            parsedData.add(menuData);
        }
        result = dataBeanToJsonArray(parsedData);
        return result;
    }

    /**
     * 原始全量菜单数据设置本地售罄状态
     *
     * @param data       原始全量菜单
     * @param soldOutMap 售罄记录
     * @return 原始全量数据
     */
    private JSONArray buildRawMenuJson(JSONArray data, HashMap<String, String> soldOutMap) {
        // Works on raw JSON instead of beans and copies only the listed item and unit fields, so
        // any other field in the input is absent from the output.
        JSONArray result = new JSONArray();
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject productObject = new JSONObject();
                JSONObject rootObject = data.getJSONObject(i);
                // foodCategoryCode is put before the filter check, but a skipped item's object is
                // simply dropped.
                productObject.put("foodCategoryCode", rootObject.optString("foodCategoryCode"));
                String categoryName = rootObject.optString("foodCategoryName");
                if (categoryName.contains("团购") || categoryName.contains("外卖") || categoryName.contains("活动") || categoryName.contains("团单")) {
                    continue;
                }
                productObject.put("foodCategoryName", categoryName);
                productObject.put("foodCode", rootObject.optString("foodCode"));
                productObject.put("foodID", rootObject.optString("foodID"));
                productObject.put("foodName", rootObject.optString("foodName"));
                productObject.put("isRecommend", rootObject.optInt("isRecommend"));
                // Unlike the optString calls, getString throws when foodAliasName is missing; the
                // catch sits outside the loop, so the array returned holds only the items built
                // before that point.
                productObject.put("foodAliasName", rootObject.getString("foodAliasName"));
                JSONArray originUnits = rootObject.optJSONArray("units");
                JSONArray newUnits = new JSONArray();
                // A missing or null units array leaves the loop at once and gives the item an
                // empty units array.
                for (int j = 0; Objects.nonNull(originUnits) && j < originUnits.length(); j++) {
                    JSONObject itemObject = new JSONObject();
                    JSONObject itemRoot = originUnits.getJSONObject(j);
                    itemObject.put("originalPrice", itemRoot.optString("originalPrice"));
                    itemObject.put("price", itemRoot.optString("price"));
                    itemObject.put("vipPrice", itemRoot.optString("vipPrice"));
                    itemObject.put("unit", itemRoot.optString("unit"));
                    itemObject.put("unitCode", itemRoot.optString("unitCode"));
                    String unitKey = itemRoot.optString("unitKey");
                    itemObject.put("unitKey", unitKey);
                    itemObject.put("localValue", "100");
                    if (!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null) {
                        if ("新品待售".equals(soldOutMap.get(unitKey))) {
                            itemObject.put("localValue", "-100");
                        } else {
                            itemObject.put("localValue", "0");
                        }
                    }
                    newUnits.put(itemObject);
                }
                productObject.put("units", newUnits);
                result.put(productObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    //甜品菜单：称重与不称重分类按规格换算价格
    private JSONArray parseDessertMenu(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        // Keeps only items whose category contains 称重 (which also matches 不称重) or whose food name
        // is Q弹麻薯. It then rewrites the unit labels to cup sizes and scales all three prices by a
        // per-unit ratio.
        List<MenuData> allMenuDataList = new ArrayList<>(menuDataList);
        JSONArray result;
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : allMenuDataList) {
            String tempFoodName = menuData.foodCategoryName;
            if (!tempFoodName.contains("称重") && !tempFoodName.contains("不称重") && !menuData.foodName.equals("Q弹麻薯")) {
                continue;
            }
            String foodName = menuData.foodName;
            String[] name = null;
            if (foodName.contains("(")) {
                name = foodName.split("\\(");
            } else if (foodName.contains("（")) {
                name = foodName.split("\\（");
            } else {
                name = foodName.split("\\(");
            }
            // name[0] is the text before the first half-width "(", else the first full-width "（",
            // or the whole name if there is none. name[1], when present, holds the text after it.
            menuData.foodName = name[0];
            menuData.menuType = dessertType;
            if (name.length >= 2) {
                menuData.foodAliasName = name[1].replaceAll("\\)|）", "");
            }
            int pos = 0;
            List<MenuData.UnitsBean> tempUsNits = menuData.units;
            for (MenuData.UnitsBean unitSize : tempUsNits) {
                unitSize.unitAliasName = unitSize.unit;
                double ratio = 1f;
                // menuData.foodName has already been cut to name[0] here, so the Q弹麻薯 check
                // applies only when the cut name equals it exactly.
                if (tempFoodName.contains("不称重") || menuData.foodName.equals("Q弹麻薯")) {
                    if (unitSize.unit.equals("个") || unitSize.unit.equals("1个") || unitSize.unit.equals("一个")) {
                        if (menuData.foodName.equals("Q弹麻薯")) {
                            // The ratio divides by the number FloatUtil reads from the unit label;
                            // all three prices below are multiplied by it.
                            ratio = 4.0 / FloatUtil.getStringToInt(unitSize.unit);
                            unitSize.unit = "中杯";
                        } else {
                            if (menuData.foodName.contains("盘挞")) {
                                menuData.foodName = "小可盘挞";
                            }
                            unitSize.unit = "大杯";
                        }
                    } else {
                        if (menuData.foodName.equals("Q弹麻薯")) {
                            ratio = 12.0 / FloatUtil.getStringToInt(unitSize.unit);
                        }
                        unitSize.unit = "大杯";
                    }
                    //称重处理
                } else {
                    unitSize.unitAliasName = unitSize.unit;

                    // Weighted units: a label equal to kg scales prices by 0.25 and g by 0.5, and
                    // any other label keeps ratio 1. Example: price "40" with unit kg gives 40 ×
                    // 0.25 = 10 before FloatUtil.getFloatScale, and the unit becomes 大杯.
                    if (unitSize.unitAliasName.equals("kg")) {
                        ratio = 0.25f;
                    } else if (unitSize.unit.equals("g")) {
                        ratio = 0.5f;
                    }
                    unitSize.unit = "大杯";
                }

                //重置数据
                unitSize.originalPrice = "" + FloatUtil.getFloatScale(FloatUtil.getStringToDouble(unitSize.originalPrice) * ratio);
                unitSize.price = "" + FloatUtil.getFloatScale(FloatUtil.getStringToDouble(unitSize.price) * ratio);
                unitSize.vipPrice = "" + FloatUtil.getFloatScale(FloatUtil.getStringToDouble(unitSize.vipPrice) * ratio);

                unitSize.localValue = "100";
                String unitKey = unitSize.unitKey;

                if (!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null) {
                    unitSize.localValue = "0";
                }
                menuData.units.set(pos, unitSize);
                pos++;

            }
            parsedData.add(menuData);
        }
        result = dataBeanToJsonArray(parsedData);
        return result;
    }

    //把ShuYi菜单转换为MenuData列表
    public JSONArray parseShuYiMenu(String data) {
        //解析后的菜单数据
        List<MenuData> parsedData = new ArrayList<>();

        // Builds MenuData beans from the nested ShuYi structure, one per item within each group
        // and one unit per sku. Sale state comes from the sku and item flags, not from a sold-out
        // map.
        List<ShuYiMenuData> shuYiMenuDataList = gson.fromJson(data, new TypeToken<List<ShuYiMenuData>>() {}.getType());

        for (ShuYiMenuData item : shuYiMenuDataList) {
            for (ShuYiMenuData.ItemsDTO menuData : item.items) {

                MenuData menuData1 = new MenuData();
                menuData1.foodCategoryCode = menuData.category.categoryCode;
                menuData1.foodCategoryName = menuData.category.categoryName;
                menuData1.foodCode = menuData.itemCode;
                menuData1.foodName = menuData.name;
                menuData1.isNew = menuData.isNew;

                for (ShuYiMenuData.ItemsDTO.SkuGroupDTO.SkusDTO unitSize : menuData.skuGroup.skus) {
                    MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                    unitsBean.unit = unitSize.name;
                    unitsBean.unitKey = unitSize.skuCode;
                    // The sku stock count is stored as text in saleStatus.
                    unitsBean.saleStatus = unitSize.stock + "";
                    unitsBean.price = String.valueOf(unitSize.price);
                    unitsBean.originalPrice = String.valueOf(unitSize.originalPrice);
                    unitsBean.vipPrice = "";

                    unitsBean.localValue = "100";
                    // The unit is marked "0" if either the sku or its item is not self or is sold
                    // out; otherwise it stays "100".
                    if (!unitSize.isSelf || unitSize.isSoldout || menuData.isSoldout || !menuData.isSelf) {
                        unitsBean.localValue = "0";
                    }
                    menuData1.units.add(unitsBean);
                }
                parsedData.add(menuData1);

            }
        }
        return dataBeanToJsonArray(parsedData);
    }

    //饮品菜单：按名称中的标/大切分杯型，只保留标、大、加珍珠规格
    private JSONArray parseDrinkCupMenu(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        // Every item becomes a drink. When the food name has a parenthesised suffix, a suffix
        // containing 标 turns every unit into 中杯 and one containing 大 turns it into 大杯. Only units
        // whose original label contains 标, 大 or 加珍珠 are kept.
        List<MenuData> allMenuDataList = new ArrayList<>(menuDataList);
        JSONArray result;
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : allMenuDataList) {
            //原始数据统一调整为饮品标识
            menuData.menuType = drinkType;
            String foodName = menuData.foodName;
            String[] name = null;
            if (foodName.contains("(")) {
                name = foodName.split("\\(");
            } else if (foodName.contains("（")) {
                name = foodName.split("\\（");
            } else {
                name = foodName.split("\\(");
            }
            // name[0] is the text before the first half-width "(", else the first full-width "（",
            // or the whole name if there is none. name[1], when present, decides the cup size below.
            menuData.foodName = name[0];
            if (name.length >= 2) {
                List<MenuData.UnitsBean> tempList = new ArrayList<>();
                for (MenuData.UnitsBean unitSize : menuData.units) {
                    unitSize.unitAliasName = unitSize.unit;
                    if (name[1].contains("标")) {
                        unitSize.unit = "中杯";
                    } else if (name[1].contains("大")) {
                        unitSize.unit = "大杯";
                    }
                    //保留标、大和加珍珠的规格
                    if (unitSize.unitAliasName.contains("标") || unitSize.unitAliasName.contains("大") || unitSize.unitAliasName.contains("加珍珠")) {
                        tempList.add(unitSize);
                    }
                }
                menuData.units = tempList;
            }
            // Any earlier entry with the same base name is absorbed: its units are appended unless
            // List.contains already finds them, and that entry is removed through the iterator, so
            // the merged item moves to the end of the list. Example: "奶茶(标)" followed by "奶茶(大)"
            // leaves one 奶茶 entry holding the units of both.
            Iterator<MenuData> it = parsedData.iterator();
            while (it.hasNext()) {
                MenuData compareMenu = it.next();
                if (TextUtils.equals(menuData.foodName, compareMenu.foodName)) {
                    for (MenuData.UnitsBean unitSize1 : compareMenu.units) {
                        if (!menuData.units.contains(unitSize1)) {
                            menuData.units.add(unitSize1);
                        }
                    }
                    it.remove();
                }
            }
            //是否售罄
            applySoldOutStatus(soldOutMap, menuData);

            parsedData.add(menuData);
        }
        result = dataBeanToJsonArray(parsedData);
        return result;
    }

    //别名切割
    private JSONArray parseAliasedMenu(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : menuDataList) {
            String foodName = menuData.foodName;
            // Splits on either half-width or full-width "(", so the first of the two marks found
            // cuts the name.
            String[] name = foodName.split("\\(|（");

            if (name.length >= 2) {
                // The full original name, suffix included, becomes the alias before foodName is
                // cut to the base name.
                menuData.foodAliasName = menuData.foodName;
                menuData.foodName = name[0];
            }
            //原始数据统一调整为饮品标识
            menuData.menuType = drinkType;

            //是否售罄
            applySoldOutStatus(soldOutMap, menuData);
            // The sale state is set before merging, so the units appended to an earlier entry
            // carry their own state.
            mergeMenuData(parsedData, menuData);
        }
        return dataBeanToJsonArray(parsedData);
    }

    //合并同名菜单的规格
    private void mergeMenuData(List<MenuData> parsedData, MenuData targetCompare) {

        // Only the first entry with the same food name absorbs the new units, keeping its place in
        // the list. Units are appended with addAll and no duplicate check, unlike the iterator
        // merges elsewhere.
        for (int i = 0; i < parsedData.size(); i++) {
            MenuData compareMenu = parsedData.get(i);
            if (compareMenu.foodName.equals(targetCompare.foodName)) {
                compareMenu.units.addAll(targetCompare.units);
                parsedData.set(i, compareMenu);
                return;
            }
        }
        parsedData.add(targetCompare);
    }

    //饮品菜单：按名称中的中/大切分杯型
    private JSONArray parseMenuWithCupSizes(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        // Works like parseDrinkCupMenu, but here a suffix containing 中 maps to 中杯, no units are
        // filtered out, and some suffixes rename the item from the full original name.
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : menuDataList) {
            //原始数据统一调整为饮品标识
            menuData.menuType = drinkType;
            String foodName = menuData.foodName;
            String[] name = null;
            if (foodName.contains("(")) {
                name = foodName.split("\\(");
            } else if (foodName.contains("（")) {
                name = foodName.split("\\（");
            } else {
                name = foodName.split("\\(");
            }
            String tempFoodName = foodName;
            menuData.foodName = name[0];
            if (name.length >= 2) {
                List<MenuData.UnitsBean> tempList = new ArrayList<>();
                for (MenuData.UnitsBean unitSize : menuData.units) {
                    unitSize.unitAliasName = unitSize.unit;
                    if (name[1].contains("中")) {
                        unitSize.unit = "中杯";
                        if (name[1].contains("") || name[1].contains("浓郁")) {
                            menuData.foodName = tempFoodName.replace("中", "");
                        }
                    } else if (name[1].contains("大")) {
                        unitSize.unit = "大杯";
                        // String.replace removes every 大 from the full original name, suffix
                        // included. Example: "奶茶(大杯清爽)" becomes "奶茶(杯清爽)", the same name that
                        // "奶茶(中杯清爽)" gets from the 中 branch, so the two then merge below.
                        if (name[1].contains("清爽") || name[1].contains("浓郁")) {
                            menuData.foodName = tempFoodName.replace("大", "");
                        }
                    }
                    tempList.add(unitSize);
                }
                menuData.units = tempList;
            }
            Iterator<MenuData> it = parsedData.iterator();

            while (it.hasNext()) {
                MenuData compareMenu = it.next();
                if (TextUtils.equals(menuData.foodName, compareMenu.foodName)) {
                    for (MenuData.UnitsBean unitSize : compareMenu.units) {
                        if (!menuData.units.contains(unitSize)) {
                            menuData.units.add(unitSize);
                        }
                    }
                    it.remove();
                }
            }

            //是否售罄
            applySoldOutStatus(soldOutMap, menuData);
            parsedData.add(menuData);
        }

        return dataBeanToJsonArray(parsedData);
    }

    private JSONArray parseMenuWithBowlSizes(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        // Works like parseMenuWithCupSizes but adds an L/l case and handles sale state inline,
        // without normalizeUnit.
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : menuDataList) {
            //原始数据统一调整为饮品标识
            menuData.menuType = drinkType;
            String foodName = menuData.foodName;
            String[] name = null;
            if (foodName.contains("(")) {
                name = foodName.split("\\(");
            } else if (foodName.contains("（")) {
                name = foodName.split("\\（");
            } else {
                name = foodName.split("\\(");
            }
            String tempFoodName = foodName;
            menuData.foodName = name[0];
            if (name.length >= 2) {
                List<MenuData.UnitsBean> tempList = new ArrayList<>();
                for (MenuData.UnitsBean unitSize : menuData.units) {
                    unitSize.unitAliasName = unitSize.unit;
                    // The 中 and 大 checks come before the L check, so a suffix such as "大L" takes
                    // the 大 branch.
                    if (name[1].contains("中")) {
                        unitSize.unit = "中杯";
                        if (name[1].contains("清爽") || name[1].contains("浓郁")) {
                            menuData.foodName = tempFoodName.replace("中", "");
                        }
                    } else if (name[1].contains("大")) {
                        unitSize.unit = "大杯";
                        if (name[1].contains("清爽") || name[1].contains("浓郁")) {
                            menuData.foodName = tempFoodName.replace("大", "");
                        }
                    } else if (name[1].contains("L") || name[1].contains("l")) {
                        // A suffix with L or l keeps the full original name, so such items merge
                        // only with an identical full name.
                        menuData.foodName = tempFoodName;
                    }
                    tempList.add(unitSize);
                }
                menuData.units = tempList;
            }
            Iterator<MenuData> it = parsedData.iterator();

            while (it.hasNext()) {
                MenuData compareMenu = it.next();
                if (TextUtils.equals(menuData.foodName, compareMenu.foodName)) {
                    for (MenuData.UnitsBean unitSize : compareMenu.units) {
                        if (!menuData.units.contains(unitSize)) {
                            menuData.units.add(unitSize);
                        }
                    }
                    it.remove();
                }
            }

            int pos = 0;
            for (MenuData.UnitsBean unitSize : menuData.units) {
                //设置已售罄字段
                unitSize.localValue = "100";
                String unitKey = unitSize.unitKey;
                if (!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null) {
                    Log.e(TAG, "getSoldOut() " + menuData.foodName);
                    unitSize.localValue = "0";
                }
                //杯子统一
                if ("杯".equals(unitSize.unit)) {
                    unitSize.unit = "中杯";
                }
                menuData.units.set(pos, unitSize);
                pos++;

            }
            parsedData.add(menuData);
        }
        return dataBeanToJsonArray(parsedData);
    }

    //过滤团购、外卖、活动、团单分类，把1L装/常规款/雪顶款映射为杯型
    private JSONArray parseMenuWithUnitMapping(List<MenuData> menuDataList, HashMap<String, String> soldOutMap) {
        // Skips the same four category keywords as parseMenuWithLocalValues and maps the listed
        // unit labels to cup sizes. Any map entry marks the unit "0".
        List<MenuData> parsedData = new ArrayList<>();
        for (MenuData menuData : menuDataList) {
            String categoryName = menuData.foodCategoryName;
            if (categoryName.contains("团购") || categoryName.contains("外卖") || categoryName.contains("活动") || categoryName.contains("团单")){
                continue;
            }

            int index = 0;
            List<MenuData.UnitsBean> tempList = menuData.units;
            for (MenuData.UnitsBean unitSize : tempList) {
                unitSize.localValue = "100";
                String unitKey = unitSize.unitKey;
                if (!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null) {
                    unitSize.localValue = "0";
                }
                // The first test is an exact match on 1L装, so "1L装+" fails it and reaches the
                // second test, which gives 大杯. The label 常规款 becomes 中杯.
                if (unitSize.unit.equals("1L装") || unitSize.unit.contains("常规款")) {
                    unitSize.unit = "中杯";
                } else if (unitSize.unit.contains("1L装+") || unitSize.unit.contains("雪顶款")) {
                    unitSize.unit = "大杯";
                }
                menuData.units.set(index, unitSize);
                index++;
            }

            parsedData.add(menuData);

        }
        return dataBeanToJsonArray(parsedData);
    }

    /**
     * 格式化杯型尺寸
     */
    private String normalizeUnit(String unit) {
        // Order matters: the 中 test runs before the 大 test, so a label containing both gives 中杯.
        // Examples: "标准" → 中杯, "大份" → 大杯, "小杯" is returned unchanged. The label must not be null.
        if (unit.contains("标") || unit.contains("啵啵杯") || unit.contains("中") || unit.equals("杯")) {
            return "中杯";
        } else if (unit.contains("大") || unit.contains("份")) {
            return "大杯";
        }
        return unit;
    }

    /**
     * 设置商品的销售状态
     *
     * @param soldOutMap 售卖记录
     * @param menuData   菜单项
     * @return 菜单项
     */
    private MenuData applySoldOutStatus(HashMap<String, String> soldOutMap, MenuData menuData) {
        // Mutates the units in place and returns the same bean; the callers shown ignore the
        // return value. Every unit is reset to "100" first, so state left by an earlier pass is
        // overwritten.
        int pos = 0;
        for (MenuData.UnitsBean unitSize : menuData.units) {
            //设置已售罄字段
            unitSize.localValue = "100";
            String unitKey = unitSize.unitKey;

            if (!soldOutMap.isEmpty() && soldOutMap.get(unitKey) != null) {
                Log.e(TAG, "getSoldOut() " + menuData.foodName);
                unitSize.localValue = "0";
            }

            unitSize.unit = normalizeUnit(unitSize.unit);

            menuData.units.set(pos, unitSize);
            pos++;

        }
        return menuData;
    }

    /**
     * 支持的商户代号
     *
     * @param rootGroupId 商户ID
     * @return 是否支持解析
     */
    private boolean isSupportedRootGroupId(String rootGroupId) {
        // TextUtils.equals accepts null, so a null id simply returns false.
        return TextUtils.equals(rootGroupIdOne, rootGroupId) ||
                TextUtils.equals(rootGroupIdTwo, rootGroupId) ||
                TextUtils.equals(rootGroupIdThree, rootGroupId) ||
                TextUtils.equals("210157", rootGroupId) ||
                TextUtils.equals("317964", rootGroupId) ||
                TextUtils.equals("253508", rootGroupId) ||
                TextUtils.equals(rootGroupIdFive, rootGroupId);
    }

    private JSONArray dataBeanToJsonArray(List<MenuData> list) {
        // Gson drops null fields by default, so bean fields left null are absent from the returned
        // objects. If org.json cannot parse the serialized text, an empty array is returned
        // instead.
        String result = gson.toJson(list);
        try {
            return new JSONArray(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }
}
