/*
 * Item with a name, unit, id, image address and two float counts, ordered by its week count.
 */
package com.dorsazo.callnum.ypcjpos;

import java.util.Objects;

public class SortItem implements Comparable<SortItem> {
    public String itemName;
    public String itemUnit;
    public int itemId;
    public float weekCount;
    public float historyTotalCount;
    public String itemImgUrl;

    /**
     * Float.valueOf(...).equals compares through floatToIntBits, so NaN matches NaN and 0.0f
     * differs from -0.0f, consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SortItem sortItem = (SortItem) o;
        return Objects.equals(itemName, sortItem.itemName)
                && Objects.equals(itemUnit, sortItem.itemUnit)
                && Integer.valueOf(itemId).equals(sortItem.itemId)
                && Float.valueOf(weekCount).equals(sortItem.weekCount)
                && Float.valueOf(historyTotalCount).equals(sortItem.historyTotalCount)
                && Objects.equals(itemImgUrl, sortItem.itemImgUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemName, itemUnit, itemId, weekCount, historyTotalCount, itemImgUrl);
    }

    /**
     * Ascending by weekCount alone, so 2.5 sorts before 7.0. Items with equal weekCount compare as
     * 0 even when equals returns false.
     */
    @Override
    public int compareTo(SortItem o) {
        return Float.compare(this.weekCount, o.weekCount);
    }
}
