/*
 * Callback contract with two hooks: connection loss and developer authorization expiry.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.listener;

public interface EventListener {

    /**
     * 连接断开时回调
     */
    void onDisconnect();

    /**
     * 开发者授权过期事件
     */
    void onDeveloperAuthExpire();
}
