/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.dorsazo.callnum.tcslpos;

public abstract class TcslBaseApi {
}
