/*
 * Plain data record for one dish: string ids, names, unit and state, plus three nested lists. The
 * lists hold SKUs with prices, cooking-way groups that each carry their own options, and per-SKU
 * stock entries. Every list starts empty, so code that iterates them meets no null unless a field
 * is reassigned.
 */
package com.dorsazo.callnum.keruyun.menu.bean;

import java.util.ArrayList;
import java.util.List;

public class KRYNewPosData {

  public String dishId;
  public String dishName;
  public String dishCode;
  public String dishType;
  public String categoryId;
  public String categoryName;
  public String unitName;
  public String state;
  public String unitId;
  public List<DishSkuListDTO> dishSkuList = new ArrayList<>();
  public List<CookingWayGroupListDTO> cookingWayGroupList = new ArrayList<>();
  public List<DishStockInfoListDTO> dishStockInfoList = new ArrayList<>();

  /**
   * Prints each field, nesting the three lists through their own toString; the nested DTO classes
   * don't override toString, so their entries print as default object references.
   */
  @Override
  public String toString() {
    return "KRYNewPosData{" +
            "dishId='" + dishId + '\'' +
            ", dishName='" + dishName + '\'' +
            ", dishCode='" + dishCode + '\'' +
            ", dishType='" + dishType + '\'' +
            ", categoryId='" + categoryId + '\'' +
            ", categoryName='" + categoryName + '\'' +
            ", dishSkuList=" + dishSkuList +
            ", unitName='" + unitName + '\'' +
            ", cookingWayGroupList=" + cookingWayGroupList +
            ", state='" + state + '\'' +
            ", unitId='" + unitId + '\'' +
            ", dishStockInfoList=" + dishStockInfoList +
            '}';
  }

  public static class DishSkuListDTO {

    public String skuId;
    public String specName;
    public String barCode;
    public int sellPrice;
    public String dishSkuCode;
    public String defaultSkuFlag;
  }

  public static class CookingWayGroupListDTO {

    public String optType;
    public String cookingWayGroupName;
    public String cookingWayGroupId;
    public List<CookingWayListDTO> cookingWayList = new ArrayList<>();

    public static class CookingWayListDTO {

      public String cookingWayId;
      public String cookingWayName;
      public String defaultFlag;
      /**
       * Declared as Object, so its runtime type is whatever value is stored there.
       */
      public Object costPriceType;
      public int addPrice;
    }
  }

  /**
   * Shares the skuId field with DishSkuListDTO, which is the only field the two classes have in
   * common.
   */
  public static class DishStockInfoListDTO {

    public String skuId;
    public String soldOutFlag;
    public int residualDecimal;
  }
}
