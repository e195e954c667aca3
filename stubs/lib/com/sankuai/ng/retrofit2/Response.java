// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import com.sankuai.ng.retrofit2.raw.RawResponse;

/** A call's result: the raw response and, for 2xx, the converted body. */
public final class Response<T> {
    private final RawResponse raw;
    private final T body;

    Response(RawResponse raw, T body) {
        this.raw = raw;
        this.body = body;
    }

    public RawResponse raw() {
        return raw;
    }

    public int code() {
        return raw.code();
    }

    public String message() {
        return raw.reason();
    }

    public boolean isSuccessful() {
        return raw.code() >= 200 && raw.code() < 300;
    }

    public T body() {
        return body;
    }
}
