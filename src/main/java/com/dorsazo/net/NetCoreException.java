/*
 * An IOException that classifies a network-layer failure by a type (client, network, timeout,
 * http, server, api) and a code, with an optional message, cause and detail. describe and toString
 * render these as readable names through typeName and codeName. isRetryable picks out the client
 * codes worth trying again, and fromError maps a TokenException's type onto this scheme.
 */
package com.dorsazo.net;

import app.dorsazo.client.TokenException;

import java.io.IOException;

public class NetCoreException extends IOException {
    /**
     * Codes are unique across groups, from 0 to 29, so codeName can name any code without knowing
     * its type. The type values 1 to 6 overlap them numerically and live in a separate field.
     */
    public static final int ERROR_UNKNOW = 0;

    public static final int TYPE_CLIENT = 1;
    public static final int ERROR_SERVER_DISABLE = 1;
    public static final int ERROR_SERVER_NOT_INSTALL = 2;
    public static final int ERROR_SERVER_CANT_BIND = 3;
    public static final int ERROR_SERVER_SIGNATURE_ERROR = 4;
    public static final int ERROR_ENV_FILE_ERROR = 5;
    public static final int ERROR_MEDIA_NOT_FOUND = 6;
    public static final int ERROR_NODE_NOT_FOUND = 7;
    public static final int ERROR_IMPL_BUG = 8;
    public static final int ERROR_TIMENOTSYNC = 9;
    public static final int ERROR_API_SERVER_REFUSED = 10;

    public static final int TYPE_NETWORK = 2;
    public static final int ERROR_DNS_FAILED = 11;
    public static final int ERROR_CONSCRYPT_NOT_FOUND = 12;
    public static final int ERROR_SOCKET_TIMEOUT = 13;
    public static final int ERROR_CONNECTION_REFUSED = 14;
    public static final int ERROR_EOF_UNEXPECTED = 15;
    public static final int ERROR_MALFORMED_URL = 16;
    public static final int ERROR_PROTOCOL = 17;
    public static final int ERROR_SSL = 18;
    public static final int ERROR_SSL_HANDSHAKE = 19;
    public static final int ERROR_SSL_KEY = 20;
    public static final int ERROR_SSL_PEER_UNVERIFIED = 21;
    public static final int ERROR_SSL_PROTOCOL = 22;
    public static final int ERROR_UNKNOWN_HOST = 23;
    public static final int ERROR_UNSUPPORTED_ENCODING = 24;
    public static final int ERROR_SOCKET = 25;
    public static final int ERROR_BLOCKED = 26;
    public static final int ERROR_UNREACH = 27;
    public static final int ERROR_NETWORK_INTERFACE = 28;

    public static final int TYPE_TIMEOUT = 3;
    public static final int ERROR_DELAY_API = 29;

    public static final int TYPE_HTTP = 4;
    public static final int TYPE_SERVER = 5;
    public static final int TYPE_API = 6;

    public final int type;
    public final int code;
    public final String message;
    /**
     * The cause also goes to the superclass, so getCause() returns this same value.
     */
    public final Throwable cause;
    public final String detail;

    public String describe() {
        // For example, type 1 with code 3 gives "client/server-can't-bind", and type 4 with code
        // 404 gives "http/404".
        return typeName(type) + "/" + codeName(code);
    }

    public boolean isRetryable() {
        // True only for client errors 1, 2 and 3, so a network failure or a timeout is never
        // retryable here.
        return (type == TYPE_CLIENT && (code == ERROR_SERVER_CANT_BIND || code == ERROR_SERVER_DISABLE || code == ERROR_SERVER_NOT_INSTALL));
    }

    public static String typeName(int type) {
        switch(type) {
        case TYPE_CLIENT: return "client";
        case TYPE_NETWORK: return "network";
        case TYPE_TIMEOUT: return "timeout";
        case TYPE_HTTP: return "http";
        case TYPE_SERVER: return "server";
        case TYPE_API: return "api";
        }
        // Unrecognized types still yield a string; for example, 9 gives "unknow-9".
        return "unknow-"+type;
    }

    public static String codeName(int code) {
        switch(code) {
        case ERROR_UNKNOW: return "unknow";
        case ERROR_SERVER_DISABLE: return "server-disable";
        case ERROR_SERVER_NOT_INSTALL: return "server-not-install";
        case ERROR_SERVER_CANT_BIND: return "server-can't-bind";
        case ERROR_SERVER_SIGNATURE_ERROR: return "server-signature-error";
        case ERROR_ENV_FILE_ERROR: return "env-file-error";
        case ERROR_MEDIA_NOT_FOUND: return "media-not-found";
        case ERROR_NODE_NOT_FOUND: return "node-not-found";
        case ERROR_IMPL_BUG: return "impl-bug";
        case ERROR_TIMENOTSYNC: return "time-not-sync";
        case ERROR_API_SERVER_REFUSED: return  "api-server-refused";

        case ERROR_DNS_FAILED: return "dns-failed";
        case ERROR_CONSCRYPT_NOT_FOUND: return "conscrypt-not-found";
        case ERROR_SOCKET_TIMEOUT: return "socket-timeout";
        case ERROR_CONNECTION_REFUSED: return "connection-refused";
        case ERROR_EOF_UNEXPECTED: return "eof-unexpected";
        case ERROR_MALFORMED_URL: return "malformed-url";
        case ERROR_PROTOCOL: return "protocol";
        case ERROR_SSL: return "ssl";
        case ERROR_SSL_HANDSHAKE: return "ssl-handshake";
        case ERROR_SSL_KEY: return "ssl-key";
        case ERROR_SSL_PEER_UNVERIFIED: return "ssl-peer-unverified";
        case ERROR_SSL_PROTOCOL: return "ssl-protocol";
        case ERROR_UNKNOWN_HOST: return "unknow-host";
        case ERROR_UNSUPPORTED_ENCODING: return "unsupported-encoding";
        case ERROR_SOCKET: return "socket";
        case ERROR_BLOCKED: return "blocked";
        case ERROR_UNREACH: return "unreach";
        case ERROR_NETWORK_INTERFACE: return "network-interface";

        case ERROR_DELAY_API: return "delay-api";
        }
        // Unlisted codes fall back to their decimal text, so codeName never returns null.
        return String.valueOf(code);
    }

    public NetCoreException(int type) {
        // The code defaults to 0, the message to an empty string, and the cause and detail to
        // null.
        this(type, 0, "", null, null);
    }

    public NetCoreException(int type, int code) {
        // Only client errors get a default message, which is the code's name; any other type gets
        // "". For example, (TYPE_NETWORK, ERROR_DNS_FAILED) has the message "".
        this(type, code, type == TYPE_CLIENT ? codeName(code) : "");
    }

    public NetCoreException(int type, int code, String msg) {
        this(type, code, msg, null, null);
    }

    public NetCoreException(int type, int code, String msg, Throwable cause, String detail) {
        // super(cause) makes getMessage() return the cause's string, or null when there is no
        // cause; the msg argument is kept only in the message field.
        super(cause);
        this.type = type;
        this.code = code;
        this.message = msg;
        this.cause = cause;
        this.detail = detail;
    }

    public static NetCoreException fromError(TokenException e) {
        // TokenException types 1 to 3 become the three retryable client errors, 4 becomes a
        // timeout with code 0, and anything else becomes a non-retryable ERROR_IMPL_BUG.
        switch (e.type) {
        case 1: return new NetCoreException(TYPE_CLIENT, ERROR_SERVER_CANT_BIND);
        case 2: return new NetCoreException(TYPE_CLIENT, ERROR_SERVER_DISABLE);
        case 3: return new NetCoreException(TYPE_CLIENT, ERROR_SERVER_NOT_INSTALL);
        case 4: return new NetCoreException(TYPE_TIMEOUT);
        default: return new NetCoreException(TYPE_CLIENT, ERROR_IMPL_BUG);
        }
    }

    @Override
    public String toString() {
        // Only client errors show the code's name, while other types print the raw number; for
        // example, network code 11 appears as code=11 rather than dns-failed.
        if(type == TYPE_CLIENT) {
            return "NetCoreException{" +
                    "type=" + typeName(type) +
                    ", code=" + codeName(code) +
                    ", msg='" + message +
                    "', source=" + cause + '}';
        }
        return "NetCoreException{" +
                "type=" + typeName(type) +
                ", code=" + code +
                ", msg='" + message +
                "', source=" + cause + '}';
    }
}
