/*
 * Static helpers for reading response headers. Lengths parse to -1 when missing or malformed, and
 * hasBody decides from the request method, status and length headers whether a response carries a
 * body. The skip helpers scan header strings by position.
 */
package http;

import java.util.List;

import S4.h_2;
import S4.i_2;
import okhttp3.p_2;

public abstract class HttpHeaders {
   private static final d5.f_2 QUOTE_DELIMITERS = d5.f_2.i("\"\\");
   private static final d5.f_2 FIELD_DELIMITERS = d5.f_2.i("\t ,=");

   public static long parseContentLength(okhttp3.j_2 headers) {
      return parseLong(headers.c("Content-Length"));
   }

   public static long contentLength(p_2 response) {
      return parseContentLength(response.v());
   }

   public static boolean hasBody(p_2 response) {
      if (response.F().f().equals("HEAD")) {
         return false;
      } else {
         int responseCode = response.h();
         // Any status outside 100–199 other than 204 and 304 has a body; a 304 with Content-Length
         // 10 falls through to the length check and still returns true.
         if (((responseCode < 100 || responseCode >= 200) && responseCode != 204 && responseCode != 304)) {
            return true;
         } else if (contentLength(response) != -1L) {
            return true;
         } else {
            return "chunked".equalsIgnoreCase(response.o("Transfer-Encoding"));
         }
      }
   }

   public static int parseSeconds(String value, int defaultValue) {
      try {
         long seconds = Long.parseLong(value);
         // Clamps to the int range: "9999999999" gives Integer.MAX_VALUE, "-5" gives 0, and "abc"
         // or null gives defaultValue.
         if (seconds > 2147483647L) {
            return Integer.MAX_VALUE;
         } else {
            return seconds < 0L ? 0 : (int)seconds;
         }
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }

   public static void receiveHeaders(i_2 cookieJar, okhttp3.k_2 url, okhttp3.j_2 headers) {
      // Returns without parsing when the jar is the i_2.a instance; an empty cookie list also
      // skips the jar call.
      if (cookieJar == i_2.a) {
         return;
      }
      List cookies = h_2.f(url, headers);
      if (cookies.isEmpty()) {
         return;
      }
      cookieJar.a(url, cookies);
   }

   public static int skipUntil(String input, int pos, String characters) {
      // Returns input.length() when none of the given characters occurs from pos onward.
      while(pos < input.length() && characters.indexOf(input.charAt(pos)) == -1) {
         ++pos;
      }
      return pos;
   }

   public static int skipWhitespace(String input, int pos) {
      while(pos < input.length()) {
         char c = input.charAt(pos);
         if (c != ' ' && c != '\t') {
            break;
         }
         ++pos;
      }
      return pos;
   }

   private static long parseLong(String value) {
      if (value == null) {
         return -1L;
      }
      try {
         return Long.parseLong(value);
      } catch (NumberFormatException e) {
         return -1L;
      }
   }
}
