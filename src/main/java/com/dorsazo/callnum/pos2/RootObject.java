package com.dorsazo.callnum.pos2;

import serialization.JsonKey;

import java.util.ArrayList;
import java.util.List;

public class RootObject {

    @JsonKey("prod_list")
    public List<ProdList> prodList = new ArrayList<>();

    @JsonKey("cate_list")
    public List<CateList> cateList = new ArrayList<>();

    public class CateList{
        @JsonKey("cate_code")
        public String cateCode;

        @JsonKey("cate_name")
        public String cateName;

        @JsonKey("description")
        public String description;

        @JsonKey("en_description")
        public String enDescription;

        @JsonKey("cate_en_name")
        public String cateEnName;

        @JsonKey("cate_alias_name")
        public String cateAliasName;

        /**
         * Category entries carry only spu_code and sort per product, not the product fields held
         * in ProdList.
         */
        @JsonKey("prod_list")
        public List<ProdListItem> prodList = new ArrayList<>();

    }

    public class ProdListItem {
        @JsonKey("spu_code")
        public String spuCode;
        @JsonKey("sort")
        public int sort;
    }

    public class ProdList {
        @JsonKey("spu_code")
        public String spuCode;

        /**
         * Integer flags such as status, is_hot and is_new stay 0 when not assigned.
         */
        @JsonKey("status")
        public int status;

        @JsonKey("sort")
        public int sort;

        @JsonKey("code")
        public String code;

        @JsonKey("spu_name")
        public String spuName;

        @JsonKey("spu_en_name")
        public String spuEnName;

        @JsonKey("description")
        public String description;

        @JsonKey("en_description")
        public String enDescription;

        @JsonKey("main_image")
        public String mainImage;

        @JsonKey("is_hot")
        public int isHot;

        @JsonKey("is_new")
        public int isNew;


        @JsonKey("is_combo")
        public int isCombo;

        @JsonKey("is_recommend")
        public int isRecommend;

        @JsonKey("spu_alias_name")
        public String spuAliasName;

        @JsonKey("is_decaff")
        public int isDecaff;

        @JsonKey("nutrition")
        public String nutrition;

        @JsonKey("energy")
        public String energy;

        @JsonKey("make_desc")
        public String makeDesc;

        @JsonKey("active_status")
        public int activeStatus;

        @JsonKey("image_list")
        public List<ImageList> imageList = new ArrayList<>();

        @JsonKey("extra_info")
        public ExtraInfo extraInfo = new ExtraInfo();

        @JsonKey("sku_list")
        public List<SkuList> skuList = new ArrayList<>();

    }

    public class SkuList {
        @JsonKey("sku_code")
        public String skuCode;

        @JsonKey("temperature")
        public String temperature;

        @JsonKey("cup_size")
        public String cupSize;

        @JsonKey("unit_label")
        public String unitLabel;

        /**
         * Prices and stock are plain ints; no unit conversion happens here.
         */
        @JsonKey("origin_price")
        public int originPrice;

        @JsonKey("price")
        public int price;

        @JsonKey("vip_price")
        public int vipPrice;

        @JsonKey("stock")
        public int stock;

        @JsonKey("price_list")
        public List<Object> priceList = new ArrayList<Object>();
    }

    /**
     * Has no fields, so no extra_info content is mapped into fields.
     */
    public class ExtraInfo {
    }

    public class ImageList {
        @JsonKey("image_url")
        public String imageUrl;

        @JsonKey("sort")
        public int sort;
    }
}
