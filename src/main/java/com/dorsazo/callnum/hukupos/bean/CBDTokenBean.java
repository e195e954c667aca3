/*
 * Pairs a token string with a long timestamp, with no behavior of its own.
 */
package com.dorsazo.callnum.hukupos.bean;

public class CBDTokenBean {
    public String token;
    public long timestamp;
}
