// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.event;

import com.sankuai.ng.rxbus.IRxEvent;

/** Posted by ExceptionCenter for the server error code of this name. */
public class EnvConflictEvent implements IRxEvent {
}
