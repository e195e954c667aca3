/*
 * Holds one product record in public fields named in upper case. All fields are strings except the
 * integer stock count. equals and hashCode cover the same ten fields, so equal records always hash
 * alike.
 */
package com.dorsazo.callnum.shuaishoupos.bean;

import java.util.Objects;

public class ShuaiShouData {

    public String PRODUID;
    public String TRANSFER_PRICE;
    public String NEWPURCHASINGPRI;
    public String UNIT;
    public String PRICE;
    public String PRODCLASSUID;
    public String MEMPRI;
    public String PRODNAME;
    public String PRODCODE;
    /**
     * Defaults to 0 when never set.
     */
    public int STOCK_QUANTITY;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ShuaiShouData data = (ShuaiShouData) o;
        // Prices are compared as text, so "1.0" and "1" count as different. The order differs from
        // the declarations, but all ten fields are checked.
        return Objects.equals(PRODUID, data.PRODUID) && Objects.equals(TRANSFER_PRICE, data.TRANSFER_PRICE) && Objects.equals(NEWPURCHASINGPRI, data.NEWPURCHASINGPRI) && Objects.equals(PRICE, data.PRICE) && Objects.equals(PRODCLASSUID, data.PRODCLASSUID) && Objects.equals(MEMPRI, data.MEMPRI) && STOCK_QUANTITY == data.STOCK_QUANTITY && Objects.equals(UNIT, data.UNIT) && Objects.equals(PRODNAME, data.PRODNAME) && Objects.equals(PRODCODE, data.PRODCODE);
    }

    @Override
    public int hashCode() {
        return Objects.hash(PRODUID, TRANSFER_PRICE, NEWPURCHASINGPRI, UNIT, PRICE, PRODCLASSUID, MEMPRI, PRODNAME, PRODCODE, STOCK_QUANTITY);
    }
}
