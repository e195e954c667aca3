// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
package com.sankuai.ng.common.log;

/** A log sink; msg parts are joined by the sink. */
public interface ILogger {
    boolean isTraceEnabled(LogLevel logLevel);

    void log(LogLevel logLevel, String tag, Object... msg);
}
