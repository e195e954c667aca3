package com.sankuai.ng.common.network;

/**
 * Builds service instances for one key registered through NetworkManager.addNetworkFactory.
 */
public interface INetworkFactory {
    /**
     * 根据cls类创建网络服务
     *
     * @param cls 网络服务类
     * @return 网络服务对象
     */
    <T> T getService(Class<T> cls);

}
