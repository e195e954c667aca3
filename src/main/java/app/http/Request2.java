/*
 * Describes a request built through RequestBuilder, which requires a URL and collects headers. The
 * method stays "GET" and the tag stays unset, because the builder offers no way to change either.
 */
package app.http;

import okhttp3.Headers;
import okhttp3.HttpUrl;

public final class Request2 {
    private final HttpUrl url;
    private final String method;
    private final Headers headers;
    private final Object tag;

    private Request2(RequestBuilder builder) {
        this.url = builder.url;
        this.method = builder.method;
        // Headers are frozen at build time, so later addHeader calls on the same builder do not
        // affect a request already built.
        this.headers = builder.headers.build();
        // With no tag the request tags itself; toString then prints null instead of calling its
        // own toString again and recursing without end.
        this.tag = builder.tag != null ? builder.tag : this;
    }

    public Headers headers() {
        return this.headers;
    }

    public HttpUrl url() {
        return this.url;
    }


    @Override
    public String toString() {
        return "Request{method=" + this.method + ", url=" + this.url + ", tag=" + (this.tag != this ? this.tag : null) + '}';
    }


    public static class RequestBuilder {
        private HttpUrl url;
        private String method = "GET";
        private Headers.Builder headers;
        private Object tag;

        public RequestBuilder() {
            this.headers = new Headers.Builder();
        }


        /**
         * The URL is the only required field; without it build throws IllegalStateException
         * instead of creating a request with no target.
         */
        public Request2 build() {
            if (this.url == null) {
                throw new IllegalStateException("url == null");
            } else {
                return new Request2(this);
            }
        }

        /**
         * add appends rather than replaces, so repeating a name keeps every value in order.
         */
        public RequestBuilder addHeader(String name, String value) {
            this.headers.add(name, value);
            return this;
        }

        public RequestBuilder url(HttpUrl url1) {
            if (url1 == null) {
                throw new IllegalArgumentException("url == null");
            } else {
                this.url = url1;
                return this;
            }
        }
    }
}
