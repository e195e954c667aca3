/*
 * Empty abstract base type with no members, for subclasses to extend.
 */
package com.dorsazo.callnum.meituan.call;

public abstract class CallBaseModel {
}
