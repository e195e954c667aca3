/*
 * Bundles menu rows with collected attribute ids, SKU ids, and a sold-out map from long ids to
 * doubles.
 */
package com.dorsazo.callnum.meituan.bean;

import com.dorsazo.callnum.core.MenuData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuApiResult {

  public List<MenuData> menuDataList = new ArrayList<>();
  public List<String> attrIds = new ArrayList<>();
  public List<String> skuIds = new ArrayList<>();
  public HashMap<Long,Double> soldOutMap = new HashMap<>();

  public MenuApiResult(List<MenuData> list ){
    // Replaces the field's empty list with the caller's list, so passing null leaves menuDataList
    // null.
    this.menuDataList = list;
  }

}
