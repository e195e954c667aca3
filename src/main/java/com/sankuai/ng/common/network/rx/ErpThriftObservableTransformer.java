package com.sankuai.ng.common.network.rx;

import C3.n_2;

import U3.a_2;

import com.sankuai.ng.common.log.LogHelper;
import com.sankuai.ng.common.network.exception.ApiException;
import com.sankuai.ng.common.network.exception.ExceptionCenter;
import com.sankuai.ng.common.network.exception.NullResponseException;
import com.sankuai.sjst.local.server.http.response.thrift.RestThriftResponse;

import io.reactivex.Observable;

import java.util.Map;

import lombok.SneakyThrows;

import org.apache.thrift.TBase;

import x3.p_2;
import x3.q_2;
import x3.s_2;
import x3.t_2;

/**
 * Description: 请求成功 ，解包 RestThriftResponse 中数据
 */
public final class ErpThriftObservableTransformer {

    /**
     * Static helpers only. Creating an instance, even by reflection, fails.
     */
    private ErpThriftObservableTransformer() {
        throw new UnsupportedOperationException();
    }

    private static final String TAG = "ErpThriftObservableTransformer";


    /**
     * Emits t once, then completes.
     */
    private static <T> Observable<T> createData(final T t) {
        return Observable.create(new q_2() {
            @Override
            public void subscribe(p_2 e) {
                try {
                    e.onNext(t);
                } catch (Exception exception) {
                    // onComplete below still runs after this onError.
                    e.onError(exception);
                }
                e.onComplete();
            }
        });
    }

    /**
     * SneakyThrows lets the exceptions thrown here pass without a throws clause.
     */
    @SneakyThrows
    private static <T extends TBase> void handleBusinessException(RestThriftResponse<T> response, Map<String, Object> extra) {
        // A null response fails before any field is read. Otherwise status code 0 is the only
        // success: code 1 or -1 is logged, reported and thrown.
        if (response == null) {
            throw new NullResponseException("ApiResponse is null");
        } else if (response.getStatus().getCode() != 0) {
            LogHelper.e(TAG, response.getStatus().getCode() + " " + response.getStatus().getMessage());
            // Built from the status, with extra attached before ExceptionCenter sees it, so its
            // report carries it.
            ApiException e = ApiException.builder(response.getStatus());
            e.addExtra(extra);
            ExceptionCenter.handleException(e);
            throw e;
        }
    }

    private static <T extends TBase> s_2 handleResponse(RestThriftResponse<T> tApiResponse, Map<String, Object> extra) {
        handleBusinessException(tApiResponse, extra);
        // Reached only for a non-null response with status code 0.
        return createData(tApiResponse.getData());
    }

    /**
     * 处理返回结果，切换订阅线程
     */
    public static <T extends TBase> t_2 handleResult() {
        // No extra fields for error reports.
        return handleResultWithExtra(null);
    }

    /**
     * 处理返回结果，切换订阅线程
     * extra: 错误上报 的扩展字段
     */
    public static <T extends TBase> t_2 handleResultWithExtra(final Map<String, Object> extra) {
        // Same pipeline as the WithoutScheduler variant, plus subscribeOn, which moves
        // subscription and the upstream work onto a_2.b().
        return new t_2() {
            @Override
            public s_2 apply(Observable upstream) {
                // Upstream items must be RestThriftResponse. Each successful one is replaced by
                // its data.
                return upstream.flatMap(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((RestThriftResponse) value);
                    }

                    public s_2 apply(RestThriftResponse<T> response) {
                        return handleResponse(response, extra);
                    }
                }).onErrorResumeNext(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((Throwable) value);
                    }

                    public s_2 apply(Throwable throwable) {
                        // Any error, business or not, ends here. It is converted to ApiException,
                        // given extra and re-emitted. Only business failures went through
                        // ExceptionCenter.
                        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
                        apiException.addExtra(extra);
                        return Observable.error(apiException);
                    }
                }).subscribeOn(a_2.b());
            }
        };
    }

    /**
     * 处理返回结果，线程不切换
     * extra: 错误上报 的扩展字段
     */
    public static <T extends TBase> t_2 handleResultWithExtraWithoutScheduler(final Map<String, Object> extra) {
        return new t_2() {
            @Override
            public s_2 apply(Observable upstream) {
                return upstream.flatMap(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((RestThriftResponse) value);
                    }

                    public s_2 apply(RestThriftResponse<T> response) {
                        return handleResponse(response, extra);
                    }
                }).onErrorResumeNext(new n_2() {
                    @Override
                    public Object apply(Object value) {
                        return apply((Throwable) value);
                    }

                    public s_2 apply(Throwable throwable) {
                        ApiException apiException = ExceptionHandleUtils.transformerException(throwable);
                        apiException.addExtra(extra);
                        return Observable.error(apiException);
                    }
                });
            }
        };
    }

    /**
     * 处理返回结果，线程不切换
     */
    public static <T extends TBase> t_2 handleResultWithoutScheduler() {
        return handleResultWithExtraWithoutScheduler(null);
    }


}
