/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.dorsazo.data;

public abstract class AbstractMarker {
}
