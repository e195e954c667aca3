/*
 * Compresses outgoing request bodies with gzip as a step in an interceptor chain. intercept passes
 * a request through unchanged when it has no body or already has a Content-Encoding header.
 * Otherwise it rebuilds the request with a "gzip" Content-Encoding header and a wrapped body, then
 * proceeds down the chain. The wrapper keeps the original content type and compresses while it
 * streams into the caller's sink.
 */
package com.sankuai.ng.retrofit2;

import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipRequestInterceptor implements Interceptor {

    private RequestBody gzip(final RequestBody body) {
        return new RequestBody() {
            @Override
            public String contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // The compressed size is not known until the body has been written, so -1 reports
                // an unknown length.
                return -1;
            }

            @Override
            public void writeTo(OutputStream sink) {
                OutputStream gzipSink = null;
                try {
                    gzipSink = new GZIPOutputStream(sink);
                    body.writeTo(gzipSink);
                } catch (IOException e) {
                    sneakyThrow(e);
                } finally {
                    if (null != gzipSink) {
                        try {
                            // Closing the GZIPOutputStream writes the gzip trailer, and it also
                            // closes the sink it wraps.
                            gzipSink.close();
                        } catch (IOException e) {
                            sneakyThrow(e);
                        }
                    }
                }
            }

            // Rethrows a checked exception without declaring it, since writeTo declares none.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> void sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
    }

    @Override
    public RawResponse intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Checking for an existing Content-Encoding header stops a body from being compressed
        // twice, or from being relabelled when the caller chose another encoding.
        if (null == originalRequest.body() || null != originalRequest.header("Content-Encoding")) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip").
                        body(gzip(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }
}
