/*
 * Builds an HTTP/1.1 request line made of the method, a space, the target and " HTTP/1.1", where
 * the target is either the full URL or just its path and query.
 */
package http;

import java.net.Proxy;

import okhttp3.o_2;

public abstract class RequestLine {
    public static String requestLine(o_2 request, Proxy.Type proxyType) {
        StringBuilder result = new StringBuilder();
        result.append(request.f());
        result.append(' ');
        if (includeHostInRequest(request, proxyType)) {
            result.append(request.h());
        } else {
            result.append(requestPath(request.h()));
        }
        result.append(" HTTP/1.1");
        return result.toString();
    }

    private static boolean includeHostInRequest(o_2 request, Proxy.Type proxyType) {
        // The full URL is used only for an HTTP proxy and only when request.e() is false.
        return !request.e() && proxyType == Proxy.Type.HTTP;
    }

    public static String requestPath(okhttp3.k_2 url) {
        String path = url.h();
        String query = url.j();
        // Example: path /a with query b=1 gives /a?b=1; a null query leaves just the path.
        return query != null ? path + '?' + query : path;
    }
}
