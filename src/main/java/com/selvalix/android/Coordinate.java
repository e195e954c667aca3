package com.selvalix.android;

/**
 * Coordinate
 */
public final class Coordinate {
    /**
     * x
     */
    public float x;
    /**
     * y
     */
    public float y;
}
