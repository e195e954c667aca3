/*
 * Plain record of one dish with its names, ids, image address and two float counters, exposed both
 * as public fields and as getter and setter pairs. It compares by value over all eleven fields,
 * and hashCode uses the same fields. Instances therefore work as keys in hash maps and sets, as
 * long as they are not changed while stored.
 */
package com.dorsazo.callnum.ypcjpos;

import java.util.Objects;

public class DishHistoryTable {

    /**
     * Fields are public and the accessors below add no checks, so a direct write and a setter call
     * have the same effect.
     */
    public int dishid;
    public String dishname;
    public long dnid;
    public String dnname;
    public String imgurl;
    public int frcid;
    public String frcname;
    public int srcid;
    public String srcname;
    /**
     * Both counters are floats, so fractional counts such as 2.5 are kept.
     */
    public float historycountFloat;
    public float currweekcountFloat;

    public int getDishid() {
        return dishid;
    }

    public void setDishid(int dishid) {
        this.dishid = dishid;
    }

    public String getDishname() {
        return dishname;
    }

    public void setDishname(String dishname) {
        this.dishname = dishname;
    }

    public long getDnid() {
        return dnid;
    }

    public void setDnid(long dnid) {
        this.dnid = dnid;
    }

    public String getDnname() {
        return dnname;
    }

    public void setDnname(String dnname) {
        this.dnname = dnname;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public int getFrcid() {
        return frcid;
    }

    public void setFrcid(int frcid) {
        this.frcid = frcid;
    }

    public String getFrcname() {
        return frcname;
    }

    public void setFrcname(String frcname) {
        this.frcname = frcname;
    }

    public int getSrcid() {
        return srcid;
    }

    public void setSrcid(int srcid) {
        this.srcid = srcid;
    }

    public String getSrcname() {
        return srcname;
    }

    public void setSrcname(String srcname) {
        this.srcname = srcname;
    }

    public float getHistorycountFloat() {
        return historycountFloat;
    }

    public void setHistorycountFloat(float historycountFloat) {
        this.historycountFloat = historycountFloat;
    }

    public float getCurrweekcountFloat() {
        return currweekcountFloat;
    }

    public void setCurrweekcountFloat(float currweekcountFloat) {
        this.currweekcountFloat = currweekcountFloat;
    }

    /**
     * Floats go through Float.compare, not ==, so NaN equals NaN while 0.0f and -0.0f are unequal.
     * Float's hashCode makes the same distinctions, which keeps hashCode consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DishHistoryTable that = (DishHistoryTable) o;
        return dishid == that.dishid
                && dnid == that.dnid
                && frcid == that.frcid
                && srcid == that.srcid
                && Float.compare(historycountFloat, that.historycountFloat) == 0
                && Float.compare(currweekcountFloat, that.currweekcountFloat) == 0
                && Objects.equals(dishname, that.dishname)
                && Objects.equals(dnname, that.dnname)
                && Objects.equals(imgurl, that.imgurl)
                && Objects.equals(frcname, that.frcname)
                && Objects.equals(srcname, that.srcname);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes each field. The field set must stay the same as in equals, or equal
        // objects could hash differently.
        return Objects.hash(dishid, dishname, dnid, dnname, imgurl, frcid, frcname, srcid, srcname, historycountFloat, currweekcountFloat);
    }

    @Override
    public String toString() {
        // Printed text uses the labels DishHistoryData, historycount and currweekcount instead of
        // the class and field names, so searches in logs should use those labels.
        return "DishHistoryData{" +
                "dishid=" + dishid +
                ", dishname='" + dishname + '\'' +
                ", dnid=" + dnid +
                ", dnname='" + dnname + '\'' +
                ", imgurl='" + imgurl + '\'' +
                ", frcid=" + frcid +
                ", frcname='" + frcname + '\'' +
                ", srcid=" + srcid +
                ", srcname='" + srcname + '\'' +
                ", historycount=" + historycountFloat +
                ", currweekcount=" + currweekcountFloat +
                '}';
    }
}
