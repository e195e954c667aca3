/*
 * Every helper routes into closeQuietly. It returns at once on null and swallows whatever the
 * close throws, so callers never see a close failure.
 */
package app.util;

import java.io.Closeable;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Closes streams and sockets, swallowing the error a close may throw.
 */
public final class IoUtils {
    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Catches Exception, not just IOException, so runtime failures thrown from close are
            // hidden too.
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    public static void close(Closeable closeable) {
        closeQuietly(closeable);
    }

    public static void closeSocket(Socket socket) {
        closeQuietly(socket);
    }

    public static void closeSocketQuietly(Socket socket) {
        closeQuietly(socket);
    }

    public static void closeServerSocket(ServerSocket socket) {
        closeQuietly(socket);
    }
}
