// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2.raw;

import com.sankuai.ng.retrofit2.Header;
import com.sankuai.ng.retrofit2.ResponseBody;

import java.util.List;

/** The HTTP response a RawCall returns. */
public interface RawResponse {
    String url();

    int code();

    String reason();

    List<Header> headers();

    ResponseBody body();
}
