package com.dorsazo.checklib.checknet;

/**
 * Empty interface that declares no members.
 */
public interface BaseNote {
}
