/*
 * Lets subclasses obtain the shared PlayerImpl by passing their checker to PlayerImpl.getInstance.
 */
package com.telteren.android.tvapi.impl;

public abstract class PlayerProvider {
    protected static PlayerImpl getPlayer(Object checker) {
        return PlayerImpl.getInstance(checker);
    }
}
