/*
 * Data record for one menu item: id, category, name, status and unit fields, plus lists of
 * per-spec prices, cooking methods and side items. Every list starts empty.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.ArrayList;
import java.util.List;

public class MeiTuanMenuData {

  public List<PoiSpuPriceTOsBean> poiSpuPriceTOs = new ArrayList<>();
  public List<MethodsBean> methods = new ArrayList<>();
  public List<SideSpusBean> sideSpus = new ArrayList<>();
  public long id;
  public int categoryId;
  public String name;
  public int publishType;
  public int spuStatus;
  public int type;
  public int canWeight;
  public String unitName;
  public long modifiedTime;
  public String letterMnemonicCode;

  /**
   * One priced spec of the item; its goodsPriceList carries extra prices, each tagged with a
   * priceType.
   */
  public static class PoiSpuPriceTOsBean {

    public int price;
    public int basePrice;
    public long id;
    public int specId;
    public String specName;
    public int memberPrice;
    public String thirdPartySkuId;
    public List<GoodsPrice> goodsPriceList = new ArrayList<>();
  }

  public static class GoodsPrice {
    public int price;
    public int priceType;

  }

  /**
   * A cooking method within a group, with a price change amount and type.
   */
  public static class MethodsBean {
    public int groupId;
    public String groupName;
    public int id;
    public String name;
    public int changePrice;
    public int changePriceType;
  }

  /**
   * Carries both skuId and id as separate long values.
   */
  public static class SideSpusBean {
    public long skuId;
    public long id;
    public int price;
    public int groupId;
    public String groupName;
    public String name;

  }
}
