/*
 * Holds two counters, a total and a success count, with getters, setters and a toString that
 * prints both; nothing checks that success stays at or below total.
 */
package com.dorsazo.callnum.pelvatix.bean;

public class HLLReportData {
    private int total;
    private int success;

    public int getSuccess() {
        return success;
    }

    public int getTotal() {
        return total;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public String toString() {
        return "HLLReportData{" +
                "total=" + total +
                ", success=" + success +
                '}';
    }
}
