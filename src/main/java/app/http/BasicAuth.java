/*
 * Builds an HTTP Basic Authorization value: "name:pwd" as ISO-8859-1 bytes, Base64-encoded through
 * Okio and prefixed with "Basic ".
 */
package app.http;

import okio.ByteString;

import java.io.UnsupportedEncodingException;

public abstract class BasicAuth {
    public static String basicAuth(String name, String pwd) {
        try {
            String userAndPassword = name + ":" + pwd;
            String encoded = (ByteString.of(userAndPassword.getBytes("ISO-8859-1"))).base64();
            return "Basic " + encoded;
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java runtime must support, so this branch is not
            // expected to run.
            throw new AssertionError();
        }
    }
}
