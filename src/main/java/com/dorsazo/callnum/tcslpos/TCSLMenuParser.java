/*
 * Converts a menu response into a JSON array of MenuData, one entry per enabled item and one per
 * package, each with priced units and a stock flag. A holder class creates it lazily as a
 * singleton, and it keeps one Gson for both parsing and serialization.
 */
package com.dorsazo.callnum.tcslpos;

import android.util.Log;

import com.google.gson.Gson;
import com.dorsazo.callnum.core.MenuData;
import com.dorsazo.callnum.tcslpos.bean.TCSLAndroidRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TCSLMenuParser {
    private final String tagName = getClass().getSimpleName();
    private final Gson gson = new Gson();

    /**
     * Holder idiom: the JVM creates INSTANCE when getInstance first touches this class.
     */
    private static class ParserHolder {
        public static TCSLMenuParser INSTANCE = new TCSLMenuParser();
    }

    public static TCSLMenuParser getInstance() {
        return TCSLMenuParser.ParserHolder.INSTANCE;
    }

    private TCSLMenuParser() {
    }

    public JSONArray parseAndroidRequest(String requestData) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        TCSLAndroidRequest from = gson.fromJson(requestData, TCSLAndroidRequest.class);
        // When Gson yields null, an empty array is returned instead of failing.
        if (from == null) {
            return jsonArray;
        }

        Log.d(tagName, "parserJsonAndroid() " + from.toString());
        List<MenuData> menuDataList = new ArrayList<>();
        for (TCSLAndroidRequest.ItemInfoListBean infoListBean : from.itemInfoList) {
            // Disabled items are left out entirely; the package loop below has no such check.
            if (!infoListBean.isEnable) continue;

            MenuData menuData = new MenuData();
            menuData.foodName = infoListBean.itemName;
            menuData.foodCategoryName = infoListBean.smallClassName;
            menuData.foodCategoryCode = infoListBean.bigClassName;

            // Multi-size items get one unit per size, and other items get a single unit named by
            // unitName; all three price fields take the same stdPrice. For example, two sizes with
            // the second sold out give one MenuData whose units carry localValue "100" and "0".
            if (infoListBean.isEnableMultiSize) {
                for (TCSLAndroidRequest.ItemSizeVoBean itemSizeVoBean : infoListBean.itemSizeVoList) {
                    MenuData.UnitsBean units = new MenuData.UnitsBean();
                    units.unit = itemSizeVoBean.sizeName;
                    units.originalPrice = itemSizeVoBean.stdPrice;
                    units.vipPrice = itemSizeVoBean.stdPrice;
                    units.price = itemSizeVoBean.stdPrice;
                    units.localValue = "100";
                    // sellOutTag 1 marks the unit as sold out by setting localValue to "0", and
                    // any other value keeps "100".
                    if (itemSizeVoBean.sellOutTag == 1) {

                        units.localValue = "0";
                    }
                    menuData.units.add(units);
                }
            } else {
                MenuData.UnitsBean units = new MenuData.UnitsBean();
                units.unit = infoListBean.unitName;
                units.originalPrice = infoListBean.stdPrice;
                units.vipPrice = infoListBean.stdPrice;
                units.price = infoListBean.stdPrice;
                units.localValue = "100";
                if (infoListBean.sellOutTag == 1) {

                    units.localValue = "0";
                }
                menuData.units.add(units);
            }
            menuDataList.add(menuData);
        }


        // 套餐
        for (TCSLAndroidRequest.PkgInfoListBean infoListBean : from.pkgInfoList) {
            MenuData menuData = new MenuData();
            menuData.foodName = infoListBean.pkgName;
            menuData.foodCategoryName = infoListBean.smallClassName;
            menuData.foodCategoryCode = infoListBean.bigClassName;

            MenuData.UnitsBean units = new MenuData.UnitsBean();
            // Packages always get exactly one unit with this fixed label, priced at pkgStdPrice.
            units.unit = "中杯";
            units.originalPrice = infoListBean.pkgStdPrice;
            units.vipPrice = infoListBean.pkgStdPrice;
            units.price = infoListBean.pkgStdPrice;
            units.localValue = "100";
            if (infoListBean.sellOutTag == 1) {

                units.localValue = "0";
            }
            menuData.units.add(units);
            menuDataList.add(menuData);
        }
        // The list is serialized to JSON text and reparsed, so callers receive an org.json array.
        String s = gson.toJson(menuDataList);
        return new JSONArray(s);
    }

}
