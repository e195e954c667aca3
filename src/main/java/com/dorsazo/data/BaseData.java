package com.dorsazo.data;

/**
 * Empty abstract class with no fields or methods.
 */
public abstract class BaseData {
}
