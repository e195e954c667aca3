/*
 * Holds one menu item with public mutable fields and a list of its specs. Each spec carries codes,
 * a default flag and several price fields.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.ArrayList;
import java.util.List;

public class CBDMenuData {
    public String spuNum;
    public String spuCode;
    public int status;
    public String spuName;
    public String goodsSubtype;
    public String groupShopType;
    public String shopStatus;
    public String groupEmployee;
    public String groupEmployeeName;
    public String groupEmployeeOrder;
    public boolean standUpStatus;
    public String transSupported;
    /**
     * Starts as an empty list, so a newly constructed item can be iterated without a null check.
     */
    public List<SpecListDTO> specList = new ArrayList<>();

    /**
     * Every price here is a String, so any arithmetic needs parsing first. isDef is the only
     * non-String field.
     */
    public static class SpecListDTO {
        public String brandSpecCode;
        public String channelSpecCode;
        public String groupSpecCode;
        public boolean isDef;
        public String skuNum;
        public String specName;
        public String normalPrice;
        public String takeOutPrice;
        public String takeOutVipPrice;
        public String eatInPrice;
        public String eatInVipPrice;
        public String takeTheirPrice;
        public String takeTheirVipPrice;
        public String vipPrice;
        public String marketingLabel;
        public String specTransSupported;
        public String originalPrice;

    }
}
