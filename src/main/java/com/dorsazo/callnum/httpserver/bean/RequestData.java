/*
 * A read-only view of a /callnumber push. The fields are private and have only getters, so nothing
 * here changes them once they are filled. Both lists start empty.
 */
package com.dorsazo.callnum.httpserver.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A call-number push to /callnumber: {"method":"fullUpdate|addUpdate","data":[{"itemId","state","values":[..]}]}.
 */
public class RequestData {
    private String method;
    private List<Data> data = new ArrayList<>();

    public String getMethod() {
        return method;
    }

    public List<Data> getData() {
        return data;
    }

    public static class Data {
        private String itemId;
        private String state;
        private List<String> values = new ArrayList<>();

        public String getItemId() {
            return itemId;
        }

        public String getState() {
            return state;
        }

        /** The item's numbers. */
        public List<String> getString() {
            return values;
        }
    }
}
