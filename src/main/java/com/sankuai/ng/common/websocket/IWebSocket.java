package com.sankuai.ng.common.websocket;

import okhttp3.HttpUrl;

/**
 * describe: websocket接口
 */
public interface IWebSocket {

    /**
     * 连接地址
     */
    void connect();

    /**
     * 结束连接
     */
    void disconnect();

    /**
     * 检查连接状态，是否重新初始化
     */
    void checkAndConnect();

    /**
     * 重新连接
     * 用来尝试修复websocket连接已死亡
     */
    void reconnect();

    /**
     * @return true：websocket已成功连接；false：websocket连接状态未知
     */
    boolean isConnected();

    /**
     * 添加消息处理者
     *
     * @param msgType 通道类型
     * @param handler 消息处理者
     */
    void addMessageHandler(String msgType, IMessageHandler handler);

    /**
     * 移除消息处理者
     * @param msgType 通道类型
     * @param handler 消息处理者
     */
    void removeMessageHandler(String msgType, IMessageHandler handler);

    /**
     * 添加socket状态回调
     *
     * @param listener 状态回调
     * @see ISocketStatusListener
     */
    void addSocketStatusListener(ISocketStatusListener listener);

    /**
     * 移除socket状态回调
     * @param listener 状态回调
     */
    void removeSocketStatusListener(ISocketStatusListener listener);

    /**
     * 获取当前socket获取配置信息
     */
    IWebSocketConfig getWebSocketConfig();

    /**
     * 获取当前socket连接地址
     */
    HttpUrl getSocketUrl();

    /**
     * 发送websocket消息
     * @param message 消息内容
     */
    void send(Object message);
}
