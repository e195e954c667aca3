/*
 * Holds the paging state of a queue-list fetch. QMCallListOpenApi moves currentPageNo on by one
 * after each parsed page, sets totalPageNo from the response's total and appends that page's
 * tickets to CallDataList.
 */
package com.dorsazo.callnum.qimai.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging cursor of the queue (call) list: the page count, the next page to fetch, and the queue
 * items of the pages fetched so far.
 */
public class ApiPageDataCall {
    public int totalPageNo;
    public int currentPageNo;
    public List<QueueItem> CallDataList = new ArrayList<>();

    @Override
    public String toString() {
        return "ApiPageDataCall{totalPageNo=" + totalPageNo + ", currentPageNo=" + currentPageNo + ", items=" + CallDataList.size() + "}";
    }
}
