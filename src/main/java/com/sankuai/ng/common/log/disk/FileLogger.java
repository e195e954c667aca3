/*
 * A disk-backed ILogger that passes entries to a FileLogPrinter, whose writer thread starts when
 * the logger is created. log drops calls that have no message parts and any level whose code is
 * not above DEBUG's.
 */
package com.sankuai.ng.common.log.disk;

import com.sankuai.ng.common.log.ILogger;
import com.sankuai.ng.common.log.LogLevel;

/**
 * 由{@linkplain ILogPrinter}实现
 */
public class FileLogger implements ILogger {

  private ILogPrinter mLogPrinter;
  public FileLogger(ILogConfig logConfig) {
    mLogPrinter = new FileLogPrinter(logConfig);
  }

  public void force() {
    mLogPrinter.force();
  }

  @Override public boolean isTraceEnabled(LogLevel logLevel) {
    return logLevel.getCode() > LogLevel.DEBUG.getCode();
  }

  @Override public void log(LogLevel logLevel, String tag, Object... msg) {
    if (msg == null || msg.length == 0 || !isTraceEnabled(logLevel)) {
      return;
    }
    mLogPrinter.print(logLevel, tag, msg);
  }
}
