// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.sjst.local.server.http.response.thrift;

/** The local server's reply status (thrift struct Status: 1 code, 2 message); 0 is success. */
public class Status {
    public int code;
    public String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
