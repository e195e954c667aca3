/*
 * Adapts the network layer's raw call abstraction onto OkHttp3. The factory hands out one
 * Ok3HttpCall per request. On execute, the call derives a per-request client with the request's
 * timeouts, converts the request's headers, body and method into an okhttp3.Request, runs it
 * synchronously and wraps the okhttp3.Response back into a RawResponse. A call runs only once,
 * cancel may arrive from another thread before or during execution, and clone yields a fresh call.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote;

import com.sankuai.ng.retrofit2.Header;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.ResponseBody;
import com.sankuai.ng.retrofit2.raw.RawCall;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;

public class OkHttp3CallFactory implements RawCall.Factory {
    /**
     * Base client; each call derives its own builder from it and leaves this client unchanged.
     */
    private OkHttpClient okHttpClient;

    public static OkHttp3CallFactory create(OkHttpClient okHttpClient) {
        return new OkHttp3CallFactory(okHttpClient);
    }

    protected OkHttp3CallFactory() {
    }

    @Override
    public RawCall get(Request req) {
        // Creates a new call per request; nothing is sent until execute.
        return new Ok3HttpCall(this.okHttpClient, req);
    }

    private OkHttp3CallFactory(OkHttpClient okHttpClient) {
        // Fails fast on a null client, so the error shows at creation instead of on the first
        // request.
        if (okHttpClient == null) {
            throw new NullPointerException("client == null");
        } else {
            this.okHttpClient = okHttpClient;
        }
    }

    /**
     * One-shot call that also acts as its own interceptor chain; executed and rawCall are set
     * under this object's monitor, while the volatile canceled flag lets cancel work without the
     * lock.
     */
    private static class Ok3HttpCall implements RawCall, Interceptor.Chain, Cloneable {
        private OkHttpClient okHttpClient;
        private Request originalRequest;
        private Call rawCall;
        private boolean executed;
        private volatile boolean canceled;

        Ok3HttpCall(OkHttpClient okHttpClient, Request originalRequest) {
            this.okHttpClient = okHttpClient;
            this.originalRequest = originalRequest;
        }

        private Call createRawCall() {
            // Timeouts are in milliseconds, and -1 or any negative value keeps the client's
            // default; for example, readTimeout 5000 with the others at -1 changes only the read
            // timeout, to 5 s.
            long connectTimeout = this.originalRequest != null ? this.originalRequest.connectTimeout() : -1L;
            long readTimeout = this.originalRequest != null ? this.originalRequest.readTimeout() : -1L;
            long writeTimeout = this.originalRequest != null ? this.originalRequest.writeTimeout() : -1L;
            // newBuilder yields a separate client that shares the base pool, so per-request
            // timeouts do not leak into other calls.
            OkHttpClient.Builder newBuilder = this.okHttpClient.newBuilder();
            if (connectTimeout >= 0L) {
                newBuilder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            }

            if (readTimeout >= 0L) {
                newBuilder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            }

            if (writeTimeout >= 0L) {
                newBuilder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            }

            Call okHttp3Call = newBuilder.build().newCall(createRequest(this.originalRequest));
            if (okHttp3Call == null) {
                throw new NullPointerException("OkHttpClient returned null.");
            } else {
                return okHttp3Call;
            }
        }

        /**
         * Copies every header with add, keeping repeated names, and wraps the body so its bytes
         * are written only when OkHttp streams the request.
         */
        static okhttp3.Request createRequest(Request originRequest) {
            if (originRequest != null) {
                Headers.Builder headerBuilder = new Headers.Builder();
                if (originRequest.headers() != null && originRequest.headers().size() > 0) {
                    for (Header header : originRequest.headers()) {
                        headerBuilder.add(header.getName(), header.getValue());
                    }
                }

                RequestBody okHttp3Body = null;
                if (originRequest.body() != null) {
                    String contentType = originRequest.body().contentType();
                    // A missing or unparsable content type leaves the media type null.
                    final MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
                    okHttp3Body = new RequestBody() {
                        @Override
                        public MediaType contentType() {
                            return mediaType;
                        }

                        @Override
                        public long contentLength() {
                            return originRequest.body().contentLength();
                        }

                        @Override
                        public void writeTo(BufferedSink sink) {
                            // Writes through the sink's OutputStream view, so the source body
                            // needs no okio types.
                            originRequest.body().writeTo(sink.outputStream());
                        }
                    };
                }

                okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
                // A null body suits GET; OkHttp's method() throws if a body is required but
                // absent, or is given for GET or HEAD.
                builder.url(originRequest.url()).headers(headerBuilder.build()).method(originRequest.method(), okHttp3Body);
                return builder.build();
            } else {
                return null;
            }
        }

        /**
         * Captures code, message and headers eagerly but keeps the body as a live stream, which
         * the caller must close to release the OkHttp connection.
         */
        static RawResponse parseResponse(final String requestUrl, Response response) {
            if (response == null) {
                return null;
            } else {
                final okhttp3.ResponseBody okHttp3ResBody = response.body();
                final String message = response.message();
                final int code = response.code();
                BufferedSource source;
                try {
                    // If the body cannot be opened, for example when it is null, an empty buffer
                    // is used so callers still get an empty, readable stream.
                    source = okHttp3ResBody.source();
                } catch (Throwable e) {
                    // fall back to an empty body
                    source = new Buffer();
                }

                // Opened once here, so every source() call returns the same InputStream.
                final InputStream inputStream = source.inputStream();
                ResponseBody responseBody = new ResponseBody() {
                    @Override
                    public void close() {
                        // Close errors are swallowed; closing the OkHttp body is what frees the
                        // connection.
                        try {
                            okHttp3ResBody.close();
                        } catch (Throwable ignored) {
                        }

                    }

                    @Override
                    public long contentLength() {
                        // -1 means unknown length and is also returned if the body cannot report a
                        // length.
                        long len = -1L;

                        try {
                            len = okHttp3ResBody.contentLength();
                        } catch (Throwable ignored) {
                        }

                        return len;
                    }

                    @Override
                    public String contentType() {
                        MediaType mediaType = okHttp3ResBody.contentType();
                        return mediaType != null ? mediaType.toString() : null;
                    }

                    @Override
                    public InputStream source() {
                        return inputStream;
                    }
                };
                Headers okHttp3Headers = response.headers();
                // Header pairs are copied in order; for example, two Set-Cookie lines become two
                // Header entries.
                List headers;
                if (okHttp3Headers != null) {
                    int size = okHttp3Headers.size();
                    headers = new ArrayList(size);

                    for (int i = 0; i < size; ++i) {
                        headers.add(new Header(okHttp3Headers.name(i), okHttp3Headers.value(i)));
                    }
                } else {
                    headers = Collections.emptyList();
                }

                return new RawResponse() {
                    @Override
                    public String url() {
                        // The original request URL, not any redirect target OkHttp may have
                        // followed.
                        return requestUrl;
                    }

                    @Override
                    public int code() {
                        return code;
                    }

                    @Override
                    public String reason() {
                        return message;
                    }

                    @Override
                    public List<Header> headers() {
                        return headers;
                    }

                    @Override
                    public ResponseBody body() {
                        return responseBody;
                    }
                };
            }
        }

        @Override
        public RawResponse execute() throws IOException {
            // The flag check and the raw call creation share one lock, so two threads cannot both
            // execute; a second execute throws IllegalStateException.
            synchronized (this) {
                if (this.executed) {
                    throw new IllegalStateException("Already executed.");
                }

                this.executed = true;
                this.rawCall = this.createRawCall();
            }

            // Checked after the lock: a cancel before this point aborts with IOException, while a
            // later cancel stops the live OkHttp call instead.
            if (this.canceled) {
                throw new IOException("Already canceled");
            } else {
                // Runs synchronously on the calling thread; network failures surface as
                // IOException.
                Response okResponse = this.rawCall.execute();
                return parseResponse(this.originalRequest.url(), okResponse);
            }
        }

        @Override
        public void cancel() {
            // Set before locking, so an execute that has not yet passed its cancel check will see
            // it.
            this.canceled = true;
            Call raw = null;
            // rawCall is read under the lock but cancelled outside it, so the monitor is not held
            // during OkHttp's cancel.
            synchronized (this) {
                if (this.rawCall != null) {
                    raw = this.rawCall;
                }
            }

            if (raw != null) {
                raw.cancel();
            }

        }

        @Override
        public boolean isCanceled() {
            return this.canceled;
        }

        @Override
        public boolean isExecuted() {
            return this.executed;
        }

        @Override
        public Request request() {
            return this.originalRequest;
        }

        @Override
        public RawResponse proceed(Request request) throws IOException {
            // Runs originalRequest whatever request is passed; because execute is one-shot, a
            // second proceed throws IllegalStateException.
            return this.execute();
        }

        @Override
        public RawCall clone() {
            // Returns a new call for the same client and request, not yet executed or canceled, so
            // the request can be sent again.
            return new Ok3HttpCall(this.okHttpClient, this.originalRequest);
        }
    }
}
