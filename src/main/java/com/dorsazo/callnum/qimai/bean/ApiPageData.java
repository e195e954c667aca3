/*
 * Holds the paging state of a menu fetch between pages, so each page's request can pick up where
 * the last one stopped and add its items to one growing list.
 */
package com.dorsazo.callnum.qimai.bean;

import com.dorsazo.callnum.core.MenuData;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging cursor of the menu item list: the page count, the next page to fetch, and the items of
 * the pages fetched so far.
 */
public class ApiPageData {
    public int totalPageNo;
    public int currentPageNo;
    public List<MenuData> menuDataList = new ArrayList<>();

    @Override
    public String toString() {
        return "ApiPageData{totalPageNo=" + totalPageNo + ", currentPageNo=" + currentPageNo + ", items=" + menuDataList.size() + "}";
    }
}
