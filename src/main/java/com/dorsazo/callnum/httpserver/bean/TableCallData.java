/*
 * Public mutable fields; waitTableNumber is a primitive, so it reads 0 when it was never set.
 */
package com.dorsazo.callnum.httpserver.bean;

/**
 * One table type's queue in a /scs/queueup push: {"tableType","callingNumber","waitTableNumber","tableName"}.
 */
public class TableCallData {
    public String tableType;
    public String callingNumber;
    public int waitTableNumber;
    public String tableName;
}
