/*
 * Data holder for one menu item, with prices kept as strings, an int flag and a list of nested
 * per-unit entries.
 */
package com.dorsazo.callnum.tcslpos.bean;

import java.util.ArrayList;
import java.util.List;

public class TcslRequestBody {
    public String itemid;
    public String name;
    public String itemcode;
    public String unitname;
    public String recmdflg;
    public String itemclassid;
    public String itemclassname;
    public String saletype;
    public String vipprice;
    public String stdpr;
    public String prompr;
    public int guqingflg;
    public String desp;

    /**
     * Starts empty, so units can be added without a null check; each UnlistBean carries its own
     * prices and int flag.
     */
    public List<UnlistBean> unlist = new ArrayList<>();

    public static class UnlistBean {
        public String unid;
        public String unname;
        public String unpr;
        public String hypr;
        public String isdefult;
        public String unvippriceflg;
        public int unguqingflg;
    }
}
