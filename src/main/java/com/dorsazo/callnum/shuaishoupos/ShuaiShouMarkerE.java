/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.dorsazo.callnum.shuaishoupos;

public abstract class ShuaiShouMarkerE {
}
