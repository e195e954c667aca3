/*
 * Describes a menu as two trees: classifies, each holding commodities that carry tags and skus,
 * and standardGroups, each holding named standard values. Every list field starts empty, so a new
 * instance has no null lists.
 */
package com.dorsazo.callnum.xiongdaye;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.List;

@Keep
public class XDYMenuData {
    public int menuType;
    public List<ClassifiesDTO> classifies = new ArrayList<>();
    public List<StandardGroup> standardGroups = new ArrayList<>();

    public static class StandardGroup {
        public String groupName;
        public List<StandardDTO> standards = new ArrayList<>();

        public static class StandardDTO {
            public String standard;
            public String standardValue;
        }
    }

    public static class ClassifiesDTO {
        public String classifyId;
        public String classifyName;
        public String pic;
        public List<CommoditiesDTO> commodities = new ArrayList<>();

        public static class CommoditiesDTO {
            /**
             * commodityId is a boxed Long and so may be null, unlike the primitive numeric fields,
             * which default to 0.
             */
            public Long commodityId;
            public int weight;
            public String commodityName;
            public String alias;
            public double comboPrice;
            public double comboOriginalPrice;
            public double comboMemberPrice;
            public String pic;
            public String desc;
            public int isCombo;
            public int isSell;
            public int isHot;
            public int isNew;
            public int isRecommend;
            public List<String> tags = new ArrayList<>();
            public List<SkusDTO> skus = new ArrayList<>();

            /**
             * Per-unit pricing of one commodity. Prices are doubles and carry no currency or
             * rounding rule.
             */
            public static class SkusDTO {
                public String unitInfo;
                public String standard;
                public double price;
                public double originalPrice;
                public double memberPrice;
            }
        }
    }
}
