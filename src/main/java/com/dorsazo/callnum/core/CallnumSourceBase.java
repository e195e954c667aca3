/*
 * Empty abstract class with no fields or methods to inherit.
 */
package com.dorsazo.callnum.core;

public abstract class CallnumSourceBase {
}
