/*
 * Groups a root app id, a root app key and a store id into one value object. Its fields are public
 * and not final. Equality, hashing and the string form all use the same three fields.
 */
package com.dorsazo.callnum.shuaishoupos.bean;

import java.util.Objects;

public class ShuaiShouConfig {

    /**
     * A shared instance whose three fields are empty strings. This field is not final, so it can
     * be reassigned.
     */
    public static ShuaiShouConfig EMPTY = new ShuaiShouConfig("", "", "");

    public ShuaiShouConfig(String rootAppId, String rootAppKey, String storeId) {
        this.rootAppId = rootAppId;
        this.rootAppKey = rootAppKey;
        this.storeId = storeId;
    }

    public String rootAppId;
    public String rootAppKey;
    public String storeId;


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShuaiShouConfig config = (ShuaiShouConfig) o;
        // Objects.equals treats two null fields as equal, so configs with the same nulls compare
        // equal.
        return Objects.equals(rootAppId, config.rootAppId) && Objects.equals(rootAppKey, config.rootAppKey) && Objects.equals(storeId, config.storeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rootAppId, rootAppKey, storeId);
    }

    @Override
    public String toString() {
        return "ShuaiShouConfig{" +
                "rootAppId='" + rootAppId + '\'' +
                ", rootAppKey='" + rootAppKey + '\'' +
                ", storeId='" + storeId + '\'' +
                '}';
    }
}
