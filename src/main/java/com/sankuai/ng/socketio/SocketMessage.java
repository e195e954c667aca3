/*
 * Carries one incoming event to handlers: either received data with the server's optional ack
 * callback, or an exception from an error event.
 */
package com.sankuai.ng.socketio;

import io.socket.client.Ack;

public final class SocketMessage {

    private Object data;
    private Exception exception;
    private Ack ack;

    public SocketMessage(Object data, Exception exception, Ack ack){

        this.data = data;
        this.exception = exception;
        this.ack = ack;
    }

    /**
     * Does nothing when the sender requested no acknowledgement.
     */
    public void ack(Object... args){

        if(this.ack != null){

            this.ack.call(args);
        }
    }

    public Object data(){

        return this.data;
    }

    public Exception exception(){

        return this.exception;
    }

    public Ack getAck() {
        return ack;
    }

    public boolean isEmpty(){

        return (this.exception == null && this.data == null);
    }
}
