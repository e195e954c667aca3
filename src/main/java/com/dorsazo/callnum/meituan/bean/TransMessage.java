/*
 * Order summary with member name and phone, amounts held as strings, and per-item OrderData lines.
 */
package com.dorsazo.callnum.meituan.bean;

import java.util.ArrayList;
import java.util.List;

public class TransMessage {

    public String vipName;
    public String vipPhone;
    public String foodAmount;
    public String realAmount;

    public List<OrderData> orderData = new ArrayList<>();

    /**
     * One order line: name, quantity, unit and prices as strings, plus lists of discount labels,
     * cooking methods and side goods that start empty.
     */
    public static class OrderData {
        public String foodName;
        public String foodNumber;
        public String unit;
        public String unitPrice;
        /**
         * The only numeric field in the line; every amount and count here is a string.
         */
        public int foodStatus;
        public String foodProPrice;
        public String foodPayPrice;

         public List<String> discountLabel = new ArrayList<>();
         public List<String> cookMethods = new ArrayList<>();
         public List<String> sideGoods = new ArrayList<>();
    }
}
