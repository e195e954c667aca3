package com.sankuai.ng.common.network;

import okhttp3.Dns;

import com.sankuai.ng.retrofit2.CallAdapter;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.raw.RawCall;

import java.util.HashMap;
import java.util.List;

/**
 * @ Description:  Retrofit需要的一些配置接口
 */
public interface IConfigProvider {

    /**
     * 是否是调试状态
     *
     * @return
     */
    boolean isDebug();

    /**
     * 返回请求链接
     *
     * @return
     */
    String getHost();

    /**
     * 返回默认拦截器
     *
     * @return
     */
    List<Interceptor> getDefaultInterceptors();

    /**
     * 返回当前时间
     *
     * @return
     */
    long getCurrentTime();

    /**
     * 返回CallFactory
     *
     * @return
     */
    RawCall.Factory getCallFactory();

    /**
     * 适配器
     *
     * @return
     */
    List<CallAdapter.Factory> getCallAdapterFactoryList();

    /**
     * Header Interceptor 相关 begin
     **/
    HashMap<String, String> getHeaders();
    /* Header End */

    /**
     * Param Interceptor 相关 begin
     **/
    HashMap<String, String> getParams();
    /* Param End */

    /**
     * 是否使用shark
     * @return
     */
    boolean isUseShark();
    /**
     * 返回Dns
     */
    Dns getDns();

    /**
     *  自定义拦截器
     */
    List<Interceptor> getCustomInterceptors();
}
