// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.network.exception;

/** Kind of an ApiException, with the text shown when the exception carries none. */
public enum ErrorType {
    BUSINESS("业务异常"),
    NETWORK("网络异常，请检查网络"),
    LOGIN_INVALID("登录失效，请重新登录"),
    PERMISSION_DENIED("没有权限"),
    VERSION("版本不匹配"),
    DISK_FULL("磁盘空间不足"),
    CONFIG_ERROR("配置不匹配"),
    NEED_BUY("服务未购买");

    private final String errorMsg;

    ErrorType(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
