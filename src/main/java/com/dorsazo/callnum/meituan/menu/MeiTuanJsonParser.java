/*
 * Turns JSON menu lists into MenuData items, using a parsing rule picked by the root org id set
 * through initConfig, and also re-serializes order messages. parserMenuData deserializes the JSON
 * with Gson into MeiTuanMenuData and then calls one org-specific builder. Each builder maps
 * products to MenuData and their price specs to UnitsBean, using shared helpers for cent prices,
 * VIP price overrides and stock-based sale status. The instance is a lazily created singleton, so
 * mOrgData and the accumulated menuKUMOList are shared by every caller. initConfig has to run
 * before parsing, or the default rule is used.
 */
package com.dorsazo.callnum.meituan.menu;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.meituan.bean.MeiTuanMenuData;
import com.dorsazo.callnum.meituan.bean.MenuApiResult;
import com.dorsazo.callnum.meituan.bean.OrgData;
import com.dorsazo.callnum.meituan.bean.TransMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeiTuanJsonParser {
    private final String MENU_TYPE_DRINK = "drink";
    private Gson mGson = new Gson();
    /**
     * The chosen org config, whose rootOrgId selects the branch in parserMenuData. It is null
     * until initConfig runs, and the first parse replaces null with an OrgData built from DEFAULT.
     */
    private OrgData mOrgData;

    // 默认兜底的解析规则
    private final int DEFAULT = 4444;
    /**
     * Root org ids matched in parserMenuData's switch; the last two share one builder.
     */
    private final int ROOT_ORG_ID_ARTEVSG = 722051;
    public static final int ROOT_ORG_ID_KU_MO = 380029;
    public static final int ROOT_ORG_ID_CHAO_SHAN_TANG_YUAN = 3075474;
    public static final int ROOT_ORG_ID_YI_ZHI_SUAN_NAI_NIU = 1704970;

    /**
     * Holds the KUMO rule's items across its pageNo 10 and 20 calls. Only a pageNo 10 call clears
     * it, and every parserKUMO call returns it as the result.
     */
    private final List<MenuData> menuKUMOList = new ArrayList<>();

    private static MeiTuanJsonParser parser;

    /**
     * Creates the shared instance lazily with double-checked locking. The unlocked check skips the
     * lock once the instance exists, and the check inside the lock stops two racing threads from
     * each creating one.
     */
    public static MeiTuanJsonParser get() {
        if (parser != null) {
            return parser;
        }
        synchronized (MeiTuanJsonParser.class) {
            if (parser == null) {
                parser = new MeiTuanJsonParser();
            }
        }
        return parser;
    }

    /**
     * Stores the org whose rootOrgId picks the rule for later parserMenuData calls. Passing null
     * makes the next parse fall back to DEFAULT.
     */
    public void initConfig(OrgData orgData) {
        mOrgData = orgData;
        Log.d("MeiTuanJsonParser", "initConfig() " + orgData);
    }

    /**
     * Default rule: one MenuData per product and one UnitsBean per price spec, with spec names
     * kept as unit labels. Products whose name contains any of the six listed substrings are
     * skipped before any field is set; a product with a null name is kept.
     */
    private MenuApiResult parserOne(List<MeiTuanMenuData> list, HashMap<Long, Double> vipMap) {
        List<MenuData> menuData = new ArrayList<>();
        for (MeiTuanMenuData data : list) {
            MenuData menuItem = new MenuData();
            menuItem.foodName = data.name;
            if (menuItem.foodName != null && (menuItem.foodName.contains("福利爆品") || menuItem.foodName.contains("新店")
                    || menuItem.foodName.contains("直播") || menuItem.foodName.contains("开业活动")
                    || menuItem.foodName.contains("门店专属") || menuItem.foodName.contains("团购"))) { continue; }
            menuItem.menuType = MENU_TYPE_DRINK;
            menuItem.foodCode = data.id + "";
            menuItem.foodCategoryCode = data.categoryId + "";
            menuItem.foodCategoryName = data.letterMnemonicCode;
            menuItem.foodAliasName = data.unitName;

            // 一个商品 多个规格
            for (MeiTuanMenuData.PoiSpuPriceTOsBean unit : data.poiSpuPriceTOs) {
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                unitsBean.unit = unit.specName;
                // originalPrice and price both come from basePrice. vipPrice starts from price and
                // may be overridden twice: first by a goodsPriceList entry with priceType 2, then
                // by memberPrice when it is positive, so memberPrice wins over both.
                unitsBean.originalPrice = parserPrice(unit.basePrice);
                unitsBean.price = parserPrice(unit.basePrice);
                unitsBean.vipPrice = parserPrice(unit.price);
                unitsBean.unitKey = unit.id + "";
                unitsBean.localValue = "100";
                checkMeiTuanVipPrice(unit, unitsBean);
                if (unit.memberPrice > 0) {
                    unitsBean.vipPrice = parserPrice(unit.memberPrice);
                }

                // Runs last so the stock lookup can reset the localValue of "100" set above.
                checkUnitBean(unitsBean, vipMap, data.spuStatus, unit.id);
                menuItem.units.add(unitsBean);
            }
            menuData.add(menuItem);
        }
        return new MenuApiResult(menuData);
    }

    /**
     * KUMO rule, called in two passes. pageNo 10 clears the shared list and appends one item per
     * product, labeling a single-spec product by its unitName. pageNo 20 splits names at the first
     * half- or full-width opening bracket and merges each item into an existing one with the same
     * base name. Any other pageNo appends without clearing or splitting.
     */
    private MenuApiResult parserKUMO(List<MeiTuanMenuData> list, HashMap<Long, Double> vipMap, int pageNo) {
        if (pageNo == 10) menuKUMOList.clear();
        for (MeiTuanMenuData data : list) {
            MenuData menuItem = new MenuData();
            menuItem.foodName = data.name;
            menuItem.foodAliasName = data.unitName;
            String unitStr = null;
            if (pageNo == 20) {
                // Example: "Latte(Large)" splits into "Latte" and "Large)", and the closing
                // bracket is then stripped. foodName becomes "Latte", the unit label becomes
                // "Large", and foodAliasName keeps the full name. A name with no bracket gives one
                // piece and is left unchanged.
                String[] str = menuItem.foodName.split("\\(|（");
                if (str.length >= 2) {
                    menuItem.foodAliasName = data.name;
                    menuItem.foodName = str[0];
                    unitStr = str[1].replaceAll("[\\)）]", "");
                    Log.e("TAG", "parserKUMO: " + menuItem.foodName + " , unitStr = " + unitStr);
                }
            }
            menuItem.menuType = MENU_TYPE_DRINK;
            menuItem.foodCode = data.id + "";
            menuItem.foodCategoryCode = data.categoryId + "";
            menuItem.foodCategoryName = data.letterMnemonicCode;

            // 一个商品 多个规格
            for (MeiTuanMenuData.PoiSpuPriceTOsBean unit : data.poiSpuPriceTOs) {
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                if (pageNo == 20) {
                    // Without a bracketed suffix, every spec of this product gets the fixed label
                    // shown here.
                    if (unitStr == null) {unitsBean.unit = "套餐";}
                    // 换成使用商品名称命名选项
                    else unitsBean.unit = unitStr;
                } else {
                    // 只有一个规格时使用单位名称做选项
                    if (data.poiSpuPriceTOs.size() == 1) {
                        unitsBean.unit = data.unitName;
                    } else unitsBean.unit = unit.specName;
                }

                unitsBean.originalPrice = parserPrice(unit.basePrice);
                unitsBean.price = parserPrice(unit.basePrice);
                unitsBean.vipPrice = parserPrice(unit.price);
                unitsBean.unitKey = unit.id + "";
                unitsBean.localValue = "100";
                checkMeiTuanVipPrice(unit, unitsBean);
                if (unit.memberPrice > 0) {
                    unitsBean.vipPrice = parserPrice(unit.memberPrice);
                }
                checkUnitBean(unitsBean, vipMap, data.spuStatus, unit.id);
                menuItem.units.add(unitsBean);
            }
            // In pass 20, an item whose base name already exists, from pass 10 or an earlier
            // bracketed variant, adds its units to that entry instead of becoming a second entry.
            if (pageNo == 20) {
                mergeKUMOMenuList(menuItem);
            } else {
                menuKUMOList.add(menuItem);
            }
        }
        // Returns every item gathered so far, not only this page's items.
        return new MenuApiResult(menuKUMOList);
    }

    /**
     * Appends menuItem's units to the first entry with the same foodName. If there is no match,
     * menuItem is added as a new product.
     */
    private void mergeKUMOMenuList(MenuData menuItem) {
        for (int i = 0; i < menuKUMOList.size(); i++) {
            MenuData menuData = menuKUMOList.get(i);
            // Uses exact, case-sensitive equals and scans in insertion order, so the earliest item
            // with the same name receives the units.
            if (menuData.foodName.equals(menuItem.foodName)) {
                menuData.units.addAll(menuItem.units);
                menuKUMOList.set(i, menuData);
                return;
            }
        }
        menuKUMOList.add(menuItem);
    }

    /**
     * Same mapping as the default rule, but without the name filter, and spec names are normalized
     * through switchARTEVSG.
     */
    private MenuApiResult parserARTEVSG(List<MeiTuanMenuData> list, HashMap<Long, Double> vipMap) {
        List<MenuData> ARTEVSG = new ArrayList<>();
        for (MeiTuanMenuData data : list) {
            MenuData menuItem = new MenuData();
            menuItem.foodName = data.name;
            menuItem.menuType = MENU_TYPE_DRINK;
            menuItem.foodCode = data.id + "";
            menuItem.foodCategoryCode = data.categoryId + "";
            menuItem.foodCategoryName = data.letterMnemonicCode;
            menuItem.foodAliasName = data.unitName;
            // 一个商品 多个规格
            for (MeiTuanMenuData.PoiSpuPriceTOsBean unit : data.poiSpuPriceTOs) {
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                unitsBean.unit = switchARTEVSG(unit.specName);
                unitsBean.originalPrice = parserPrice(unit.basePrice);
                unitsBean.price = parserPrice(unit.basePrice);
                unitsBean.vipPrice = parserPrice(unit.price);
                unitsBean.unitKey = unit.id + "";
                unitsBean.localValue = "100";
                checkMeiTuanVipPrice(unit, unitsBean);
                if (unit.memberPrice > 0) {
                    unitsBean.vipPrice = parserPrice(unit.memberPrice);
                }
                checkUnitBean(unitsBean, vipMap, data.spuStatus, unit.id);
                menuItem.units.add(unitsBean);
            }
            ARTEVSG.add(menuItem);
        }

        return new MenuApiResult(ARTEVSG);
    }

    /**
     * Returns products followed by their cooking-method options as separate items. The first pass
     * turns every method of every product into a one-unit item priced at changePrice and records
     * each kept item's id in attrIds at the matching position. The second pass builds products the
     * way the default rule does, without the name filter.
     */
    private MenuApiResult parseYiZhiSuanNaiNiu(List<MeiTuanMenuData> list, HashMap<Long, Double> vipMap) {
        List<MenuData> arraySpus = new ArrayList<>();
        List<String> attrIds = new ArrayList<>();
        List<MenuData> arrayAttrs = new ArrayList<>();

        for (MeiTuanMenuData data : list) {
            for (MeiTuanMenuData.MethodsBean method : data.methods) {
                MenuData result = new MenuData();
                result.foodName = method.name;
                result.foodCode = "" + method.id;
                result.foodCategoryCode = "" + method.groupId;
                result.foodCategoryName = method.groupName;
                final MenuData.UnitsBean ub = new MenuData.UnitsBean();
                ub.unit = "中杯";
                ub.unitKey = "" + method.id;
                ub.price = parserPrice(method.changePrice);
                ub.vipPrice = parserPrice(method.changePrice);
                ub.originalPrice = parserPrice(method.changePrice);
                ub.localValue = "100";

                result.units.add(ub);

                // 属性去重
                if (!arrayAttrs.contains(result)) {
                    attrIds.add(method.id + "");
                    arrayAttrs.add(result);
                }
            }
        }

        // 一个商品 多个规格
        for (MeiTuanMenuData data : list) {
            MenuData menuItem = new MenuData();
            menuItem.foodName = data.name;
            menuItem.menuType = MENU_TYPE_DRINK;
            menuItem.foodCode = data.id + "";
            menuItem.foodCategoryCode = data.categoryId + "";
            menuItem.foodCategoryName = data.letterMnemonicCode;
            menuItem.foodAliasName = data.unitName;

            // 一个商品 多个规格
            for (MeiTuanMenuData.PoiSpuPriceTOsBean unit : data.poiSpuPriceTOs) {
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                unitsBean.unit = unit.specName;
                unitsBean.originalPrice = parserPrice(unit.basePrice);
                unitsBean.price = parserPrice(unit.basePrice);
                unitsBean.vipPrice = parserPrice(unit.price);
                if (unit.memberPrice > 0) {
                    unitsBean.vipPrice = parserPrice(unit.memberPrice);
                }
                unitsBean.unitKey = unit.id + "";
                checkMeiTuanVipPrice(unit, unitsBean);
                if (unit.memberPrice > 0) {
                    unitsBean.vipPrice = parserPrice(unit.memberPrice);
                }
                unitsBean.localValue = "100";
                checkUnitBean(unitsBean, vipMap, data.spuStatus, unit.id);
                menuItem.units.add(unitsBean);
            }
            arraySpus.add(menuItem);
        }

        // Option items are appended after all products, so product entries always come first in
        // the combined list.
        arraySpus.addAll(arrayAttrs);
        MenuApiResult result = new MenuApiResult(arraySpus);
        result.attrIds = attrIds;
        return result;
    }

    // 根据库存去设置售完状态
    private void checkUnitBean(MenuData.UnitsBean bean, HashMap<Long, Double> vipMap, int spuStatus, long id) {
        bean.saleStatus = "-";
        if (vipMap.containsKey(id)) {
            double asDouble = vipMap.get(id).doubleValue();
            int stock = (int) asDouble;

            bean.saleStatus = "" + stock;
            if (spuStatus != 0 || stock == 0) {
                bean.localValue = "0";
            }
        }
    }

    /**
     * Each goodsPriceList entry with priceType 2 overwrites vipPrice, so the last such entry wins.
     * Other price types leave the caller's vipPrice untouched.
     */
    private void checkMeiTuanVipPrice(MeiTuanMenuData.PoiSpuPriceTOsBean unit, MenuData.UnitsBean unitsBean) {
        if (!unit.goodsPriceList.isEmpty()) {
            for (MeiTuanMenuData.GoodsPrice goodsPrice : unit.goodsPriceList) {
                if (goodsPrice.priceType == 2) {
                    unitsBean.vipPrice = parserPrice(goodsPrice.price);
                }
            }
        }
    }

    /**
     * A null or empty spec name, or any name containing the listed substring, maps to the fixed
     * label; other names pass through unchanged.
     */
    private String switchARTEVSG(String specName) {
        if (TextUtils.isEmpty(specName)) {
            return "中杯";
        }
        if (specName.contains("标准")) {
            return "中杯";
        } else {
            return specName;
        }
    }

    /**
     * Parses its own JSON into one item per product, giving every spec the fixed label. Stock is
     * applied inline instead of through checkUnitBean: spuStatus is ignored, and saleStatus is not
     * assigned here when vipMap lacks the spec id.
     */
    protected MenuApiResult parseMaterialYiZhiSuanNaiNiu(String jsonStr, HashMap<Long, Double> vipMap) {
        Type type = new TypeToken<List<MeiTuanMenuData>>(){}.getType();
        List<MeiTuanMenuData> list = mGson.fromJson(jsonStr, type);
        List<MenuData> menuData = new ArrayList<>();
        for (MeiTuanMenuData data : list) {
            MenuData menuItem = new MenuData();
            menuItem.foodName = data.name;
            menuItem.menuType = MENU_TYPE_DRINK;
            menuItem.foodCode = data.id + "";
            menuItem.foodCategoryCode = data.categoryId + "";
            menuItem.foodCategoryName = data.letterMnemonicCode;
            menuItem.foodAliasName = data.unitName;
            // 一个商品 多个规格
            for (MeiTuanMenuData.PoiSpuPriceTOsBean unit : data.poiSpuPriceTOs) {
                MenuData.UnitsBean unitsBean = new MenuData.UnitsBean();
                unitsBean.unit = "中杯";
                unitsBean.originalPrice = parserPrice(unit.basePrice);
                unitsBean.price = parserPrice(unit.basePrice);
                unitsBean.vipPrice = parserPrice(unit.price);
                unitsBean.unitKey = unit.id + "";
                unitsBean.localValue = "100";
                checkMeiTuanVipPrice(unit, unitsBean);
                if (unit.memberPrice > 0) {
                    unitsBean.vipPrice = parserPrice(unit.memberPrice);
                }

                Double d = vipMap.get(unit.id);
                if (d != null) {
                    int stock = (int) d.doubleValue();
                    unitsBean.saleStatus = "" + stock;
                    if (stock == 0) {
                        unitsBean.localValue = "0";
                    }
                }
                menuItem.units.add(unitsBean);
            }
            menuData.add(menuItem);
        }
        return new MenuApiResult(menuData);
    }

    /**
     * Defaults pageNo to 10, which for the KUMO rule starts a fresh accumulated list.
     */
    public MenuApiResult parserMenuData(String jsonData, HashMap<Long, Double> vipMap) {
        return parserMenuData(jsonData, vipMap, 10);
    }

    /**
     * pageNo matters only for the KUMO rule. The fallback OrgData is stored in the field, so later
     * calls keep using it until initConfig replaces it.
     */
    public MenuApiResult parserMenuData(String jsonData, HashMap<Long, Double> vipMap, int pageNo) {
        Type type = new TypeToken<List<MeiTuanMenuData>>(){}.getType();
        List<MeiTuanMenuData> list = mGson.fromJson(jsonData, type);
        if (mOrgData == null) {
            mOrgData = new OrgData(DEFAULT);
        }

        switch (mOrgData.rootOrgId) {
            case ROOT_ORG_ID_CHAO_SHAN_TANG_YUAN:
            case ROOT_ORG_ID_YI_ZHI_SUAN_NAI_NIU:
                return parseYiZhiSuanNaiNiu(list, vipMap);
            case ROOT_ORG_ID_KU_MO:
                return parserKUMO(list, vipMap, pageNo);
            case ROOT_ORG_ID_ARTEVSG:
                return parserARTEVSG(list, vipMap);
            default:
                return parserOne(list, vipMap);
        }
    }

    /**
     * Formats a non-negative cent amount as a yuan string. A zero fraction is dropped and a
     * single-digit fraction is zero-padded: 1200 gives "12", 1205 gives "12.05", and 1250 gives
     * "12.50".
     */
    private String parserPrice(int i) {
        int yuan = i / 100;
        int fen = i % 100;
        if (fen == 0) {
            return yuan + "";
        }
        if (fen > 0 && fen < 10) {
            return yuan + ".0" + fen;
        }
        return yuan + "." + fen;
    }

    /**
     * Round-trips the order through TransMessage, so only fields that class maps survive into the
     * JSONObject. An empty orderData list yields an empty object.
     */
    public JSONObject parserOrder(String orderData) throws JSONException {
        TransMessage message = mGson.fromJson(orderData, TransMessage.class);
        if (message.orderData.isEmpty()) {
            return new JSONObject();
        }
        return new JSONObject(mGson.toJson(message));
    }

    /**
     * Builds a fixed sample order with one line item and one entry in each of its lists,
     * serialized the same way as parserOrder.
     */
    public JSONObject parserOrderTest() throws JSONException {
        TransMessage message = new TransMessage();
        message.vipName = "杨***";
        TransMessage.OrderData orderData = new TransMessage.OrderData();
        orderData.cookMethods.add("做法");
        orderData.discountLabel.add("菜品活动标签");
        orderData.sideGoods.add("加料");
        orderData.foodName = "珍珠奶茶";
        orderData.foodNumber = "2";
        message.orderData.add(orderData);
        return new JSONObject(mGson.toJson(message));
    }
}
