/*
 * Declares an abstract class with no fields or methods, holding no state.
 */
package com.dorsazo.callnum.tcslpos;

public abstract class TcslPosBase2 {
}
