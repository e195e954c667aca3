/*
 * Exception that carries a server error code, a message, an error category, extra data and a flag
 * recording whether the error was already acted on. Instances are created from a cause, an
 * ApiResponse or a Thrift Status, and are tuned with chainable setters. ExceptionCenter later
 * reads the code and rewrites the category and the flag.
 */
package com.sankuai.ng.common.network.exception;

import com.sankuai.ng.common.network.ApiResponse;
import com.sankuai.ng.commonutils.CollectionsUtils;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.sjst.local.server.http.response.thrift.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Api网络请求抛出的异常.
 *
 */
public class ApiException extends Exception {

    private ErrorType errorType = ErrorType.BUSINESS;

    /**
     * Stays -1 unless a constructor or errorCode sets it; that value matches no case in
     * ExceptionCenter.
     */
    private int errorCode = -1;

    private String errorMsg;

    /**
     * addExtra merges into this map: null or empty maps are ignored, and repeated keys take the
     * newer value.
     */
    private Map<String, Object> extra = new HashMap<>();

    /**
     * 异常事件是否处理上报
     */
    private boolean isHandle = false;

    public static ApiException builder() {
        return new ApiException();
    }

    public static ApiException builder(Throwable cause) {
        return new ApiException(cause);
    }

    public static ApiException builder(ApiResponse apiResponse) {
        return new ApiException(apiResponse);
    }

    public static ApiException builder(Status status) {
        return new ApiException(status);
    }

    public ApiException() {

    }

    public ApiException(Throwable cause) {
        super(cause);
    }

    public ApiException(ApiResponse apiResponse) {
        this.errorCode = apiResponse.getErrorCode();
        this.errorMsg = apiResponse.getErrorMsg("");
    }

    public ApiException(Status status) {
        this.errorCode = status.getCode();
        this.errorMsg = status.getMessage();
    }

    public void addExtra(Map<String, Object> map) {
        if (CollectionsUtils.isEmpty(map)) {
            return;
        }
        extra.putAll(map);
    }

    /**
     * These setters return this, so calls can be chained after a builder.
     */
    public ApiException errorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public ApiException errorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public ApiException errorType(ErrorType errorType) {
        this.errorType = errorType;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取errorMsg
     * @return 错误信息
     */
    public String getErrorMsg() {
        return getErrorMsg("");
    }

    /**
     * 获取errorMsg
     * @param msg 其他错误
     * @return 错误信息：errorMsg 不可用时，使用msg,msg 也不可用时，使用默认错误信息
     */
    public String getErrorMsg(String msg) {
        // Fallback example: with errorMsg null and msg "", the category default is returned, so a
        // fresh instance reports the BUSINESS message; an errorMsg of "timeout" wins over any msg.
        if (!StringUtils.isEmpty(this.errorMsg))
            return this.errorMsg;
        else if (!StringUtils.isEmpty(msg))
            return msg;
        else
            return this.errorType.getErrorMsg();
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    /**
     * Returns the live map, so changes made by callers show up in toString.
     */
    public Map<String, Object> getExtra() {
        return extra;
    }

    public boolean isHandle() {
        return isHandle;
    }

    /**
     * Not read by getErrorMsg; ExceptionCenter sets this flag per code.
     */
    public void setHandle(boolean handle) {
        isHandle = handle;
    }

    @Override
    public String toString() {
        return "ApiException{" +
                "errorType=" + errorType +
                ", errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", extra=" + extra +
                ", isHandle=" + isHandle +
                '}';
    }
}
