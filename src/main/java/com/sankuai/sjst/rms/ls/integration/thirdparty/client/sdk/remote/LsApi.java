/*
 * Declares the single heartbeat call, a GET to /api/monitor/alive whose AliveResp result arrives
 * as an RxJava Observable.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote;

import com.sankuai.ng.retrofit2.http.GET;
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.to.AliveResp;

import io.reactivex.Observable;

/**
 * @description: ls服务api，心跳接口
 */
public interface LsApi {

    @GET("/api/monitor/alive")
    Observable<AliveResp> alive();
}
