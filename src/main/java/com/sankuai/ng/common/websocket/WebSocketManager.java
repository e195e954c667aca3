/*
 * Process-wide singleton registry that maps string keys to web socket factories, and getWebSocket
 * asks the matching factory for a socket. addDefaultWebSocketFactory fills the default key with a
 * SocketIOFactory over DefaultWebSocketConfig. That factory returns the one instance it built, so
 * repeated getWebSocket() calls yield the same socket until the factory is replaced. Every map
 * access locks the map itself.
 */
package com.sankuai.ng.common.websocket;

import java.util.HashMap;
import java.util.Map;

public final class WebSocketManager {

    private static final String DEFAULT_KEY = "KEY_LOCAL_SERVER";

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile WebSocketManager sInstance;

    private Map<String, IWebSocketFactory> mWebSocketFactoryMap;

    private WebSocketManager() {
        mWebSocketFactoryMap = new HashMap<>();
    }

    public static WebSocketManager getInstance() {
        if (sInstance == null) {
            synchronized (WebSocketManager.class) {
                if (sInstance == null) {
                    sInstance = new WebSocketManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each call builds a new factory and SocketIO and replaces the previous default; the old
     * socket is not disconnected here.
     */
    public void addDefaultWebSocketFactory() {
        synchronized (mWebSocketFactoryMap) {
            IWebSocketFactory factory = new SocketIOFactory(new DefaultWebSocketConfig());
            mWebSocketFactoryMap.put(DEFAULT_KEY, factory);
        }
    }

    public void addWebSocketFactory(String key, IWebSocketFactory factory) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key is null or blank");
        }
        if (factory == null) {
            throw new IllegalArgumentException("factory == null");
        }

        synchronized (mWebSocketFactoryMap) {
            mWebSocketFactoryMap.put(key, factory);
        }
    }

    public IWebSocket getWebSocket() {
        return getWebSocket(DEFAULT_KEY);
    }

    public void removeWebSocketFactory(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("key is null or blank");
        }
        synchronized (mWebSocketFactoryMap) {
            mWebSocketFactoryMap.remove(key);
        }
    }

    /**
     * Returns null for an empty or unknown key; the factory is called outside the lock.
     */
    public IWebSocket getWebSocket(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }

        IWebSocketFactory factory;
        synchronized (mWebSocketFactoryMap) {
            factory = mWebSocketFactoryMap.get(key);
        }
        if (factory != null) {
            return factory.createWebSocket();
        }
        return null;
    }
}
