/*
 * Holds an immutable HTTP request (url, method, headers, body, timeouts in milliseconds, gzip and
 * downgrade flags, and a CacheOrigin) that is assembled through the nested Builder. The
 * constructor copies the header list into an unmodifiable list, so a built request cannot be
 * changed afterwards. To change a request, call newBuilder, which copies every field into a
 * Builder; edit it, then call build to get a new Request. GzipRequestInterceptor uses this route
 * to add a header and replace the body.
 */
package com.sankuai.ng.retrofit2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class Request {
    private final String url;
    private final String method;
    private final RequestBody body;
    private final boolean isAutoDowngrade;
    private final CacheOrigin origin;
    private final boolean openGzip;
    private final long connectTimeout;
    private final long readTimeout;
    private final long writeTimeout;

    private final List<Header> headers;

    @Deprecated
    public Request(String url, String method, List<Header> headers, RequestBody requestBody) {
        // The deprecated constructor passes -1 for all three timeouts, turns off auto-downgrade
        // and gzip, and uses a default-built CacheOrigin.
        this(url, method, -1, -1, -1, headers, requestBody, false, false, new CacheOrigin.Builder().build());
    }

    Request(String url, String method,
            long connectTimeout, long readTimeout, long writeTimeout,
            List<Header> headers,
            RequestBody requestBody,
            boolean isAutoDowngrade,
            boolean openGzip,
            CacheOrigin origin) {

        // Only url and method are required. The body and origin may be null;
        // GzipRequestInterceptor, for example, passes a request straight through when its body is
        // null.
        if (url == null) {
            throw new NullPointerException("URL must not be null.");
        }
        if (method == null) {
            throw new NullPointerException("Method must not be null.");
        }
        this.url = url;
        this.method = method;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        if (headers == null) {
            this.headers = Collections.emptyList();
        } else {
            // Copying the list means later changes to the caller's list do not reach this request.
            // Wrapping it as unmodifiable means callers of headers() cannot change it either.
            this.headers = Collections.unmodifiableList(new ArrayList<>(headers));
        }
        this.body = requestBody;
        this.isAutoDowngrade = isAutoDowngrade;
        this.origin = origin;
        this.openGzip = openGzip;
    }

    public RequestBody body() {
        return body;
    }

    /**
     * @return connect timeout with timeunit millis
     */
    public long connectTimeout() {
        return connectTimeout;
    }

    public String header(String key) {
        if (null == key || null == headers || headers.isEmpty()) {
            return null;
        }

        for (int i = 0, size = headers.size(); i < size; i++) {
            Header header = headers.get(i);
            // The name match ignores case and returns the first hit, so "content-encoding" finds
            // "Content-Encoding". A null key returns null.
            if (key.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    public List<Header> headers() {
        return headers;
    }

    boolean isAutoDowngrade() {
        return isAutoDowngrade;
    }

    boolean isOpenGzip() {
        return openGzip;
    }

    public String method() {
        return method;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public CacheOrigin origin() {
        return origin;
    }

    /**
     * @return read timeout with timeunit millis
     */
    public long readTimeout() {
        return readTimeout;
    }

    public String url() {
        return url;
    }

    /**
     * @return write timeout with timeunit millis
     */
    public long writeTimeout() {
        return writeTimeout;
    }

    public static final class Builder {
        private String method;
        private String url;
        private Headers.Builder headersBuilder;
        private RequestBody body;
        private boolean isAutoDowngrade;
        private boolean openGzip;
        private CacheOrigin origin;
        private long connectTimeout;
        private long readTimeout;
        private long writeTimeout;

        public Builder() {
            // The method defaults to GET, but url stays null until url(...) is called, so build()
            // otherwise throws NullPointerException. The timeouts stay at the Java default of 0
            // here, not the -1 that the deprecated constructor uses.
            method = "GET";
            headersBuilder = new Headers.Builder();
        }

        Builder(Request request) {
            url = request.url();
            method = request.method();
            body = request.body();
            // Rebuilding the headers through Headers gives this builder its own header state,
            // separate from the source request.
            headersBuilder = Headers.of(request.headers()).newBuilder();
            this.isAutoDowngrade = request.isAutoDowngrade;
            this.origin = request.origin;
            this.openGzip = request.openGzip;
            this.connectTimeout = request.connectTimeout;
            this.readTimeout = request.readTimeout;
            this.writeTimeout = request.writeTimeout;
        }

        /**
         * Add a header with the specified name and value.
         */
        public Builder addHeader(String name, String value) {
            // This delegates to Headers.Builder.add, whereas header(key, value) below calls set.
            headersBuilder.add(name, value);
            return this;
        }

        public Builder body(RequestBody val) {
            body = val;
            return this;
        }

        public Request build() {
            // build() takes a snapshot of the builder's current headers, so the builder can be
            // changed and built again without affecting earlier requests.
            return new Request(url, method, connectTimeout, readTimeout, writeTimeout,
                    headersBuilder.build().get(), body, isAutoDowngrade, openGzip, origin);
        }

        public Builder connectTimeout(long timeout, TimeUnit timeUnit) {
            // The timeout is stored in milliseconds, so timeout 5 with SECONDS becomes 5000, which
            // is what connectTimeout() returns.
            this.connectTimeout = timeUnit.toMillis(timeout);
            return this;
        }

        public Builder header(String key, String value) {
            headersBuilder.set(key, value);
            return this;
        }

        public Builder headers(List<Header> headers) {
            // This replaces every header set earlier on the builder, including ones added through
            // addHeader or header.
            headersBuilder = Headers.of(headers).newBuilder();
            return this;
        }

        /**
         * This only stores the flag, which is read back through the package-private isOpenGzip.
         */
        public Builder openGzip(boolean open) {
            openGzip = open;
            return this;
        }

        public Builder origin(CacheOrigin origin) {
            this.origin = origin;
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit timeUnit) {
            this.readTimeout = timeUnit.toMillis(timeout);
            return this;
        }

        public Builder removeHeader(String key) {
            // removeAll drops every header with this name, not just the first.
            headersBuilder.removeAll(key);
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit timeUnit) {
            this.writeTimeout = timeUnit.toMillis(timeout);
            return this;
        }
    }
}
