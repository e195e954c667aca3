/*
 * Mutable value object attached to CallData as its extension data, with seven private fields
 * behind plain getters and setters. equals, hashCode and toString cover every field. Two instances
 * with identical values therefore compare equal and hash alike, so a change in any field shows up
 * as inequality.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.Objects;

public class WaitTimeData {

    // 等待时间
    private int waitTime;
    // 叫号
    private String itemNum;
    // 号码前面的订单数量
    private int orderNum;
    // 时间的单位
    private String unit;
    // 背景颜色
    private String color;
    // 挂号单排队状态进度
    private int progress;
    // 挂号单状态
    private String status;

    public int getWaitTime() {
        return this.waitTime;
    }

    /**
     * Setters store values as given, with no range or null checks; a negative waitTime or a null
     * unit is kept.
     */
    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public String getItemNum() {
        return this.itemNum;
    }

    public void setItemNum(String itemNum) {
        this.itemNum = itemNum;
    }

    public int getOrderNum() {
        return this.orderNum;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public String getUnit() {
        return this.unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getColor() {
        return this.color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WaitTimeData that = (WaitTimeData) o;
        // Primitive fields compare with ==, strings with Objects.equals, so two null colors count
        // as equal.
        return waitTime == that.waitTime
                && orderNum == that.orderNum
                && progress == that.progress
                && Objects.equals(itemNum, that.itemNum)
                && Objects.equals(unit, that.unit)
                && Objects.equals(color, that.color)
                && Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects give equal hashes.
        return Objects.hash(waitTime, itemNum, orderNum, unit, color, progress, status);
    }

    @Override
    public String toString() {
        // Quotes the string fields, so a null prints as 'null' and can be told apart from missing
        // output.
        return "WaitTimeData{" +
                "waitTime=" + waitTime +
                ", itemNum='" + itemNum + '\'' +
                ", orderNum=" + orderNum +
                ", unit='" + unit + '\'' +
                ", color='" + color + '\'' +
                ", progress=" + progress +
                ", status='" + status + '\'' +
                '}';
    }
}
