/*
 * Gson binding for a product catalogue reply, with a top-level product list and a category list.
 * Each category lists entries holding only a spu_code and a sort value, the same key each product
 * carries. Each product also holds its SKUs, images and an extra-info object. The @SerializedName
 * annotations tie each snake_case JSON key to a camelCase field, so a Java field can be renamed as
 * long as its annotation keeps the key.
 */
package com.dorsazo.callnum.pos2;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class RootObject {

    /**
     * Initialised to an empty list, so an instance built with new has a non-null list before any
     * parsing.
     */
    @SerializedName("prod_list")
    public List<ProdList> prodList = new ArrayList<>();

    @SerializedName("cate_list")
    public List<CateList> cateList = new ArrayList<>();

    public class CateList{
        @SerializedName("cate_code")
        public String cateCode;

        @SerializedName("cate_name")
        public String cateName;

        @SerializedName("description")
        public String description;

        @SerializedName("en_description")
        public String enDescription;

        @SerializedName("cate_en_name")
        public String cateEnName;

        @SerializedName("cate_alias_name")
        public String cateAliasName;

        /**
         * Entries carry only spuCode and sort, so finding a category's full product means matching
         * spuCode against the top-level prodList.
         */
        @SerializedName("prod_list")
        public List<ProdListItem> prodList = new ArrayList<>();

    }

    public class ProdListItem {
        @SerializedName("spu_code")
        public String spuCode;
        @SerializedName("sort")
        public int sort;
    }

    public class ProdList {
        @SerializedName("spu_code")
        public String spuCode;

        @SerializedName("status")
        public int status;

        @SerializedName("sort")
        public int sort;

        @SerializedName("code")
        public String code;

        @SerializedName("spu_name")
        public String spuName;

        @SerializedName("spu_en_name")
        public String spuEnName;

        @SerializedName("description")
        public String description;

        @SerializedName("en_description")
        public String enDescription;

        @SerializedName("main_image")
        public String mainImage;

        @SerializedName("is_hot")
        public int isHot;

        @SerializedName("is_new")
        public int isNew;


        @SerializedName("is_combo")
        public int isCombo;

        @SerializedName("is_recommend")
        public int isRecommend;

        @SerializedName("spu_alias_name")
        public String spuAliasName;

        @SerializedName("is_decaff")
        public int isDecaff;

        @SerializedName("nutrition")
        public String nutrition;

        @SerializedName("energy")
        public String energy;

        @SerializedName("make_desc")
        public String makeDesc;

        @SerializedName("active_status")
        public int activeStatus;

        @SerializedName("image_list")
        public List<ImageList> imageList = new ArrayList<>();

        @SerializedName("extra_info")
        public ExtraInfo extraInfo = new ExtraInfo();

        @SerializedName("sku_list")
        public List<SkuList> skuList = new ArrayList<>();

    }

    public class SkuList {
        @SerializedName("sku_code")
        public String skuCode;

        @SerializedName("temperature")
        public String temperature;

        @SerializedName("cup_size")
        public String cupSize;

        @SerializedName("unit_label")
        public String unitLabel;

        /**
         * Prices are ints, so a JSON price with a fractional part will not parse into these
         * fields.
         */
        @SerializedName("origin_price")
        public int originPrice;

        @SerializedName("price")
        public int price;

        @SerializedName("vip_price")
        public int vipPrice;

        @SerializedName("stock")
        public int stock;

        /**
         * Elements are typed as Object, so Gson fills them with its generic values (maps, lists,
         * strings, doubles) rather than a bean.
         */
        @SerializedName("price_list")
        public List<Object> priceList = new ArrayList<Object>();
    }

    /**
     * Has no fields, so anything under extra_info is dropped on parsing. The default instance on
     * ProdList only keeps extraInfo non-null for objects made with new.
     */
    public class ExtraInfo {
    }

    public class ImageList {
        @SerializedName("image_url")
        public String imageUrl;

        @SerializedName("sort")
        public int sort;
    }
}
