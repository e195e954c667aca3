/*
 * Contract for pluggable log output used by LogHelper. The level constants rise with severity, so
 * LogHelper can filter with a single numeric comparison.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

/**
 * 客户定制日志实现类需要实现该接口
 * 默认情况采用JavaDebugLogger实现
 *
 */
public interface ILogger {

    int LEVEL_VERBOSE = 1;
    int LEVEL_DEBUG = 2;
    int LEVEL_INFO = 3;
    int LEVEL_WARN = 4;
    int LEVEL_ERROR = 5;

    /**
     * 日志打印
     *
     * @param level   级别
     * @param tag     日志前缀
     * @param message 日志内容
     * @param thr     异常堆栈
     */
    void printLog(int level, String tag, String message, Throwable thr);
}
