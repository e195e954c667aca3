/*
 * Blocking TCP listener on a fixed port, run on one background thread that start5 creates. It
 * serves one connection at a time: it reads the whole stream until the client closes it, cuts out
 * the first brace-delimited segment, closes the socket and passes the segment to the listener on
 * that same thread. stop sets a flag and closes the server socket and the last connection's
 * streams, which ends any blocked accept or read with an IOException and so ends the thread
 * through its catch.
 */
package app.socket2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class SocketServer {

    private final int port = 9300;
    
    private String logTag = "SocketServer";

    /**
     * The most recent connection's streams, kept only so that stop can close them and end a read
     * that is waiting.
     */
    private InputStream input;
    private OutputStream output;

    private Runnable acceptTask;

    private Thread serverThread;

    private ServerSocket serverSocket;

    /**
     * Checked only between connections; a connection already being read runs to completion or
     * until stop closes its streams.
     */
    private boolean stopped = false;

    private ResultListener listener;

    private String sampleJson = "{\n" +
            "     \"callMsg\":\"请来取茶\",\n" +
            "     \"isShowVideo\":true,\n" +
            "     \"isShowWaitGetNumber\":true,\n" +
            "     \"numberName\":\"\",\n" +
            "     \"numberTextSize\":85,\n" +
            "     \"operateType\":2324,\n" +
            "     \"prepareNumber\":[\n" +
            "     \"美-24\",\n" +
            "     \"P201\",\n" +
            "     \"饿-46\",\n" +
            "     \"美-25\",\n" +
            "     \"网单-13\"\n" +
            "     ],\n" +
            "     \"serialNumber\":\"unknown\",\n" +
            "     \"waitGetNumber\":[\n" +
            "     \"美-25\",\n" +
            "     \"P2011\",\n" +
            "     \"饿-47\",\n" +
            "     \"网单-14\"\n" +
            "     ]\n" +
            "     }";

    private void notifyListener(String result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }

    /**
     * Closing the server socket makes a blocked accept throw, which is what actually ends the
     * loop, since the flag alone is not seen until the next pass.
     */
    public void stop() {
        stopped = true;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    interface ResultListener {
        void onResult(String result);
    }

    public void start5() {
        stopped = false;
        acceptTask = new Runnable() {
            public void run() {
                try {
                    // Closes a socket left from an earlier start so the port can be bound again.
                    if (serverSocket != null && !serverSocket.isClosed()) {
                        serverSocket.close();
                        serverSocket = null;
                    }
                    serverSocket = new ServerSocket(port);
                    while (!stopped) {
                        Socket socket = serverSocket.accept();
                        Log.d(logTag, "ServerSocket port(" + port + ") accept");
                        input = socket.getInputStream();
                        output = socket.getOutputStream();

                        byte[] buffer = new byte[1024];
                        int len;
                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        // reads until the client closes the stream
                        while ((len = input.read(buffer)) != -1) {
                            data.write(buffer, 0, len);
                        }
                        String json = new String(data.toByteArray(), StandardCharsets.UTF_8);
                        // Keeps only the text between the first '{' and the next '}' after it.
                        // Anything before, any later segment, and input with no '{' are dropped.
                        String[] strings = json.split("\\{");

                        if (strings.length <= 1) {
                            socket.close();
                            continue;
                        }
                        String[] strings2 = strings[1].split("\\}");
                        // split never returns an empty array for a non-empty piece, so this mainly
                        // guards pieces that split discards, such as a segment starting with '}'.
                        if (strings2.length <= 0) {
                            socket.close();
                            continue;
                        }
                        socket.close();
                        // For example, the input x{"a":1}y splits into "x" and "\"a\":1}y"; the
                        // second part then yields "\"a\":1", which is wrapped back as {"a":1}.
                        String resultJson = "{" + strings2[0] + "}";
                        Log.d(logTag, "run resultJson: " + resultJson);
                        notifyListener(resultJson);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        serverThread = new Thread(acceptTask);
        serverThread.start();
    }
}
