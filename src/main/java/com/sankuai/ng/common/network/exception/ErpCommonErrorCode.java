/*
 * Holds the integer error codes the server returns, which ExceptionCenter switches on to choose an
 * ErrorType and the bus event to post. Because they are used as case labels, every value must be a
 * compile-time constant distinct from the others, or that switch will not compile. Each constant
 * here has a case in that switch. Some meanings map to two codes, such as 501 and 50000 for a
 * server timeout, and they are treated differently: 501 only becomes NETWORK, while 50000 also
 * gets the NETWORK default message.
 */
package com.sankuai.ng.common.network.exception;

/**
 * erp通用错误码.
 *
 */
public final class ErpCommonErrorCode
{

    /**
     * 请求非法/无效
     */
    public static final int CODE_INVALID_REQUEST = 400;

    /**
     * 请求参数非法
     */
    public static final int CODE_INVALID_PARAMS = 601;

    /**
     * 用户未登录/登录无效...
     */
    public static final int CODE_LOGIN_INVALID = 401;

    /**
     * 用户缺少权限
     */
    public static final int CODE_PERMISSION_DENIED = 402;

    /**
     * 请求时间不合法
     */
    public static final int CODE_TIME_NOT_SYNC = 405;

    /**
     * 网络不稳定，服务异常
     */
    public static final int CODE_SERVER_ERROR = 500;

    /**
     * 服务端处理超时
     */
    public static final int CODE_SERVER_TIMEOUT = 501;

    /**
     * 服务端处理超时
     */
    public static final int CODE_REQUEST_SERVER_TIMEOUT = 50000;

    /**
     * 接口限流
     */
    public static final int CODE_SERVER_LIMTING = 604;

    /**
     * 服务端限流
     */
    public static final int CODE_SERVER_LIMTING_HOST = 50200;

    /**
     * 接口熔断
     */
    public static final int CODE_SERVER_FUSE = 605;

    /**
     * pos版本低
     */
    public static final int CODE_VERSION_CHECK_LOW = 606;

    /**
     * pos版本高
     */
    public static final int CODE_VERSION_CHECK_HIGH = 607;

    /**
     * POS机硬盘已满
     */
    public static final int CODE_DISK_FULL = 608;

    /**
     * 存在多个配置文件，环境冲突
     */
    public static final int CODE_ENV_CONFLICT = 609;

    /**
     * 配置文件错误
     */
    public static final int CODE_CONFIG_NOT_MATCH = 5005;

    /**
     * 员工被踢出
     */
    public static final int CODE_ACCOUNT_IS_KICK  = 7004;

    /**
     * 短digit开关关闭
     */
    public static final int CODE_SHORT_COUNT_SWITCH_OFF = 7039;

    /**
     * 员工被解绑
     */
    public static final int CODE_ACCOUNT_IS_UNBIND = 7019;

    /**
     * 员工已离职
     */
    public static final int CODE_ACCOUNT_IS_LOGOUT = 7020;

    /**
     * 现POS点未绑定
     */
    public static final int CODE_CURRENT_POS_UNBIND = 11107;

    /**
     * 主POS点未绑定
     */
    public static final int CODE_MASTER_POS_UNBIND = 11108;

    /**
     * 本机未购买
     */
    public static final int CODE_NEED_BUY_NOT_BUY = 74400;

    /**
     * 本机未购买过期
     */
    public static final int CODE_NEED_BUY_TIMEOUT = 74401;

    /**
     * 已到达设备购买上限，本机未购买
     */
    public static final int CODE_NEED_BUY_CLOSED = 74402;

    /**
     * LS租用未购买
     */
    public static final int CODE_NEED_BUY_LS_NOT_BUY = 12003;

    /**
     * LS租用购买过期
     */
    public static final int CODE_NEED_BUY_LS_TIMEOUT = 12004;

    /**
     * 订单版本过期 1003
     */
    public static final int CODE_ORDER_VERSION_EXPIRE_1003 = 1003;
    /**
     * 订单版本过期 1021
     */
    public static final int CODE_ORDER_VERSION_EXPIRE_1021 = 1021;

    /**
     * Private constructor, so the class is never instantiated and serves only as a holder of
     * static constants.
     */
    private ErpCommonErrorCode()
    {
    }

}
