package com.sankuai.ng.common.websocket;

/**
 * describe: 转换器接口
 */
interface IMessageConverter<F, T> {

    /**
     * 将消息转换为对应的对象
     *
     * @param msg 原始消息
     * @return 返回的数据
     */
    T convert(F msg);
}
