/*
 * Stream helpers: a close that never throws, a copy in 4 KB chunks, reading a stream into a byte
 * array, and writing a string to a file. The copy methods leave both streams open; the caller owns
 * them.
 */
package com.sankuai.ng.commonutils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtils {

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private IOUtils() {

    }

    /**
     * Does nothing for null and swallows any IOException from close.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        // All bytes are still copied; only a count above Integer.MAX_VALUE is reported as -1.
        return count > 2147483647L ? -1 : (int) count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        long count = 0L;

        int n;
        // The loop ends when read returns -1 at end of stream, or 0.
        for (; (n = input.read(buffer)) > 0; count += n) {
            output.write(buffer, 0, n);
        }

        return count;
    }

    public static void copyString(String source, String dest) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dest);
            // Uses the platform default charset and overwrites any existing file at dest.
            fos.write(source.getBytes());
        } finally {
            IOUtils.close(fos);
        }
    }

    /**
     * Reads until end of stream but does not close input.
     */
    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }
}
