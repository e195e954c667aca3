/*
 * Runs one exchange at the end of an interceptor chain. It takes the chain's exchange object and
 * request, then makes a fixed sequence of exchange calls that branches on the request method, the
 * Expect header and duplex status. It then builds the response from the returned builder, adding
 * send and receive times. Status 100 is read past, and 101 on a WebSocket chain gets a fixed body
 * argument. Any failure leaves unchecked through sneakyThrow.
 */
package http;

import java.net.ProtocolException;

import okhttp3.l_2;
import okhttp3.o_2;
import okhttp3.p_2;

public final class CallServerInterceptor implements l_2 {
    private final boolean forWebSocket;

    public CallServerInterceptor(boolean forWebSocket) {
        this.forWebSocket = forWebSocket;
    }

    @Override
    public p_2 a(l_2.a_2 chain) {
        try {
            p_2 response;
            RealInterceptorChain realChain = (RealInterceptorChain) chain;
            V4.c_2 httpCodec = realChain.exchange();
            o_2 request = realChain.request();
            long sentRequestMillis = System.currentTimeMillis();
            httpCodec.r(request);
            boolean responseHeadersStarted = false;
            p_2.a_2 responseBuilder = null;
            if (HttpMethod.permitsRequestBody(request.f()) && request.a() != null) {
                // An Expect value of 100-continue, in any case, reads a builder early and sets
                // responseHeadersStarted, so the later o() call is not repeated.
                if ("100-continue".equalsIgnoreCase(request.c("Expect"))) {
                    httpCodec.g();
                    responseHeadersStarted = true;
                    httpCodec.o();
                    responseBuilder = httpCodec.m(true);
                }
                // Null here means no early builder was read; a duplex value stays open after
                // writeTo, while any other value has its sink closed at once.
                if (responseBuilder == null) {
                    if (request.a().isDuplex()) {
                        httpCodec.g();
                        d5.d_2 requestBody = d5.l_2.a(httpCodec.d(request, true));
                        request.a().writeTo(requestBody);
                    } else {
                        d5.d_2 requestBody2 = d5.l_2.a(httpCodec.d(request, false));
                        request.a().writeTo(requestBody2);
                        requestBody2.close();
                    }
                } else {
                    httpCodec.k();
                    if (!httpCodec.c().n()) {
                        httpCodec.j();
                    }
                }
            } else {
                httpCodec.k();
            }
            if (request.a() == null || !request.a().isDuplex()) {
                httpCodec.f();
            }
            if (!responseHeadersStarted) {
                httpCodec.o();
            }
            if (responseBuilder == null) {
                responseBuilder = httpCodec.m(false);
            }
            p_2 response2 = responseBuilder.q(request).h(httpCodec.c().k()).r(sentRequestMillis).p(System.currentTimeMillis()).c();
            int code = response2.h();
            // Example: a first read giving 100 is discarded, and a fresh m(false) read replaces
            // both response2 and code.
            if (code == 100) {
                response2 = httpCodec.m(false).q(request).h(httpCodec.c().k()).r(sentRequestMillis).p(System.currentTimeMillis()).c();
                code = response2.h();
            }
            httpCodec.n(response2);
            if (this.forWebSocket && code == 101) {
                response = response2.z().b(T4.e_2.d).c();
            } else {
                response = response2.z().b(httpCodec.l(response2)).c();
            }
            if ("close".equalsIgnoreCase(response.F().c("Connection")) || "close".equalsIgnoreCase(response.o("Connection"))) {
                httpCodec.j();
            }
            // Example: a 204 whose body reports o() of 12 throws "HTTP 204 had non-zero
            // Content-Length: 12", while 0 or -1 returns normally.
            if ((code != 204 && code != 205) || response.a().o() <= 0) {
                return response;
            }
            throw new ProtocolException("HTTP " + code + " had non-zero Content-Length: " + response.a().o());
        } catch (Throwable thrown) {
            // sneakyThrow always throws; writing it as a throw only lets the compiler see that
            // this catch never falls through.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions that the interface method does not declare.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
