// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.sjst.local.server.http.response.thrift;

/** The local server's thrift reply: a Status and the data struct (read by LSThriftUtil). */
public class RestThriftResponse<T> {
    private final Status status;
    private final T data;

    public RestThriftResponse(Status status, T data) {
        this.status = status;
        this.data = data;
    }

    public Status getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }
}
