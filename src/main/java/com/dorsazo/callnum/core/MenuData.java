/*
 * Plain data holder for one menu item and its sale units, with value equality so two snapshots can
 * be compared field by field. Fields are public and set directly; the unit list holds UnitsBean
 * entries, each with its own equality over every price and status field.
 */
package com.dorsazo.callnum.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MenuData {

	public String foodCategoryCode;
	public String foodCategoryName;
	public String foodCode;
	public String menuType;
	public String foodName;
	public boolean isRecommend;
	public String foodAliasName;
	public String foodImage;
	public boolean isNew;
	public int isSell;
	public boolean isHot;
	public int sortingInt;
	public String foodCategoryImage;

	/**
	 * Start as empty lists so callers can add without null checks; tags play no part in equals,
	 * hashCode or toString.
	 */
	public List<String> tags = new ArrayList<>();

	/**
	 * Compared with List.equals, so two items match only when their units are equal element by
	 * element and in the same order.
	 */
	public List<UnitsBean> units = new ArrayList<>();

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MenuData menuData = (MenuData) o;
        // sortingInt, foodCategoryImage and tags are left out, so items differing only in these
        // compare equal. The boxed comparisons of isNew, isSell and isHot behave like ==.
        return isRecommend == menuData.isRecommend &&
                Objects.equals(foodCategoryCode, menuData.foodCategoryCode) &&
                Objects.equals(foodCategoryName, menuData.foodCategoryName) &&
                Objects.equals(foodCode, menuData.foodCode) &&
                Objects.equals(menuType, menuData.menuType) &&
                Objects.equals(foodName, menuData.foodName) &&
                Objects.equals(foodAliasName, menuData.foodAliasName) &&
                Objects.equals(foodImage, menuData.foodImage) &&
				Boolean.valueOf(isNew).equals(menuData.isNew) &&
				Integer.valueOf(isSell).equals(menuData.isSell) &&
				Boolean.valueOf(isHot).equals(menuData.isHot) &&
                Objects.equals(units, menuData.units);
    }

    @Override
    public int hashCode() {

        // Hashes only a subset of the fields equals compares, leaving out isNew, isSell and isHot;
        // equal items still hash alike, while items differing only in those fields share a hash.
        return Objects.hash(foodCategoryCode, foodCategoryName, foodCode, menuType, foodName, isRecommend, foodAliasName, foodImage, units);
    }

    @Override
	public String toString() {
		// Omits tags and foodCategoryImage; units print through UnitsBean.toString.
		return "MenuData{" +
				"foodCategoryCode='" + foodCategoryCode + '\'' +
				", foodCategoryName='" + foodCategoryName + '\'' +
				", foodCode='" + foodCode + '\'' +
				", menuType='" + menuType + '\'' +
				", foodName='" + foodName + '\'' +
				", isRecommend=" + isRecommend +
				", isNew=" + isNew +
				", isSell=" + isSell +
				", isHot=" + isHot +
				", sortingInt=" + sortingInt +
				", foodAliasName='" + foodAliasName + '\'' +
				", foodImage='" + foodImage + '\'' +
				", units=" + units +
				'}';
	}

	/**
	 * One unit of an item; prices are kept as strings, so equality compares their text, not their
	 * numeric value: "10" and "10.0" differ.
	 */
	public static class UnitsBean {

		public String originalPrice;
		public String price;
		public String vipPrice;
		public String unit;

		public String miniProgramPrice;
		public String unitAliasName;
		public String unitKey;

		/**
		 * Non-null defaults, so unset beans compare and print these values rather than null.
		 */
		public String localValue = "100";

		/**
		 * 在售状态
		 */
		public String saleStatus = "-";

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            UnitsBean unitsBean = (UnitsBean) o;
            // Compares all nine fields, including the defaulted localValue and saleStatus.
            return Objects.equals(originalPrice, unitsBean.originalPrice) &&
                    Objects.equals(price, unitsBean.price) &&
                    Objects.equals(vipPrice, unitsBean.vipPrice) &&
                    Objects.equals(unit, unitsBean.unit) &&
                    Objects.equals(miniProgramPrice, unitsBean.miniProgramPrice) &&
                    Objects.equals(unitAliasName, unitsBean.unitAliasName) &&
                    Objects.equals(unitKey, unitsBean.unitKey) &&
                    Objects.equals(localValue, unitsBean.localValue) &&
                    Objects.equals(saleStatus, unitsBean.saleStatus);
        }

        @Override
        public int hashCode() {

            // Hashes the same nine fields equals compares, keeping the two consistent.
            return Objects.hash(originalPrice, price, vipPrice, unit, miniProgramPrice, unitAliasName, unitKey, localValue, saleStatus);
        }

        @Override
        public String toString() {
            return "UnitsBean{" +
                    "originalPrice='" + originalPrice + '\'' +
                    ", price='" + price + '\'' +
                    ", vipPrice='" + vipPrice + '\'' +
                    ", unit='" + unit + '\'' +
                    ", miniProgramPrice='" + miniProgramPrice + '\'' +
                    ", unitAliasName='" + unitAliasName + '\'' +
                    ", unitKey='" + unitKey + '\'' +
                    ", localValue='" + localValue + '\'' +
                    ", saleStatus='" + saleStatus + '\'' +
                    '}';
        }
    }
}
