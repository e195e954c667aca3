/*
 * Times each HTTP call that passes through the chain and reports one CatHttpInfo record per call
 * to the CAT monitor service. intercept creates the record and parks it in a thread-local holder.
 * processRequest then stamps the start time, URL and body size. After that, either processResponse
 * adds the duration, HTTP code, body status code and size, or processException marks the failure.
 * The report is sent from a finally block, so failed calls are reported too, and subclasses supply
 * the network type and the recorded URL form.
 */
package com.sankuai.ng.common.network.interceptor;

import com.sankuai.ng.business.common.monitor.cat.CatHttpInfo;
import com.sankuai.ng.business.common.monitor.cat.CatMonitorManager;
import com.sankuai.ng.common.network.IConfigProvider;
import com.sankuai.ng.commonutils.NumberUtils;
import com.sankuai.ng.retrofit2.Header;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.util.List;

public abstract class AbstractLsMonitorInterceptor implements Interceptor {
    protected IConfigProvider mIConfigProvider;
    /**
     * Overwritten with the record of the most recently started call on any thread; the helper
     * methods below never read it.
     */
    protected CatHttpInfo     catHttpInfo;
    /**
     * Bound at the start of intercept and cleared in its finally block, so the process methods
     * must only run inside intercept.
     */
    private final ThreadLocal<CatHttpInfo> mCurrentInfo = new ThreadLocal<CatHttpInfo>();

    public AbstractLsMonitorInterceptor(IConfigProvider iConfigProvider) {
        this.mIConfigProvider = iConfigProvider;
    }

    @Override
    public RawResponse intercept(Chain chain) throws IOException {
        // Each call creates its own record, and the helper methods below read it from a
        // per-thread holder rather than from a parameter.
        CatHttpInfo catHttpInfo = new CatHttpInfo();
        this.catHttpInfo = catHttpInfo;
        mCurrentInfo.set(catHttpInfo);
        catHttpInfo.setNetworkType(getCatNetWorkType());
        Request request = chain.request();
        RawResponse response = null;
        try {
            processRequest(request);
            response = chain.proceed(chain.request());
            processResponse(response);
        } catch (Exception ex) {
            processException(ex);
            throw ex;
        } finally {
            // Cleared before reporting so a pooled thread does not carry a finished record into
            // its next call; the report still uses the local reference.
            mCurrentInfo.remove();
            CatMonitorManager.getInstance().getCatMonitorService().report(catHttpInfo);
        }
        return response;
    }

    private void processRequest(Request request) {
        CatHttpInfo catHttpInfo = mCurrentInfo.get();
        if (request == null) {
            return;
        }
        catHttpInfo.setTime(System.currentTimeMillis());
        catHttpInfo.setUrl(getCatUrl(request.url()));
        catHttpInfo.setTunnel(0);
        if (request.body() != null) {
            catHttpInfo.setRequestSize((int) (request.body().contentLength()));
        }
    }

    private void processResponse(RawResponse response) {
        CatHttpInfo catHttpInfo = mCurrentInfo.get();
        // Duration is the current time minus the start stamped by processRequest, cast to int
        // milliseconds; the exception path never sets it.
        catHttpInfo.setResponseTime((int) (System.currentTimeMillis() - catHttpInfo.getTime()));
        //HTTP自身
        if (response == null) {
            // 响应为空
            catHttpInfo.setStatusCode(101011);
            return;
        }
        catHttpInfo.setHttpCode(response.code());

        //内容里的相应码和size，101012 表示响应码缺失或无法解析
        int contentCode = 101012;
        int contentSize = 0;
        List<Header> headerList = response.headers();
        // Header names are matched case-sensitively, and if a header repeats, the last value wins.
        for (Header header : headerList) {
            if ("Response-Code".equals(header.getName())) {
                contentCode = NumberUtils.parseInt(header.getValue(), 101012);
                continue;
            }
            if ("Content-Length".equals(header.getName())) {
                contentSize = NumberUtils.parseInt(header.getValue(), 0);
            }
        }
        // A parsed code is prefixed by adding 100000, so a Response-Code of 200 is recorded as
        // 100200, while the marker 101012 is recorded unchanged.
        if (contentCode != 101012) {
            contentCode += 100000;  //接口返回的响应码增加前缀
        }
        catHttpInfo.setStatusCode(contentCode);
        catHttpInfo.setResponseSize(contentSize);
    }

    private void processException(Exception ex) {
        CatHttpInfo catHttpInfo = mCurrentInfo.get();
        // intercept rethrows the exception after this, so the record keeps HTTP code -1 with no
        // response time or response size.
        catHttpInfo.setHttpCode(-1);
        // 请求异常
        catHttpInfo.setStatusCode(101020);
    }

    protected abstract int getCatNetWorkType();

    protected abstract String getCatUrl(String url);
}
