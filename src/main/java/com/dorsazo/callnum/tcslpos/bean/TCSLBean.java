/*
 * Holds three strings that identify a config. Equality and hashing cover all three fields, so a
 * bean can be compared with saved copies and with EMPTY.
 */
package com.dorsazo.callnum.tcslpos.bean;

import java.util.Objects;

public class TCSLBean {
    public String systype;
    public String shopId;
    public String groupId;
    /**
     * All-null marker for "not configured"; equals matches any bean whose three fields are all
     * null.
     */
    public static TCSLBean EMPTY = new TCSLBean(null, null, null);

    /**
     * Argument order differs from the field declaration order: groupId comes before shopId.
     */
    public TCSLBean(String systype, String groupId, String shopId) {
        this.systype = systype;
        this.groupId = groupId;
        this.shopId = shopId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals a TCSLBean.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        TCSLBean tcsl = (TCSLBean) obj;
        return Objects.equals(systype, tcsl.systype) &&
                Objects.equals(groupId, tcsl.groupId) &&
                Objects.equals(shopId, tcsl.shopId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(systype, groupId, shopId);
    }

    @Override
    public String toString() {
        return "TCSLBean{" +
                "systype='" + systype + '\'' +
                ", groupId='" + groupId + '\'' +
                ", shopId='" + shopId + '\'' +
                '}';
    }
}
