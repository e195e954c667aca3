package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote;

import com.sankuai.ng.retrofit2.http.FieldMap;
import com.sankuai.ng.retrofit2.http.FormUrlEncoded;
import com.sankuai.ng.retrofit2.http.POST;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.AppAuthResp;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.DevelopAuthResResp;

import io.reactivex.Observable;

import java.util.Map;

/**
 * @description: 远程API
 */
public interface CloudApi {

    /**
     * 开发者资源获取接口
     */
    @POST("/rms/base/v1/auth/resources/get")
    @FormUrlEncoded
    Observable<DevelopAuthResResp> getResources(@FieldMap Map<String, String> param);


    /**
     * app授权接口
     */
    @POST("/rms/base/api/v1/thirdparty/appauth")
    @FormUrlEncoded
    Observable<AppAuthResp> appAuth(@FieldMap Map<String, String> param);



}
