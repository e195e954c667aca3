/*
 * Plain data fields for one call entry; only value is initialized, to an empty list.
 */
package com.dorsazo.callnum.tcslpos.bean;

import java.util.ArrayList;
import java.util.List;

public class TCSLCall {
    public int maxPeo;
    public int minPeo;
    public List<String> value = new ArrayList<>();
    public String calling;
    public String take;
    public int wait;
    public String call;
    public String tablename;
}
