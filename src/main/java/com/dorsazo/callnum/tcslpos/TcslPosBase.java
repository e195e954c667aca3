/*
 * Declares an abstract class with no members, adding no state or behavior.
 */
package com.dorsazo.callnum.tcslpos;

public abstract class TcslPosBase {
}
