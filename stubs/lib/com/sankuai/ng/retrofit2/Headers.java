// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import java.util.ArrayList;
import java.util.List;

/** An ordered header list; names compare ignoring case. */
public final class Headers {
    private final List<Header> headers;

    private Headers(List<Header> headers) {
        this.headers = headers;
    }

    public static Headers of(List<Header> headers) {
        return new Headers(headers == null ? new ArrayList<>() : new ArrayList<>(headers));
    }

    public List<Header> get() {
        return headers;
    }

    public Builder newBuilder() {
        Builder b = new Builder();
        b.list.addAll(headers);
        return b;
    }

    public static final class Builder {
        private final List<Header> list = new ArrayList<>();

        public Builder add(String name, String value) {
            list.add(new Header(name, value));
            return this;
        }

        public Builder set(String name, String value) {
            removeAll(name);
            return add(name, value);
        }

        public Builder removeAll(String name) {
            list.removeIf(h -> h.getName().equalsIgnoreCase(name));
            return this;
        }

        public Headers build() {
            return new Headers(new ArrayList<>(list));
        }
    }
}
