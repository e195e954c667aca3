// Stand-in for a class of the POS vendor's Retrofit fork (com.sankuai.ng.retrofit2), which no registry serves: written from its callers; OkHttp and RxJava 2 do the work.
package com.sankuai.ng.retrofit2;

/** One HTTP header (name, value). */
public final class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
