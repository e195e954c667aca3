/*
 * Data holder of two strings with no behavior; both start null.
 */
package com.dorsazo.callnum.tcslpos.bean;

public class TCSLPlayList {
    public String name;
    public String tag;
}
