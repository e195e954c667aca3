/*
 * Represents one called order entry and orders entries for display by state, then by
 * calledTimestamp.
 */
package com.dorsazo.callnum.hukupos.bean;

import android.text.TextUtils;

public class NewPosCall implements Comparable<NewPosCall> {
    public String tableName;
    public String orderSubType;
    public String state;
    public String values;
    public String visitorStatus;
    public long calledTimestamp;
    public String channelKey;

    /**
     * Entries are grouped by state: "ready" first, then "wait", then any other state.
     */
    @Override
    public int compareTo(NewPosCall o) {
        int rank = Integer.compare(stateRank(this.state), stateRank(o.state));
        if (rank != 0) {
            return rank;
        }
        // Within ready, newer calls come first, so timestamps 200 and 100 sort as 200, 100. Within
        // wait, older calls come first, giving 100, 200. Other states compare equal, so a stable
        // sort keeps their input order.
        if (TextUtils.equals(this.state, "ready")) {
            return Long.compare(o.calledTimestamp, this.calledTimestamp);
        } else if (TextUtils.equals(this.state, "wait")) {
            return Long.compare(this.calledTimestamp, o.calledTimestamp);
        } else {
            return 0;
        }
    }

    /**
     * TextUtils.equals is null-safe, so a null or unrecognized state gets rank 2.
     */
    private static int stateRank(String s) {
        if (TextUtils.equals(s, "ready")) {
            return 0;
        } else if (TextUtils.equals(s, "wait")) {
            return 1;
        }
        return 2;
    }
}
