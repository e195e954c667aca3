/*
 * Retries a request up to three more times when proceeding fails with an EOF or socket-timeout
 * exception, rebuilding it each time with a Connection: close header so the next attempt does not
 * reuse the connection. Other IOExceptions, and a fourth qualifying failure, are rethrown.
 */
package com.sankuai.ng.common.network.interceptor;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.retrofit2.Interceptor;
import com.sankuai.ng.retrofit2.Request;
import com.sankuai.ng.retrofit2.raw.RawResponse;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * desc 类描述: 网络请求发生 EOF 或超时异常时，关闭连接后重试
 */
public class SocketEOFInterceptor implements Interceptor {
    private static final String TAG               = "HTTP|SocketEOFInterceptor";
    //注意：发生SocketTimeout和EOF异常时，需要禁用Connection(即在header加入Connection:close)。
    private static final int    MAX_RETRY_COUNT   = 3;
    /**
     * Not used to limit retries; the limit is counted per request in intercept.
     */
    private              int    mCurrentRetryCount;

    @Override
    public RawResponse intercept(Chain chain) throws IOException {

        Request request = chain.request();
        int retryCount = 0;

        while (true) {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                // retryCount grows only for qualifying exceptions, and the check runs before the
                // increment. Values 0, 1 and 2 allow a retry and 3 throws, so there are at most
                // four attempts in total.
                if (retryWithCloseConnection(e) && retryCount++ < MAX_RETRY_COUNT) {
                    LogHelper.e(TAG, e);
                } else {
                    throw e;
                }

                //重新设置请求的header禁用连接
                Request.Builder builder = request.newBuilder();
                builder.header("Connection", "close");
                request = builder.build();
            }
        }
    }

    private boolean retryWithCloseConnection(IOException e) {
        // A SocketTimeoutException counts only at the top level, while an EOFException anywhere in
        // the cause chain makes the failure retryable.
        boolean retry = e instanceof EOFException || e instanceof SocketTimeoutException;
        Throwable cause = e.getCause();
        while (cause != null) {
            if ((cause instanceof EOFException)) {
                retry = true;
            }
            cause = cause.getCause();
        }
        return retry;
    }
}
