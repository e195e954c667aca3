// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.event;

import com.sankuai.ng.rxbus.IRxEvent;

/** Posted by ExceptionCenter when the service is not bought, with the server's message. */
public class NeedBuyEvent implements IRxEvent {
    private final String message;

    public NeedBuyEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
