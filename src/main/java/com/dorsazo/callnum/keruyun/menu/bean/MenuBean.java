/*
 * Data record for one menu dish with shop, id, name, pricing, stock and image fields, plus four
 * nested lists: categories, sale time windows, attributes and supply condiments. The scalar fields
 * are boxed types, so an unset value stays null rather than defaulting to 0. The lists start
 * empty.
 */
package com.dorsazo.callnum.keruyun.menu.bean;

import java.util.ArrayList;
import java.util.List;

public class MenuBean {

  public Integer shopIdenty;
  public String name;
  public String aliasName;
  public Long id;
  public String dishCode;
  public String uuid;
  public Integer type;
  public String unit;
  public Integer unitId;
  public Integer saleType;
  public Integer clearStatus;
  public Integer price;
  public Integer rank;
  public Double minOrderNum;
  public Double residueTotal;
  public Double saleTotal;
  public Integer boxQty;
  public String imgUrl;
  public Long brandDishId;
  public Double saleTotalWechat;
  public String brandDishUuid;
  /**
   * Initialized here rather than in a constructor, so each new instance has four empty lists ready
   * for adding.
   */
  public List<CategorysBean> categorys = new ArrayList<>();
  public List<SaleTimesBean> saleTimes = new ArrayList<>();
  public List<AttrsBean> attrs = new ArrayList<>();
  public List<SupplyCondimentsBean> supplyCondiments = new ArrayList<>();

  /**
   * Lists fields in a different order from their declarations: brandDishId, saleTotalWechat and
   * brandDishUuid come after the lists. Nested lists print through each element's toString.
   */
  @Override
  public String toString() {
    return "MenuBean{" +
            "shopIdenty=" + shopIdenty +
            ", name='" + name + '\'' +
            ", aliasName='" + aliasName + '\'' +
            ", id=" + id +
            ", dishCode='" + dishCode + '\'' +
            ", uuid='" + uuid + '\'' +
            ", type=" + type +
            ", unit='" + unit + '\'' +
            ", unitId=" + unitId +
            ", saleType=" + saleType +
            ", clearStatus=" + clearStatus +
            ", price=" + price +
            ", rank=" + rank +
            ", minOrderNum=" + minOrderNum +
            ", residueTotal=" + residueTotal +
            ", saleTotal=" + saleTotal +
            ", boxQty=" + boxQty +
            ", imgUrl='" + imgUrl + '\'' +
            ", categorys=" + categorys +
            ", saleTimes=" + saleTimes +
            ", attrs=" + attrs +
            ", brandDishId=" + brandDishId +
            ", supplyCondiments=" + supplyCondiments +
            ", saleTotalWechat=" + saleTotalWechat +
            ", brandDishUuid='" + brandDishUuid + '\'' +
            '}';
  }

  /**
   * Only CategorysBean and AttrsBean override toString, so these two print readable entries inside
   * MenuBean.toString.
   */
  public static class CategorysBean {

    public Long categoryId;
    public String categoryName;

    @Override
    public String toString() {
      return "CategorysBean{" +
              "categoryId=" + categoryId +
              ", categoryName='" + categoryName + '\'' +
              '}';
    }
  }

  /**
   * Holds start and end as raw strings with no parsing or checks; with no toString override,
   * entries print as object references.
   */
  public static class SaleTimesBean {
    public String start;
    public String end;
  }

  public static class AttrsBean {

    public Long id;
    public Long groupId;
    public String groupName;
    public Integer type;
    public String name;
    public String uuid;
    public Integer reprice;

    @Override
    public String toString() {
      return "AttrsBean{" +
              "id=" + id +
              ", groupId=" + groupId +
              ", groupName='" + groupName + '\'' +
              ", type=" + type +
              ", name='" + name + '\'' +
              ", uuid='" + uuid + '\'' +
              ", reprice=" + reprice +
              '}';
    }
  }

  /**
   * Like SaleTimesBean, has no toString, so condiment entries print as default references.
   */
  public static class SupplyCondimentsBean {

    public Integer id;
    public String extendUuid;
    public Integer extendId;
    public String name;
    public Integer marketPrice;
  }
}
