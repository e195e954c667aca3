// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2.raw;

import com.sankuai.ng.retrofit2.Request;

import java.io.IOException;

/** One HTTP exchange over the transport a Factory makes (OkHttp3CallFactory). */
public interface RawCall {
    RawResponse execute() throws IOException;

    void cancel();

    boolean isCanceled();

    boolean isExecuted();

    Request request();

    RawCall clone();

    interface Factory {
        RawCall get(Request request);
    }
}
