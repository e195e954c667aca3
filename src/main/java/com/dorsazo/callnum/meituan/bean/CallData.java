/*
 * Display record for one call-number order: trade number, sub type, visitor status, state, display
 * values, a timestamp and optional WaitTimeData. Its natural ordering groups orders by state,
 * using the strings from ThirdPartyCallOrderStatusEnum.
 */
package com.dorsazo.callnum.meituan.bean;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CallData implements Comparable<CallData> {
    public String tradeNo;
    public String orderSubType;
    public String visitorStatus;
    public String state;
    public boolean waitTimeBool;
    public List<String> values = new ArrayList<>();
    public Long timeStamp;
    /*** 扩展参数 ***/
    public WaitTimeData waitTimeData;

    /**
     * Called orders (getState(1)) come first, newest first; then waiting ones (getState(0)), oldest
     * first; any other state comes last and compares equal.
     */
    @Override
    public int compareTo(CallData callData) {
        boolean called = TextUtils.equals(this.state, ThirdPartyCallOrderStatusEnum.getState(1));
        boolean otherCalled = TextUtils.equals(callData.state, ThirdPartyCallOrderStatusEnum.getState(1));
        if (called != otherCalled) {
            return called ? -1 : 1;
        }
        if (called) {
            // Arguments are reversed for newest-first order. With timestamps 100 and 200, the
            // compare for this=100 is positive, so 200 sorts ahead.
            return Long.compare(callData.timeStamp, this.timeStamp);
        }
        boolean waiting = TextUtils.equals(this.state, ThirdPartyCallOrderStatusEnum.getState(0));
        boolean otherWaiting = TextUtils.equals(callData.state, ThirdPartyCallOrderStatusEnum.getState(0));
        if (waiting != otherWaiting) {
            return waiting ? -1 : 1;
        }
        // timeStamp must be non-null for called and waiting orders, because Long.compare unboxes
        // it and a null throws NullPointerException.
        if (waiting) {
            return Long.compare(this.timeStamp, callData.timeStamp);
        } else{
            return 0;
        }
    }
}
