// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import java.io.IOException;

/** One call of a service method; runs once (clone for another run). */
public interface Call<T> extends Cloneable {
    Response<T> execute() throws IOException;

    void cancel();

    boolean isCanceled();

    Request request();

    Call<T> clone();
}
