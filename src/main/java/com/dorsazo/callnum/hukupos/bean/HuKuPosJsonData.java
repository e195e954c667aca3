/*
 * Holds one POS menu item with its category codes and a list of spec entries. Codes are long
 * values while prices stay as strings.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.ArrayList;
import java.util.List;

public class HuKuPosJsonData {
    public long menuCode;
    public String spuId;
    public String classifyName;
    public long classifyCode;
    public String posClassifyName;
    public long posClassifyCode;
    public String name;
    public String goodsSubtype;
    public long channelGoodsCode;
    public String userGoodsCode;
    public String groupShopType;
    /**
     * Initialized empty, so a new item always has a list to iterate.
     */
    public List<MenuGoodsSpecListDTO> menuGoodsSpecList = new ArrayList<>();

    public static class MenuGoodsSpecListDTO {
        public long menuCode;
        public long menuGoodsCode;
        public long code;
        public String skuId;
        public long groupSpecCode;
        public String name;
        public String generalPrice;
        public String generalVipPrice;
    }
}
