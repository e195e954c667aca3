/*
 * Writes a text trace of each request to HttpLogPrinter. Before the call it logs the start time,
 * method, URL and headers. After the call it logs the end time, elapsed milliseconds, response
 * code, headers, body length and current thread name. When anything in the try block throws, it
 * writes the request details again with the error text, calls saveLog and rethrows the same
 * exception. A null request is handed on without timing or logging.
 */
package com.sankuai.ng.common.network.interceptor;

import com.sankuai.ng.common.network.log.HttpLogPrinter;
import com.sankuai.ng.commonutils.DateUtils;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.retrofit2.Header;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * desc 类描述: 日志拦截器，负责打印请求日志
 */
public class LogInterceptor implements Interceptor {

    private void processRequest(Request request) {
        if (request == null) {
            HttpLogPrinter.addLog("request is null");
            return;
        }
        HttpLogPrinter.addLog("requestMethod : ", request.method());
        HttpLogPrinter.addLog("requestUrl : ", request.url());
        List<Header> headers = request.headers();
        StringBuilder headerString = new StringBuilder(1024);
        headerString.append("requestHeaders : ");
        headerString.append("{");
        for (int i = 0; i < headers.size(); i++) {
            Header header = headers.get(i);
            if (i > 0) {
                headerString.append(",");
            }
            headerString.append("\"");
            headerString.append(header.getName());
            headerString.append("\":\"");
            headerString.append(header.getValue());
            headerString.append("\"");
        }
        headerString.append("}");
        HttpLogPrinter.addLog(headerString.toString());
    }

    private void processResponse(RawResponse response) {
        if (response == null) {
            HttpLogPrinter.addLog("response is null");
            return;
        }
        HttpLogPrinter.addLog("responseCode : ", response.code());
        List<Header> headers = response.headers();
        StringBuilder headerString = new StringBuilder();
        headerString.append("responseHeaders : ");
        headerString.append("{");
        // Unlike the request side, a null header list is tolerated here and renders as {}.
        if (headers != null) {
            for (int i = 0; i < headers.size(); i++) {
                Header header = headers.get(i);
                if (i > 0) {
                    headerString.append(",");
                }
                headerString.append("\"");
                headerString.append(header.getName());
                headerString.append("\":\"");
                headerString.append(header.getValue());
                headerString.append("\"");
            }
        }
        headerString.append("}");
        HttpLogPrinter.addLog(headerString.toString());
        HttpLogPrinter.addLog("responseContentLength : ", response.body().contentLength());
        HttpLogPrinter.addLog("currentThread : ", Thread.currentThread().getName());
    }

    @Override
    public RawResponse intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request == null) {
            return chain.proceed(request);
        }

        long requestStartTimeMilliseconds = System.currentTimeMillis();
        String requestStartTime = DateUtils.formatFullMicroTime(requestStartTimeMilliseconds);
        RawResponse response;
        try {
            HttpLogPrinter.addLog("requestStartTime : ", requestStartTime);
            processRequest(request);
            response = chain.proceed(request);
            if (requestStartTimeMilliseconds > -1) {
                long requestEndTimeMillisecond = System.currentTimeMillis();
                String requestEndTime = DateUtils.formatFullMicroTime(requestEndTimeMillisecond);
                HttpLogPrinter.addLog("requestEndTime : ", requestEndTime);
                // Elapsed time covers the whole rest of the chain, including any work done by
                // interceptors after this one.
                HttpLogPrinter.addLog("requestCostTime : ", (requestEndTimeMillisecond - requestStartTimeMilliseconds), "ms");
            }
            processResponse(response);
            return response;
        } catch (Exception e) {
            //catch异常，先输出基础请求参数，然后再将抛出
            String logMsg;
            // Socket timeouts, refused connections and other socket errors are logged by message
            // only; any other exception is logged with its full stack trace.
            if (e instanceof SocketTimeoutException || e instanceof ConnectException || e instanceof SocketException) {
                logMsg = "network error" + '\n' + e.getMessage();
            } else {
                logMsg = StringUtils.getStackTraceString(e);
            }
            // Start time and request details are repeated so the lines for a failed call sit
            // together with the error text before they are saved.
            HttpLogPrinter.addLog("requestStartTime : ", requestStartTime);
            processRequest(request);
            long requestEndTimeMillisecond = System.currentTimeMillis();
            String requestEndTime = DateUtils.formatFullMicroTime(requestEndTimeMillisecond);
            HttpLogPrinter.addLog("requestEndTime : ", requestEndTime);
            HttpLogPrinter.addLog("requestCostTime : ", (requestEndTimeMillisecond - requestStartTimeMilliseconds), "ms");
            HttpLogPrinter.addLog(logMsg);
            // Within this class saveLog is called only on this failure path, after all lines for
            // the failed call have been added.
            HttpLogPrinter.saveLog();
            throw e;
        }
    }
}
