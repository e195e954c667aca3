/*
 * Declares an empty class with no fields or methods.
 */
package com.dorsazo.callnum.hukupos.bean;

public class NewPosOrder {
}
