/*
 * Wraps one list of MenuBean records. The list starts empty, so callers can add to it without a
 * null check.
 */
package com.dorsazo.callnum.keruyun.menu.bean;

import java.util.ArrayList;
import java.util.List;

public class DishToList {

    public List<MenuBean> dishToList = new ArrayList<>();

}
