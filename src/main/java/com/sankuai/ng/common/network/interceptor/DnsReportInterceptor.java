/*
 * Before passing each request on, takes its host and, at most once per 30-second window per host,
 * resolves the host's addresses on a background I/O thread and reports any non-empty address list
 * to the CAT monitor service. The last-report time per host lives in a concurrent map shared by
 * every call on this instance. The request itself proceeds unchanged whether parsing, lookup or
 * reporting succeeds or not.
 */
package com.sankuai.ng.common.network.interceptor;

import com.sankuai.ng.business.common.monitor.cat.CatMonitorManager;
import com.sankuai.ng.common.threadpool.Schedulers;
import com.sankuai.ng.commonutils.CollectionsUtils;
import com.sankuai.ng.commonutils.StringUtils;
import okhttp3.HttpUrl;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 解析请求 host 并上报 DNS 结果，同一 host 每 30 秒最多上报一次
 */
public class DnsReportInterceptor implements Interceptor {

    private static final int UPLOAD_DNS_DURATION = 30000;

    private ConcurrentHashMap<String, Long> urlMap = new ConcurrentHashMap<>();

    private void uploadDnsResult(final String host) {
        long lastRecordTime = urlMap.get(host) == null ? 0 : urlMap.get(host);
        long recordTime = System.currentTimeMillis();
        // The window is inclusive: after a report at time T, a request at T+30000 ms is skipped
        // and one at T+30001 ms reports again.
        if (recordTime - lastRecordTime <= UPLOAD_DNS_DURATION) {
            return;
        }
        // The time is stored before the lookup runs, so a failed or empty lookup still holds off
        // the next attempt for the full window.
        urlMap.put(host, recordTime);
        Schedulers.io("DNS-reporter").execute(new Runnable() {
            @Override
            public void run() {
                List<String> ips = new ArrayList<>();
                if (StringUtils.isEmpty(host)) {
                    return;
                }

                try {
                    InetAddress[] allByName;
                    allByName = InetAddress.getAllByName(host);

                    for (InetAddress address : allByName) {
                        String hostAddress = address.getHostAddress();
                        if (!StringUtils.isEmpty(hostAddress)) {
                            ips.add(hostAddress);
                        }
                    }
                } catch (Exception e) {
                }

                if (!CollectionsUtils.isEmpty(ips)) {
                    CatMonitorManager.getInstance().getCatMonitorService().reportHttpDns(host, ips);
                }
            }
        });
    }

    @Override
    public RawResponse intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String host;
        try {
            HttpUrl httpUrl = HttpUrl.parse(request.url());
            host = httpUrl.host();
            uploadDnsResult(host);
        } catch (Exception e) {
        }
        return chain.proceed(request);
    }
}
