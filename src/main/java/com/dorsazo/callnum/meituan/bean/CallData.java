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
     * The order depends only on this item's state. Under getState(1) newer timestamps sort first,
     * under getState(0) older ones sort first, and any other state compares equal.
     */
    @Override
    public int compareTo(CallData callData) {
        if (TextUtils.equals(this.state, ThirdPartyCallOrderStatusEnum.getState(1))) {
            return (int) (callData.timeStamp - this.timeStamp);
        } else if (TextUtils.equals(this.state, ThirdPartyCallOrderStatusEnum.getState(0))) {
            return (int) (this.timeStamp - callData.timeStamp);
        } else{
            return 0;
        }
    }
}
