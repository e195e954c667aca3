/*
 * Models one goods entry: its id, name and status, the categories it is listed under, and its
 * SKUs, each with trade mark, price, stock and spec values.
 */
package com.dorsazo.callnum.qimai.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One goods item of the QiMai item list (getItemList data), as QiMaiJsonParser reads it.
 */
public class QMBody {
    public String goodsId;
    public String name;
    public int status;
    public List<CategoryListBean> categoryList = new ArrayList<>();
    public List<GoodsSkuListBean> goodsSkuList = new ArrayList<>();

    public static class CategoryListBean {
        public String categoryId;
        public String categoryName;
    }

    public static class GoodsSkuListBean {
        public String skuId;
        public String tradeMark;
        /**
         * The price stays the text the response carried and is not parsed into a number.
         */
        public String salePrice;
        public int clearStatus;
        /**
         * Stock is a double, so fractional quantities are kept as they arrive.
         */
        public double inventory;
        public List<SkuItemListBean> skuItemList = new ArrayList<>();

        /**
         * One spec value of the SKU, paired with its numeric id.
         */
        public static class SkuItemListBean {
            public String specValue;
            public long specValueId;
        }
    }
}
