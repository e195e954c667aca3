// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.socketio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An ordered list of headers; a name may occur more than once. */
public final class Headers {
    private final List<Header> headers;

    private Headers(List<Header> headers) {
        this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
    }

    public static Headers of(List<Header> headers) {
        return new Headers(headers);
    }

    public List<Header> get() {
        return headers;
    }

    /** All values given under name (case-insensitive), in order. */
    public List<String> values(String name) {
        List<String> result = new ArrayList<>();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase(name)) {
                result.add(header.getValue());
            }
        }
        return result;
    }

    public static final class Builder {
        private final List<Header> headers = new ArrayList<>();

        public Builder add(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        public Headers build() {
            return new Headers(headers);
        }
    }
}
