/*
 * Maps integer status codes to state words by a linear search over the four constants. The first
 * constant with a matching code wins, and any other code gives null.
 */
package com.dorsazo.callnum.meituan.bean;

/**
 * Status of a POS call order (ThirdPartyCallOrder.status) as the hub's call-list state: 0 waiting
 * ("wait"), 1 called ("ready"), 2 taken and 3 cancelled (not shown).
 */
public enum ThirdPartyCallOrderStatusEnum {
    WAITING(0, "wait"),
    CALLED(1, "ready"),
    TAKEN(2, "taken"),
    CANCELLED(3, "cancelled");

    private final int status;
    private final String state;

    ThirdPartyCallOrderStatusEnum(int status, String state) {
        this.status = status;
        this.state = state;
    }

    /** The state of a status; null for an unknown status. */
    public static String getState(int status) {
        // values() returns a fresh array copy on each call; with four entries the scan stays
        // short.
        for (ThirdPartyCallOrderStatusEnum e : values()) {
            if (e.status == status) {
                return e.state;
            }
        }
        return null;
    }
}
