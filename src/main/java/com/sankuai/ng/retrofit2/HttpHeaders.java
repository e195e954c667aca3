package com.sankuai.ng.retrofit2;

import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.util.List;

public final class HttpHeaders {

    private static final int HTTP_CONTINUE = 100;

    private HttpHeaders() {
    }

    /** Returns the Content-Length as reported by the response headers. */
    public static long contentLength(List<Header> headers) {
        String value = getValueFromHeaders("Content-Length", headers);
        return stringToLong(value);
    }

    /**
     * get the value of the specified http header whose name matches the fileName,
     * if there is no such a header
     * or the given headers is empty or null,then return null,otherwise return value
     *
     * @param fileName name of the header to be resolved
     * @param headers  a list which preserves all the http headers
     * @return the value of the header whose name matches the fileName
     */
    public static String getValueFromHeaders(String fileName, List<Header> headers) {
        if (null == fileName || fileName.length() == 0 || null == headers || headers.isEmpty()) {
            return null;
        }

        for (Header header : headers) {
            // Names match case-insensitively, and the first matching header wins.
            if (fileName.equalsIgnoreCase(header.getName())) {
                return header.getValue();
            }
        }
        return null;
    }

    public static boolean hasBody(String method, RawResponse response) {
        if ("HEAD".equals(method)) {
            return false;
        }
        int responseCode = response.code();
        // Any status outside 100-199 other than 204 and 304 always has a body, e.g. 200 or 404.
        if ((responseCode < HTTP_CONTINUE || responseCode >= 200) &&
                responseCode != 204 &&
                responseCode != 304) {
            return true;
        }
        // For 1xx, 204 or 304, a body counts only if the server still sent a valid Content-Length
        // or chunked encoding.
        if (contentLength(response.headers()) != -1 ||
                "chunked".equalsIgnoreCase(getValueFromHeaders("Transfer-Encoding", response.headers()))) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 for a missing or non-numeric value, so -1 means the length is unknown.
     */
    private static long stringToLong(String s) {
        if (null == s) {
            return -1;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
