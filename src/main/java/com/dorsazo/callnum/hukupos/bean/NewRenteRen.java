/*
 * Holds one food item with flags, category and code, plus its units, whose prices are kept as
 * strings.
 */
package com.dorsazo.callnum.hukupos.bean;

import java.util.ArrayList;
import java.util.List;

public class NewRenteRen {
    /**
     * The flags are boxed Boolean, so null is distinct from false, and unboxing a null one throws
     * NullPointerException.
     */
    public Boolean isHot;
    public Boolean isNew;
    public Boolean isMust;
    public Boolean isRecommend;
    public String foodName;
    public String foodCategoryCode;
    public String foodCategoryName;
    public String foodCode;
    public String menuType;
    public String customParams;
    public List<UnitsDTO> units = new ArrayList<>();

    public static class UnitsDTO {
        public String unit;
        public String unitKey;
        public String unitAliasName;
        public String price;
        public String vipPrice;
        public String originalPrice;
        public String localValue;
    }
}
