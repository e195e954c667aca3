// Stand-in for the TV vendor's SDK class that PlayerImpl.getInstance admits by its name (tvapi, not on
// any registry): the SDK's own way to the player.
package com.telteren.android.tvapi.common;

import com.telteren.android.tvapi.impl.PlayerImpl;
import com.telteren.android.tvapi.impl.PlayerProvider;

/** The SDK's player provider. */
public class a extends PlayerProvider {
    public PlayerImpl player() {
        return getPlayer(this);
    }
}
