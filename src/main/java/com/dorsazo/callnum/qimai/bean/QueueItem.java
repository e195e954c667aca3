/*
 * Gson fills queueNo and queueNoStatus from the queue list's JSON by field name. callOrderStatus
 * starts at 0 until the manager sets it.
 */
package com.dorsazo.callnum.qimai.bean;

/**
 * One queue ticket of the QiMai queue list. callOrderStatus is set by QiMaiOpenManager: 1314 the
 * first time a ticket is seen in status 20 (called), else 0.
 */
public class QueueItem {
    public String queueNo;
    public int queueNoStatus;
    public int callOrderStatus;
}
