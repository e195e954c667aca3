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
     * Entries are grouped by state: "ready" first, then "wait", then any other state, including null.
     * Within "ready" the latest calledTimestamp comes first, within "wait" the earliest comes first,
     * and entries of any other state compare as 0.
     */
    @Override
    public int compareTo(NewPosCall o) {
        int rank = Integer.compare(stateRank(state), stateRank(o.state));
        if (rank != 0) {
            return rank;
        }
        if (TextUtils.equals(state, "ready")) {
            return Long.compare(o.calledTimestamp, calledTimestamp);
        } else if (TextUtils.equals(state, "wait")) {
            return Long.compare(calledTimestamp, o.calledTimestamp);
        }
        return 0;
    }

    private static int stateRank(String s) {
        if (TextUtils.equals(s, "ready")) {
            return 0;
        } else if (TextUtils.equals(s, "wait")) {
            return 1;
        }
        return 2;
    }
}
