/*
 * Organization record of root org id, org id and merchant number, with equals and hashCode over
 * all three.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.Objects;

public class OrgData {

  public int rootOrgId;

  public int orgId;

  public String merchantNo;

  /**
   * Leaves orgId at 0 and merchantNo null. Because equality counts all three fields, OrgData(5)
   * equals only another record with root 5, org 0 and a null merchant.
   */
  public OrgData(int rootOrgId){
    this.rootOrgId = rootOrgId;
  }

  public OrgData(int rootOrgId, int orgId, String merchantNo){
    this.rootOrgId = rootOrgId;
    this.orgId = orgId;
    this.merchantNo = merchantNo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    OrgData orgData = (OrgData) o;
    return rootOrgId == orgData.rootOrgId &&orgId == orgData.orgId && Objects.equals(merchantNo, orgData.merchantNo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(rootOrgId,orgId,merchantNo);
  }

  @Override
  public String toString() {
    return "OrgData{" +
            "rootOrgId=" + rootOrgId +
            ", orgId=" + orgId +
            ", merchantNo='" + merchantNo + '\'' +
            '}';
  }
}
