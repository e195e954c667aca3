// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

/** Where a response may come from (network or cache); this stand-in always uses the network. */
public final class CacheOrigin {
    public static final class Builder {
        public CacheOrigin build() {
            return new CacheOrigin();
        }
    }
}
