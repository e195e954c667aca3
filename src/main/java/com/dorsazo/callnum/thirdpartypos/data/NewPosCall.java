package com.dorsazo.callnum.thirdpartypos.data;

import android.text.TextUtils;

public class NewPosCall implements Comparable<NewPosCall> {
    public String channelKey;
    public String orderSubType;
    public String visitorStatus;
    public String state;
    public String values;
    public String tableName;
    public long calledTimestamp;

    /**
     * Only this object's state decides the order. "ready" puts the latest calledTimestamp first,
     * "wait" puts the earliest first, and any other state, including null, compares as 0.
     */
    @Override
    public int compareTo(NewPosCall o) {
        if (TextUtils.equals(state, "ready")) {
            return Long.compare(o.calledTimestamp, calledTimestamp);
        } else if (TextUtils.equals(state, "wait")) {
            return Long.compare(calledTimestamp, o.calledTimestamp);
        }
        return 0;
    }
}
