/*
 * String keys that tie service interfaces, through @UniqueKey, to factories registered in
 * NetworkManager.
 */
package com.sankuai.ng.common.network;

public final class UrlUniqueKey {

    private UrlUniqueKey() {

    }

    /**
     * 线上版本
     */
    public static final String KEY_UNIFORM_ONLINE = "rmsAPI";

    /**
     * 本地服务
     */
    public static final String KEY_LOCALSERVER = "lsApi";
}
