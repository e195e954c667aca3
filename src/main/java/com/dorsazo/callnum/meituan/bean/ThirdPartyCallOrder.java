/*
 * Third-party call order with trade number, pickup number, status, source type and timestamp.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.Objects;

public class ThirdPartyCallOrder {

  public String tradeNo;
  public String pickupNo;
  public Integer status;
  public Integer kdsSourceType;
  public Long timeStamp;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ThirdPartyCallOrder callOrder = (ThirdPartyCallOrder) o;
    // All five fields take part, so a change to any of them, such as status, makes a record
    // unequal to its earlier copy, and a hash set treats it as a new element.
    return Objects.equals(pickupNo, callOrder.pickupNo) &&
            Objects.equals(status, callOrder.status) &&
            Objects.equals(kdsSourceType, callOrder.kdsSourceType) &&
            Objects.equals(tradeNo, callOrder.tradeNo) &&
            Objects.equals(timeStamp, callOrder.timeStamp);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pickupNo, status, kdsSourceType, tradeNo, timeStamp);
  }
}
