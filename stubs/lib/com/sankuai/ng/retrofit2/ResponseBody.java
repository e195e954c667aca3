// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import java.io.Closeable;
import java.io.InputStream;

/** A response body read once from its stream. */
public abstract class ResponseBody implements Closeable {
    public abstract String contentType();

    public abstract long contentLength();

    public abstract InputStream source();

    @Override
    public void close() {
    }
}
