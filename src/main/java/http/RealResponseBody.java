/*
 * A response body that only holds the content-type string, length and source it was built with;
 * q() returns null when no type was given, and otherwise calls o_2.d on every call.
 */
package http;

import S4.o_2;
import S4.r_2;

public final class RealResponseBody extends r_2 {
   private final String contentType;
   private final long contentLength;
   private final d5.e_2 source;

   public RealResponseBody(String contentType, long contentLength, d5.e_2 source) {
      this.contentType = contentType;
      this.contentLength = contentLength;
      this.source = source;
   }

   @Override
   public o_2 q() {
      return this.contentType != null ? o_2.d(this.contentType) : null;
   }

   @Override
   public long o() {
      return this.contentLength;
   }

   @Override
   public d5.e_2 y() {
      return this.source;
   }
}
