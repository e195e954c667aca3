/*
 * Declares what an exchange codec must supply: request-body sink and header writing, flush, finish
 * and cancel, response header reading with an expect-continue flag, reported length and body
 * opening.
 */
package http;

import d5.s_2;
import d5.t_2;

import java.net.ProtocolException;

import okhttp3.o_2;
import okhttp3.p_2;

public interface HttpCodec {
   s_2 createRequestBody(o_2 request, long contentLength) throws ProtocolException;

   void cancel();

   void finishRequest() throws ProtocolException;

   void flushRequest();

   V4.e_2 connection();

   p_2.a_2 readResponseHeaders(boolean expectContinue) throws ProtocolException;

   long reportedContentLength(p_2 response);

   t_2 openResponseBody(p_2 response);

   void writeRequestHeaders(o_2 request) throws Y4.a_2;
}
