/*
 * Holds the decoded result of an API call: a payload, a numeric code and a message, read and
 * written under the JSON names data, code and message. A call counts as successful only when the
 * code is 0.
 */
package com.sankuai.ng.common.network;

import com.google.gson.annotations.SerializedName;

import com.sankuai.ng.commonutils.StringUtils;

public class ApiResponse<T> {


    private static final int CODE_OK = 0;

    /**
     * 返回实体
     */
    @SerializedName("data")
    private T data;


    /**
     * 返回错误码
     */
    @SerializedName("code")
    private int code = -1;

    /**
     * 错误信息描述
     */
    @SerializedName("message")
    private String message = "";

    public T getData() {
        return data;
    }


    public int getErrorCode() {
        return code;
    }

    public String getErrorMsg() {
        return message;
    }

    /**
     * The code starts at -1, so an instance whose code was never set reports failure.
     */
    public boolean isSuccessful() {
        return code == CODE_OK;
    }

    public void setData(T data) {
        this.data = data;
    }


    public void setErrorCode(int code) {
        this.code = code;
    }

    public void setErrorMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApiResponse{" +
                "message='" + message + '\'' +
                ", data=" + data +
                ", code=" + code +
                '}';
    }

    /**
     * Returns defaultMessage when StringUtils.isEmpty flags the stored message, and otherwise the
     * stored message unchanged.
     */
    public String getErrorMsg(String defaultMessage) {
        return StringUtils.isEmpty(message) ? defaultMessage : message;
    }
}
