/*
 * Declares an empty abstract base type with no members.
 */
package com.dorsazo.callnum.pelvatix.menu;

public abstract class MenuBase {
}
