package com.sankuai.ng.common.log;

/** A log sink; msg parts are joined by the sink. */
public interface ILogger {
    boolean isTraceEnabled(LogLevel logLevel);

    void log(LogLevel logLevel, String tag, Object... msg);
}
