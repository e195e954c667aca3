/*
 * A public-field holder for an /allfood push body. method and order stay null until they are
 * filled. The menu list and each order's line list start as empty lists, so an absent key leaves
 * an empty list rather than null.
 */
package com.dorsazo.callnum.httpserver.bean;

import com.dorsazo.callnum.core.MenuData;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu/order push to /allfood: {"method":"fullUpdate|orderUpdate","menu":[MenuData],"order":{amounts,"orderData":[..]}}.
 */
public class MenuOrderData {
    public String method;
    public List<Menu> menu = new ArrayList<>();
    public Order order;

    /** One dish, in the menu shape the templates read. */
    public static class Menu extends MenuData {
    }

    public static class Order {
        /**
         * All amounts are kept as text exactly as pushed; nothing here parses them.
         */
        public String paidAmount;
        public String foodAmount;
        public String promotionAmount;
        public String realAmount;
        public List<OrderData> orderData = new ArrayList<>();

        /** One order line; the order's amounts are copied onto each line. */
        public static class OrderData {
            public String foodCode;
            public String foodName;
            public String unit;
            public String count;
            public String price;
            public String paidAmount;
            public String foodAmount;
            public String promotionAmount;
            public String realAmount;
        }
    }
}
