/*
 * Declares an empty abstract class that has no fields or methods to inherit.
 */
package com.dorsazo.callnum.hukupos;

public abstract class MiniProgramHelperBase {
}
