// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.exception;

/** A call answered with no response body. */
public class NullResponseException extends RuntimeException {
    public NullResponseException(String message) {
        super(message);
    }
}
