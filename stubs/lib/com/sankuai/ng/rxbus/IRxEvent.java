// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.rxbus;

/** Marker of an event posted on the RxBus. */
public interface IRxEvent {
}
