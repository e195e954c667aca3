/*
 * Data holders for a menu message: a list of items and a list of packages, where each package is
 * split into named groups of items. Every list starts empty, so a new instance has no null lists.
 * Prices and quantities are strings and the sell-out tag is an int.
 */
package com.dorsazo.callnum.tcslpos.bean;

import java.util.ArrayList;
import java.util.List;

//Android的消息格式
public class TCSLAndroidRequest {

    /**
     * Printed by toString through ItemInfoListBean.toString.
     */
    public List<ItemInfoListBean> itemInfoList = new ArrayList<>();
    public List<PkgInfoListBean> pkgInfoList = new ArrayList<>();

    @Override
    public String toString() {
        return "TCSLAndroidRequest{" +
                "itemInfoList=" + itemInfoList +
                ", pkgInfoList=" + pkgInfoList +
                '}';
    }

    public static class ItemInfoListBean {
        public String itemName;
        public String bigClassName;
        public String smallClassName;
        public String unitName;
        public boolean isEnable;
        public boolean isEnableMultiSize;
        public String sizeName;
        public String stdPrice;
        public int sellOutTag;
        public String qty;

        public List<ItemSizeVoBean> itemSizeVoList = new ArrayList<>();

        /**
         * qty, declared above, is left out of this text.
         */
        @Override
        public String toString() {
            return "ItemInfoListBean{" +
                    "itemName='" + itemName + '\'' +
                    ", unitName='" + unitName + '\'' +
                    ", sizeName='" + sizeName + '\'' +
                    ", isEnable=" + isEnable +
                    ", isEnableMultiSize=" + isEnableMultiSize +
                    ", stdPrice='" + stdPrice + '\'' +
                    ", sellOutTag=" + sellOutTag +
                    ", smallClassName='" + smallClassName + '\'' +
                    ", bigClassName='" + bigClassName + '\'' +
                    ", itemSizeVoList=" + itemSizeVoList +
                    '}';
        }
    }

    /**
     * Per-size entry with its own price and sell-out tag, listed under itemSizeVoList.
     */
    public static class ItemSizeVoBean {
        public String sizeName;
        public String stdPrice;
        public int sellOutTag;

        @Override
        public String toString() {
            return "ItemSizeVoBean{" +
                    "sizeName='" + sizeName + '\'' +
                    ", stdPrice='" + stdPrice + '\'' +
                    ", sellOutTag=" + sellOutTag +
                    '}';
        }
    }

    /**
     * Has no toString, so the outer toString prints these entries as default Object text.
     */
    public static class PkgInfoListBean {
        public String pkgName;
        public String pkgStdPrice;
        public int sellOutTag;
        public String smallClassName;
        public String bigClassName;

        private List<PkgGroupBean> pkgGroup = new ArrayList<>();
    }

    /**
     * Package groups reuse ItemInfoListBean for their items, so each package item has the same
     * fields as a top-level item.
     */
    public static class PkgGroupBean {
        public String groupName;
        public List<ItemInfoListBean> pkgItemInfoList = new ArrayList<>();
    }
}
