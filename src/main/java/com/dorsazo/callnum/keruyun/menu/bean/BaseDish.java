/*
 * Holds state for a paged, batched dish fetch. It keeps the shop id and token, page fields, the
 * dish ids, an index and a fixed batch size of 5 for slicing those ids, and the MenuData collected
 * so far.
 */
package com.dorsazo.callnum.keruyun.menu.bean;

import com.dorsazo.callnum.core.MenuData;

import java.util.ArrayList;
import java.util.List;

public class BaseDish {

  public List<MenuData> menuList;

  public boolean nextBool = false;
  public List<String> dishIds;
  public long mShopId;
  public String mToken;
  public int pageIndex;
  public int pageSize;

  public int startIndex = 0;
  public final int batchSize = 5;
  /**
   * Starts null, unlike dishIds and menuList, which the constructor makes empty.
   */
  public List<String> batchIds = null;

  public BaseDish(){
    dishIds = new ArrayList<>();
    menuList = new ArrayList<>();
  }

}
