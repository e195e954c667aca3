/*
 * Turns a JSON array of product records into MenuData entries, each with a list of UnitsBean sizes
 * carrying prices and an availability value in localValue. One shared parser keeps the
 * QiMaiBodyData set through initQiMaiData, and parserJson reads its grantCode to pick a mapping:
 * one entry per SKU, several spec items merged into one unit, or the default of one unit per spec
 * item. Products whose first category name contains 团购, 测试 or 周边 are dropped. For one grantCode
 * the finished list also goes through parseLiYuan, which splits bracketed names by spec and merges
 * entries that share a name. initQiMaiData must run before parserJson for a grantCode branch to
 * apply.
 */
package com.dorsazo.callnum.qimai;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.core.MenuData.UnitsBean;
import com.dorsazo.callnum.qimai.bean.QMBody;
import com.dorsazo.callnum.qimai.bean.QMBody.GoodsSkuListBean;
import com.dorsazo.callnum.qimai.bean.QiMaiBodyData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class QiMaiJsonParser {

    /**
     * Used both to read the input and, in parseLiYuan, to deep-copy entries through a JSON round
     * trip.
     */
    private final Gson mGson;
    /**
     * Read by every parserJson call and shared by all callers of the single instance; until
     * initQiMaiData replaces it, the grantCode checks compare against QiMaiBodyData.EMPTY.
     */
    private QiMaiBodyData qiMaiBodyData;

    private QiMaiJsonParser() {
        mGson = new Gson();
        qiMaiBodyData = QiMaiBodyData.EMPTY;
    }

    /**
     * Only later parserJson calls see the new value; lists already returned are not changed.
     */
    public void initQiMaiData(QiMaiBodyData qiMaiBodyData) {
        this.qiMaiBodyData = qiMaiBodyData;
    }

    /**
     * Removes every asterisk, then keeps the text before the first ASCII "(" or, if there is none,
     * before the first full-width "（"; e.g. "*奶茶(大杯)" gives "奶茶". A name with no bracket comes
     * back whole.
     */
    public static String filtration(String goodsName) {
        goodsName = goodsName.replaceAll("\\*", "");
        String[] split;
        if (goodsName.contains("(")) {
            split = goodsName.split("\\(");
        } else if (goodsName.contains("（")) {
            split = goodsName.split("（");
        } else if (goodsName.contains("\\（")) {
            split = goodsName.split("\\（");
        } else {
            split = goodsName.split("\\(");
        }
        // Element 0 always exists; a name that begins with a bracket yields "".
        return split[0];
    }

    /**
     * Holder class: its static field is set when the class is first initialized, which the first
     * get() triggers, and the JVM runs that initialization only once.
     */
    public static class QiMaiInstance {
        public static QiMaiJsonParser instance = new QiMaiJsonParser();
    }

    public static QiMaiJsonParser get() {
        return QiMaiInstance.instance;
    }

    /**
     * matches() needs the whole name to fit one bracketed character class, so only a one-character
     * name such as "!" can return true; longer names and "" return false.
     */
    public boolean isMatcherName(String goodsName) {
        String regEx = "[`~!@#$%^&*()+=|{}:;\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？']";
        Pattern p = Pattern.compile(regEx);
        return p.matcher(goodsName).matches();
    }

    /**
     * Keeps the text up to and including the first 杯; e.g. "大杯加冰" splits to ["大", "加冰"] and gives
     * "大杯". "中杯" splits to length 1 because trailing empty strings are dropped, so it returns
     * unchanged, as does any text without 杯.
     */
    private String matchUnit(String currentUnit) {
        String[] split = currentUnit.split("杯");
        return split.length > 1 ? split[0] + "杯" : currentUnit;
    }

    // 按规格拆分餐品，并合并同名餐品的规格
    private List<MenuData> parseLiYuan(List<MenuData> menuList) {
        List<MenuData> parseMenuList = new ArrayList<>();
        List<MenuData> parserJsonMenuList = new ArrayList<>();
        // 餐品名称带括号时，按规格拆分成多个餐品
        for (MenuData menuData : menuList) {
            // Splits at the first （, 【 or (. Part 0 is the base name and part 1 the spec text;
            // e.g. "梨园拿铁（冰）" gives ["梨园拿铁", "冰）"].
            String[] split = menuData.foodName.split("[（【(]");
            String name = split[0];
            menuData.foodName = name;
            // The rename happens before name is captured again, so every entry split from this one
            // carries 原味 too. The input entries are changed in place.
            if (menuData.foodName.contains("梨园") || menuData.foodName.contains("梅派")) {
                menuData.foodName = menuData.foodName.replace("梨园", "原味");
                menuData.foodName = menuData.foodName.replace("梅派", "原味");
                name = menuData.foodName;
            }
            if (split.length >= 2) {
                // Serialized once, after the rename. Each unit then gets its own fromJson copy, so
                // the copies do not share a units list.
                String json = mGson.toJson(menuData);
                // The UnitsBean objects are edited and moved into the copies, not duplicated.
                for (UnitsBean unitsBean : menuData.units) {
                    // 需要使用Gson的深拷贝。
                    MenuData data = mGson.fromJson(json, MenuData.class);
                    List<UnitsBean> unitsBeanList = new ArrayList<>();
                    unitsBean.unitAliasName = unitsBean.unit;
                    // A flavour unit prefixes the name: "桂花味" becomes "桂花", giving "桂花拿铁" for base
                    // "拿铁", while "原味" keeps its 味 and gives "原味拿铁".
                    if (unitsBean.unitAliasName.contains("味")) {
                        if (!TextUtils.equals("原味", unitsBean.unitAliasName)) {
                            unitsBean.unitAliasName = unitsBean.unitAliasName.replaceAll("味", "");
                        }
                        data.foodName = unitsBean.unitAliasName + name;
                    } else {
                        data.foodName = name;
                    }
                    // Every unit of this entry gets the same bracket text as its unit, e.g. "冰）"
                    // becomes "冰". The old unit text survives only in unitAliasName.
                    unitsBean.unit = split[1].replaceAll("[\\[\\](){}（）【】]", "");
                    unitsBean.unit = unitsBean.unit.replaceAll("[\\[\\](){}]", "");
                    unitsBeanList.add(unitsBean);
                    data.units = unitsBeanList;
                    parserJsonMenuList.add(data);
                }
            } else {
                parserJsonMenuList.add(menuData);
            }
        }
        // Merges entries with the same foodName. Any earlier match has its units appended to the
        // current entry, skipping units that contains() finds through UnitsBean.equals, and is
        // removed. Since earlier duplicates were already folded together, at most one match
        // exists, and the merged entry takes the place of the last occurrence.
        for (MenuData menuData : parserJsonMenuList) {
            Iterator<MenuData> iterator = parseMenuList.iterator();
            while (iterator.hasNext()) {
                MenuData data = iterator.next();
                if (TextUtils.equals(menuData.foodName, data.foodName)) {
                    for (UnitsBean unitsBean : data.units) {
                        if (!menuData.units.contains(unitsBean)) {
                            menuData.units.add(unitsBean);
                        }
                    }
                    iterator.remove();
                }
            }
            parseMenuList.add(menuData);
        }
        return parseMenuList;
    }

    public List<MenuData> parserJson(String json) {
        List<QMBody> qiMaiBodyList = mGson.fromJson(json, new TypeToken<List<QMBody>>() {
        }.getType());
        List<MenuData> menuList = new ArrayList<>();
        for (QMBody qiMaiBody : qiMaiBodyList) {
            MenuData m = new MenuData();
            //保存分类名，分类码
            if (!qiMaiBody.categoryList.isEmpty()) {
                m.foodCategoryName = qiMaiBody.categoryList.get(0).categoryName;
                m.foodCategoryCode = qiMaiBody.categoryList.get(0).categoryId;
            }
            // 过滤 "团购" 的产品；
            if (m.foodCategoryName != null && m.foodCategoryName.contains("团购")) {
                continue;
            }
            // 过滤调测试用的产品
            if (m.foodCategoryName != null && m.foodCategoryName.contains("测试")) {
                continue;
            }
            // 过滤调周边产品
            if (m.foodCategoryName != null && m.foodCategoryName.contains("周边")) {
                continue;
            }
            // For this grantCode each SKU becomes its own entry keyed by its tradeMark. The
            // category data saved in m is not copied into these entries.
            if (TextUtils.equals(qiMaiBodyData.grantCode, "GwOBKp9tOh")) {
                //把一个餐品:中杯/大杯，，，拆分成2个餐品：中杯，大杯
                for (GoodsSkuListBean goodsSkuListBean : qiMaiBody.goodsSkuList) {
                    MenuData data = new MenuData();
                    data.foodName = qiMaiBody.name;
                    data.foodCode = goodsSkuListBean.tradeMark;
                    int currentStatus = qiMaiBody.status;

                    String salePrice = goodsSkuListBean.salePrice;
                    int clearStatus = goodsSkuListBean.clearStatus;
                    double inventory = goodsSkuListBean.inventory;

                    for (GoodsSkuListBean.SkuItemListBean skuItemBean : goodsSkuListBean.skuItemList) {
                        UnitsBean unitsBean = new UnitsBean();
                        unitsBean.unitAliasName = skuItemBean.specValue;
                        unitsBean.unit = matchUnit(unitsBean.unitAliasName);
                        unitsBean.originalPrice = salePrice;
                        unitsBean.price = salePrice;
                        unitsBean.vipPrice = salePrice;
                        unitsBean.unitKey = "" + skuItemBean.specValueId;

                        // Worked case: clearStatus 1, status 10, inventory 0.5 gives "100". Any of
                        // clearStatus 0, product status 20 or inventory at or below 0 gives "0".
                        if (clearStatus == 0 || currentStatus == 20 || inventory <= 0) {
                            unitsBean.localValue = "0";
                        } else {
                            unitsBean.localValue = "100";
                        }
                        data.units.add(unitsBean);
                    }
                    // A SKU without spec items adds nothing here, unlike the default path below.
                    if (!data.units.isEmpty()) {
                        menuList.add(data);
                    }
                }
            } else {
                // Default path: one entry per product, keyed by goodsId, gathering units from all
                // of its SKUs.
                m.foodName = qiMaiBody.name;
                m.foodCode = qiMaiBody.goodsId;
                int goodsSkuListBeanStatus = qiMaiBody.status;

                for (GoodsSkuListBean goodsSkuListBean : qiMaiBody.goodsSkuList) {
                    String salePrice = goodsSkuListBean.salePrice;
                    int clearStatus = goodsSkuListBean.clearStatus;
                    String skuId = goodsSkuListBean.skuId;
                    double inventory = goodsSkuListBean.inventory;
                    // A SKU with no spec items still yields one unit, fixed as 中杯 and keyed by
                    // skuId, with a marker text as its alias.
                    if (goodsSkuListBean.skuItemList.isEmpty()) {
                        UnitsBean unitsBean = new UnitsBean();
                        unitsBean.unit = "中杯";
                        unitsBean.originalPrice = salePrice;
                        unitsBean.price = salePrice;
                        unitsBean.vipPrice = salePrice;
                        unitsBean.unitKey = skuId;
                        unitsBean.unitAliasName = "skuItemList为空";
                        // For this grantCode, status 20 does not mark the unit sold out. A
                        // sellable unit gets "-50" instead; e.g. clearStatus 1, inventory 3 and
                        // status 20 give "-50", while inventory 0 gives "0" whatever the status.
                        if (TextUtils.equals(qiMaiBodyData.grantCode, "9a425f3b14")) {
                            if (clearStatus == 0 || inventory <= 0) { // 不可售， 售罄
                                unitsBean.localValue = "0"; // 管理售罄的状态
                            } else {
                                if (goodsSkuListBeanStatus == 20) {
                                    unitsBean.localValue = "-50";
                                } else {
                                    unitsBean.localValue = "100";
                                }
                            }
                        } else {
                            // 正常销售
                            if (clearStatus == 0 || goodsSkuListBeanStatus == 20 || inventory <= 0) {
                                unitsBean.localValue = "0";
                            } else {
                                unitsBean.localValue = "100";
                            }
                        }
                        m.units.add(unitsBean);
                    } else {
                        // 多个规格合并成一个单位
                        if (!QiMaiBodyData.EMPTY.equals(qiMaiBodyData) && TextUtils.equals(qiMaiBodyData.grantCode, "VfkjhV2Poo") && goodsSkuListBean.skuItemList.size() >= 2) {
                            UnitsBean unitsBean = new UnitsBean();
                            for (GoodsSkuListBean.SkuItemListBean skuItemBean : goodsSkuListBean.skuItemList) {
                                // Built from unit before unit is updated, so after the loop the
                                // alias equals the joined unit.
                                unitsBean.unitAliasName = unitsBean.unit == null ? skuItemBean.specValue : unitsBean.unit + "+" + skuItemBean.specValue;
                                unitsBean.unit = unitsBean.unit == null ? skuItemBean.specValue : unitsBean.unit + "+" + skuItemBean.specValue;
                                unitsBean.unitKey = unitsBean.unitKey == null ? "" + skuItemBean.specValueId : unitsBean.unitKey + "+" + skuItemBean.specValueId;
                            }
                            unitsBean.originalPrice = salePrice;
                            unitsBean.price = salePrice;
                            unitsBean.vipPrice = salePrice;
                            if (clearStatus == 0 || goodsSkuListBeanStatus == 20 || inventory <= 0) {
                                unitsBean.localValue = "0";
                            } else {
                                unitsBean.localValue = "100";
                            }
                            m.units.add(unitsBean);
                        } else {
                            for (GoodsSkuListBean.SkuItemListBean skuItemBean : goodsSkuListBean.skuItemList) {
                                UnitsBean unitsBean = new UnitsBean();

                                // For this grantCode the raw spec value is the unit and the alias
                                // is left unset. Otherwise the raw value becomes the alias and
                                // matchUnit trims the unit.
                                if (!QiMaiBodyData.EMPTY.equals(qiMaiBodyData) && TextUtils.equals(qiMaiBodyData.grantCode, "dbd4390628")) {
                                    unitsBean.unit = skuItemBean.specValue;
                                } else {
                                    unitsBean.unitAliasName = skuItemBean.specValue;
                                    unitsBean.unit = matchUnit(unitsBean.unitAliasName);
                                }

                                unitsBean.originalPrice = salePrice;
                                unitsBean.price = salePrice;
                                unitsBean.vipPrice = salePrice;
                                // Each spec item of one SKU becomes its own unit, keyed by its
                                // specValueId, and all of them share the SKU's price and
                                // availability.
                                unitsBean.unitKey = "" + skuItemBean.specValueId;
                                if (TextUtils.equals(qiMaiBodyData.grantCode, "9a425f3b14")) {
                                    if (clearStatus == 0 || inventory <= 0) { // 不可售， 售罄
                                        unitsBean.localValue = "0"; // 管理售罄的状态
                                    } else {
                                        if (goodsSkuListBeanStatus == 20) {
                                            unitsBean.localValue = "-50";
                                        } else {
                                            unitsBean.localValue = "100";
                                        }
                                    }
                                } else {
                                    if (clearStatus == 0 || goodsSkuListBeanStatus == 20 || inventory <= 0) {
                                        unitsBean.localValue = "0";
                                    } else {
                                        unitsBean.localValue = "100";
                                    }
                                }
                                m.units.add(unitsBean);
                            }
                        }
                    }
                }
                //空餐品不加入菜单
                if (m.units.isEmpty()) continue;
                // A product is kept only if at least one SKU produced a unit.
                menuList.add(m);
            }
        }
        // This post-processing applies to both branches' output, but only for this grantCode.
        if (TextUtils.equals(qiMaiBodyData.grantCode, "4494e1b4a4")) {
            return parseLiYuan(menuList);
        }
        return menuList;
    }

}
