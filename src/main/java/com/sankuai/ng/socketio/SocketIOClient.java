/*
 * Wraps a Socket.IO client socket that starts connecting as soon as it is built: the builder
 * collects a URL, fixed request headers, optional IO.Options and listeners, and the constructor
 * creates the socket, registers the library events and calls connect. Each library event is passed
 * to copies of the listener or handler lists, so callbacks may add or remove listeners during
 * dispatch, and one throwing callback does not stop the rest. Both message and error events become
 * SocketMessage objects for every handler. Each transport's outgoing request headers are
 * overwritten with the builder's headers, and the latest response headers are kept for
 * getSocketResponseHeaders. After destroy, or after a failed setup, the socket is null and the
 * socket methods do nothing or report false.
 */
package com.sankuai.ng.socketio;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import io.socket.emitter.Emitter;

import io.socket.engineio.client.Transport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class SocketIOClient{

    private String url;
    /**
     * Fixed headers from the builder; onRequestHeaders writes each of their names into every
     * request a transport makes.
     */
    private Headers headers;
    /**
     * Replaced each time a transport reports non-empty response headers; null until the first such
     * report.
     */
    private Headers socketResponseHeaders;
    /**
     * Null after destroy or after setup in the constructor threw; connect, disconnect, destroy,
     * sendMessage, getSessionId and isConnected check it before use.
     */
    private Socket socket;

    /**
     * Add, remove and the dispatch copies lock on this; dispatch calls listeners outside the lock,
     * so a listener may remove itself during a callback without breaking the loop.
     */
    private final List<OnConnectionListener> connectionListeners = new ArrayList<>();
    private final List<OnMessageHandler> messageHandlers = new ArrayList<>();

    /**
     * Listener lists are copied, so later changes to the builder's lists do not reach this client.
     * The socket connects immediately, and an exception during setup leaves an inert client rather
     * than propagating out of build().
     */
    private SocketIOClient(Builder builder){

        this.url = builder.url;
        this.headers = builder.headerBuilder.build();
        this.connectionListeners.addAll(builder.connectionListeners);
        this.messageHandlers.addAll(builder.messageHandlers);

        try{

            IO.Options options;
            if(builder.options != null){

                options = builder.options;
            }
            else{

                options = new IO.Options();
            }
            // Overwrites any transports the caller set, on the same options object that was passed
            // to addOptions, so websocket is listed first and then polling.
            options.transports = new String[]{"websocket", "polling"};

            // IO.socket throws on a URL it cannot parse; the catch below handles that case.
            this.socket = IO.socket(this.url, options);

            // All handlers are registered before connect() below, so no early event is emitted
            // without a listener.
            this.socket

                    .on("connect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            onSocketConnected();
                        }
                    })

                    .on("disconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            onSocketDisconnected();
                        }
                    })

                    .on("connect_timeout", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            onSocketConnectTimeout();
                        }
                    })

                    .on("connect_error", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            // A generic IOException is used when the library supplies no
                            // Exception, and a supplied cause is wrapped, so listeners always
                            // receive an IOException.
                            Exception exception = new IOException("connect error");

                            if (args != null && args.length > 0 && args[0] instanceof Exception) {

                                exception = new IOException((Exception) args[0]);
                            }

                            onSocketConnectError(exception);
                        }
                    })

                    .on("reconnect_error", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            // Same wrapping as connect_error, but the result goes to
                            // onReConnectError instead of onConnectError.
                            Exception exception = new IOException("connect error");

                            if (args != null && args.length > 0 && args[0] instanceof Exception) {

                                exception = new IOException((Exception) args[0]);
                            }

                            onReSocketConnectError(exception);
                        }
                    })

                    .on("reconnect_failed", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            onReSocketConnectFailed();
                        }
                    })

                    .on("reconnect", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            onReSocketConnect();
                        }
                    })

                    .on("reconnect_attempt", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            onReSocketConnectAttempt();
                        }
                    })

                    .on("message", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            // Events with no arguments are dropped. The first argument is the
                            // payload, and an Ack, if the server asked for one, is the last: args
                            // = [payload, ack] gives data = payload and ack = ack, while a
                            // single-argument event has no ack.
                            if(args != null && args.length > 0){

                                Object data = args[0];

                                Ack ack = null;
                                if(args.length > 1){

                                    Object object = args[args.length - 1];
                                    if(object != null && object instanceof Ack){

                                        ack = (Ack) object;
                                    }
                                }

                                SocketMessage socketMessage = new SocketMessage(data, null, ack);

                                onMessageReceived(socketMessage);
                            }
                        }
                    })

                    // Hook each transport to inject request headers and capture response headers
                    .on("transport", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            // Header listeners are attached per transport because each transport
                            // object the socket creates emits its own header events.
                            Transport transport = (Transport) args[0];
                            transport.on("requestHeaders", new Emitter.Listener() {
                                @Override
                                public void call(Object... args) {

                                    if (args != null && args.length > 0) {

                                        Object object = args[0];
                                        if (object instanceof Map) {

                                            // The map is changed in place by onRequestHeaders;
                                            // that mutation is how the configured headers reach
                                            // the outgoing request.
                                            Map<String, List<String>> requestHeaders = (Map) object;
                                            onRequestHeaders(requestHeaders);
                                        }
                                    }
                                }
                            });
                            transport.on("responseHeaders", new Emitter.Listener() {
                                @Override
                                public void call(Object... args) {

                                    if (args != null && args.length > 0) {

                                        Object object = args[0];
                                        if (object instanceof Map) {

                                            Map<String, List<String>> responseHeaders = (Map) object;
                                            onResponseHeaders(responseHeaders);
                                        }
                                    }
                                }
                            });
                        }
                    })

                    .on("error", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {

                            // The first argument, wrapped in an IOException when it is not an
                            // Exception, is delivered to message handlers as a message with no
                            // data and no ack.
                            if(args != null && args.length > 0){

                                Exception exception  = args[0] instanceof Exception
                                        ? (Exception) args[0]
                                        : new IOException(String.valueOf(args[0]));

                                SocketMessage socketMessage = new SocketMessage(null, exception, null);

                                onMessageReceived(socketMessage);
                            }
                        }
                    });

            // Connecting begins here, so callers do not need to call connect() after build().
            this.socket.connect();
        }
        catch(Exception e){

            // Closing stops a partly set-up socket from working in the background; the exception
            // itself is swallowed, and build() still returns a client whose socket methods do
            // nothing.
            if(this.socket != null) {
                this.socket.close();
                this.socket = null;
            }
        }
    }

    /**
     * Null and duplicates by equals are ignored, so a listener added twice is still called once
     * per event.
     */
    public void addConnectionListener(OnConnectionListener connectionListener){

        if(connectionListener == null){
            return;
        }

        synchronized (this){

            if(!this.connectionListeners.contains(connectionListener)){

                this.connectionListeners.add(connectionListener);
            }
        }
    }

    /**
     * Same null and duplicate rules as addConnectionListener, applied to message handlers.
     */
    public void addMessageHandler(OnMessageHandler messageHandler){

        if(messageHandler == null){
            return;
        }

        synchronized (this){

            if(!this.messageHandlers.contains(messageHandler)){

                this.messageHandlers.add(messageHandler);
            }
        }
    }

    /**
     * Resumes after disconnect(); has no effect after destroy() because the socket is gone.
     */
    public void connect(){

        if(this.socket != null){

            this.socket.connect();
        }
    }

    /**
     * Cannot be undone: with the socket dropped, connect() cannot revive the client. The listener
     * lists are cleared only when a socket existed.
     */
    public void destroy(){

        if(this.socket != null) {

            this.socket.close();
            this.socket = null;

            this.connectionListeners.clear();
            this.messageHandlers.clear();
        }
    }

    /**
     * Unlike destroy, this keeps the socket and all listeners, so a later connect() works again.
     */
    public void disconnect(){

        if(this.socket != null){

            this.socket.disconnect();
        }
    }

    /**
     * Returns an empty string when there is no socket; otherwise whatever id the socket currently
     * holds.
     */
    public String getSessionId(){

        if(this.socket == null){

            return "";
        }

        return this.socket.id();
    }

    /**
     * Holds only the most recent transport's response headers, or null if none have arrived yet.
     */
    public Headers getSocketResponseHeaders(){

        return socketResponseHeaders;
    }

    public boolean isConnected(){

        if(this.socket != null){

            return this.socket.connected();
        }

        return false;
    }

    /**
     * Removal is by equals; null or unknown listeners are ignored.
     */
    public void removeConnectionListener(OnConnectionListener connectionListener){

        if(connectionListener == null) {

            return;
        }

        synchronized (this){

            if(this.connectionListeners.contains(connectionListener)){

                this.connectionListeners.remove(connectionListener);
            }
        }
    }

    public void removeMessageHandler(OnMessageHandler messageHandler){

        if(messageHandler == null) {

            return;
        }

        synchronized (this){

            if(this.messageHandlers.contains(messageHandler)){

                this.messageHandlers.remove(messageHandler);
            }
        }
    }

    /**
     * Null data is dropped silently; otherwise it is sent as a plain message event with no ack
     * callback.
     */
    public void sendMessage(Object data){

        if(data == null){
            return;
        }

        if(this.socket != null){

            this.socket.send(data);
        }
    }

    /**
     * Messages with neither data nor exception are skipped. Handlers run in registration order on
     * the thread that emitted the event, and a throwing handler's error is printed while the rest
     * still run.
     */
    private void onMessageReceived(SocketMessage socketMessage){

        if(socketMessage == null || socketMessage.isEmpty()){
            return;
        }

        List<OnMessageHandler> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.messageHandlers);
        }

        for(OnMessageHandler onMessageHandler : clone){

            try{

                onMessageHandler.handleMessage(socketMessage);
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Same copy-then-call pattern as every dispatch method: the lock is held only while copying.
     */
    private void onReSocketConnect(){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onReconnect();
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Called before each reconnection attempt, through the same copy-then-call pattern.
     */
    private void onReSocketConnectAttempt(){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onReConnectAttempt();
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Receives the IOException built by the reconnect_error handler.
     */
    private void onReSocketConnectError(Exception exception){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onReConnectError(exception);
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Called when the reconnect_failed event fires, with no cause passed to listeners.
     */
    private void onReSocketConnectFailed(){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onReConnectFailed();
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * For every configured header, the request map entry for that name is replaced with the list
     * from values(name); a name that appears several times in get() is simply written again with
     * the same list rather than appended. Names already in the map but not configured are left
     * untouched.
     */
    private void onRequestHeaders(Map<String, List<String>> requestHeaders){

        if(this.headers != null){

            final List<Header> headers = this.headers.get();
            if(headers != null) {

                for (Header header : headers) {

                    if (requestHeaders != null) {

                        requestHeaders.put(header.getName(), this.headers.values(header.getName()));
                    }
                }
            }
        }
    }

    /**
     * Flattens the multi-value map into one Header per value: {Set-Cookie: [a, b]} gives two
     * Header entries. Null keys and null value lists are skipped, and an empty or null map leaves
     * the previous headers in place.
     */
    private void onResponseHeaders(Map<String, List<String>> responseHeaders){

        if(responseHeaders != null && responseHeaders.size() > 0) {

            List<Header> headers = new ArrayList<>();

            for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {

                if(entry.getKey() != null && entry.getValue() != null){

                    for(String value : entry.getValue()){

                        Header header = new Header(entry.getKey(), value);
                        headers.add(header);
                    }
                }
            }

            this.socketResponseHeaders = Headers.of(headers);
        }
    }

    /**
     * Receives the IOException built by the connect_error handler.
     */
    private void onSocketConnectError(Exception exception){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onConnectError(exception);
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Called when the connect_timeout event fires.
     */
    private void onSocketConnectTimeout(){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onConnectTimeout();
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Called on each connect event, after the first connection or a later connect().
     */
    private void onSocketConnected(){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onConnected();
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Called on each disconnect event, whether it follows disconnect() or a lost connection.
     */
    private void onSocketDisconnected(){

        List<OnConnectionListener> clone = new ArrayList<>();

        synchronized (this){

            clone.addAll(this.connectionListeners);
        }

        for(OnConnectionListener onConnectionListener : clone){

            try{

                onConnectionListener.onDisconnected();
            }
            catch(Throwable t){

                t.printStackTrace();
            }
        }
    }

    /**
     * Collects configuration for one client; the listener lists keep insertion order and reject
     * null and duplicates, and the client copies them when it is built.
     */
    public static final class Builder{

        private Headers.Builder headerBuilder = new Headers.Builder();
        private List<OnConnectionListener> connectionListeners = new LinkedList<>();
        private List<OnMessageHandler> messageHandlers = new LinkedList<>();
        private String url;
        private IO.Options options;

        public Builder(){

        }

        public Builder(String url){
            this.url = url;
        }

        public Builder addConnectionListener(OnConnectionListener connectionListener){

            if(connectionListener != null){

                if(!this.connectionListeners.contains(connectionListener)){

                    this.connectionListeners.add(connectionListener);
                }
            }
            return this;
        }

        /**
         * Each call adds to the header set that is later written into every transport request.
         */
        public Builder addHeader(String name, String value){

            headerBuilder.add(name, value);
            return this;
        }

        public Builder addMessageHandler(OnMessageHandler messageHandler){

            if(messageHandler != null){

                if(!this.messageHandlers.contains(messageHandler)){

                    this.messageHandlers.add(messageHandler);
                }
            }
            return this;
        }

        /**
         * Null leaves earlier options in place; the object is kept by reference, and the client
         * constructor overwrites its transports field.
         */
        public Builder addOptions(IO.Options options){

            if(options != null){

                this.options = options;
            }
            return this;
        }

        /**
         * Only a null or empty URL is rejected here; other bad URLs make setup fail in the
         * constructor and yield an inert client.
         */
        public SocketIOClient build(){

            if(this.url == null || this.url.length() == 0){

                throw new IllegalArgumentException("Illegal url :" + this.url);
            }
            return new SocketIOClient(this);
        }

        /**
         * Replaces any URL given to the constructor; it is checked only in build().
         */
        public Builder url(String url){

            this.url = url;
            return this;
        }
    }
}
