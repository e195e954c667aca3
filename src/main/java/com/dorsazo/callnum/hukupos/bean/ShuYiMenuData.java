/*
 * Holds one menu category and its items. Each item nests a category and a SKU group whose SKUs
 * carry stock, flags and float prices.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.ArrayList;
import java.util.List;

public class ShuYiMenuData {
    public String classifyType;
    public String categoryCode;
    public List<ItemsDTO> items = new ArrayList<>();

    public static class ItemsDTO {
        /**
         * category and skuGroup start as fresh objects, so item.category and item.skuGroup are
         * non-null on a new ItemsDTO.
         */
        public SubCategoryDTO category = new SubCategoryDTO();
        public SkuGroupDTO skuGroup = new SkuGroupDTO();
        public int stockType;
        public int packageItemPriceShowing;
        public long id;
        public String uuidStr;
        public boolean isNew;
        public int maxSingleUserPurchaseQuantity;
        public boolean isPartialRefunds;
        public int status;
        public int type;
        public int stock;
        public boolean isNotSingle;
        public int sortIndex;
        public int pricingRule;
        public int boxPriceType;
        public int maxPurchaseQuantity;
        public boolean isSelf;
        public boolean isSoldout;
        public String itemCode;
        public boolean isHidden;
        public int maxStock;
        /**
         * Prices in this file are float, unlike the string prices of the other menu beans, so a
         * value such as 0.1 is stored approximately.
         */
        public float originalPrice;
        public int minPurchaseQuantity;
        public int pushType;
        public String name;
        public boolean isOutdatedRefunds;

        public static class SubCategoryDTO {
            public String categoryName;
            public long categoryId;
            public int level;
            public String categoryCode;
        }

        public static class SkuGroupDTO {
            public String name;
            /**
             * Unlike the other lists in this file, skus has no initializer and is null on a new
             * SkuGroupDTO, so callers must check for null before iterating.
             */
            public List<SkusDTO> skus;

            public static class SkusDTO {
                public long skuId;
                public String unit;
                public boolean isSoldout;
                public boolean isSelf;
                public int maxStock;
                public int stock;
                public float price;
                public String name;
                public String shortCode;
                public String skuCode;
                public float originalPrice;
                public int unitWeight;
                public boolean isDefault;
            }
        }
    }
}
