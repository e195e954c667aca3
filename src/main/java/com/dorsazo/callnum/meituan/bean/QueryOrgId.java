/*
 * One page of organization records keyed by string in itemMap, together with page number, page
 * size and total count.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.HashMap;
import java.util.Objects;

public class QueryOrgId {

  public HashMap<String,OrgData> itemMap = new HashMap<>();

  public int pageNo;
  public int pageSize;
  public int totalCount;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    QueryOrgId that = (QueryOrgId) o;
    // The map is compared by content through HashMap.equals, which checks each OrgData with its
    // own equals, so entry order does not matter.
    return this.pageNo == that.pageNo && this.pageSize == that.pageSize && this.totalCount == that.totalCount &&Objects.equals(itemMap, that.itemMap);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pageNo, pageSize,totalCount,itemMap);
  }

  /**
   * itemMap.toString prints each entry through OrgData.toString.
   */
  @Override
  public String toString() {
    return "QueryOrgId{" +
            "pageNo=" + pageNo +
            ", pageSize=" + pageSize +
            ", totalCount=" + totalCount +
            ", itemMap=" + itemMap.toString() +
            '}';
  }
}
