// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** Builds a RequestBody around bytes. */
public final class RequestBodyBuilder {
    private RequestBodyBuilder() {
    }

    public static RequestBody build(final byte[] bytes, final String contentType) {
        return new RequestBody() {
            @Override
            public String contentType() {
                return contentType;
            }

            @Override
            public long contentLength() {
                return bytes.length;
            }

            @Override
            public void writeTo(OutputStream out) {
                try {
                    out.write(bytes);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
