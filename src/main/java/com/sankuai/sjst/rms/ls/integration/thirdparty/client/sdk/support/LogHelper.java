/*
 * Routes all SDK logging through one static ILogger, filtered by a static minimum level. Every
 * public method maps to printLog with a fixed level; the varargs variants format the message with
 * MessageFormat first, and the Throwable variants pass the exception along. The logger and the
 * level are plain static fields, so setLogger and setLogLevel change output for every caller at
 * once. By default, JavaDebugLogger writes one timestamped line per call to standard output.
 */
package com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.support;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;

/**
 * 日志处理方法<br/>
 * 在该方法中对日志进行打印,默认采用标准输出
 *
 */

public class LogHelper {


  private static ILogger sLogger = new JavaDebugLogger();
  /**
   * VERBOSE is the lowest level, so nothing is filtered until setLogLevel raises the threshold.
   */
  private static int sLevel = ILogger.LEVEL_VERBOSE;

  /**
   * Debug级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   */
  public static void d(String tag, String message) {
    printLog(ILogger.LEVEL_DEBUG, tag, message, null);
  }

  /**
   * Error级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   */
  public static void e(String tag, String message) {
    printLog(ILogger.LEVEL_ERROR, tag, message, null);
  }

  /**
   * info级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   */
  public static void i(String tag, String message) {
    printLog(ILogger.LEVEL_INFO, tag, message, null);
  }

  /**
   * 根据设定的level进行日志打印<br/>
   * 日志级别采用过滤机制,小于设定级别的日志不会打印<br/>
   * 级别关系:<br/>
   *
   * <pre>
   * ILogger.LEVEL_VERBOSE
   * ILogger.LEVEL_DEBUG
   * ILogger.LEVEL_INFO
   * ILogger.LEVEL_WARN
   * ILogger.LEVEL_ERROR
   * </pre>
   *
   * @param level   级别
   * @param tag     前缀
   * @param message 日志内容
   * @param throwable 异常堆栈
   */
  private static void printLog(int level, String tag, String message, Throwable throwable) {
    // A message passes when its level is at least the threshold; e.g. with INFO (3), DEBUG (2) is
    // dropped and WARN (4) is printed.
    if (level >= sLevel) {
      // Reading the field once keeps the null check and the call on the same logger if setLogger
      // runs concurrently.
      ILogger logger = sLogger;
      if (logger != null) {
        logger.printLog(level, tag, message, throwable);
      }
    }
  }

  /**
   * 设置日志过滤级别(默认VERBOSE)
   *
   * @param level 日志过滤级别
   * @see ILogger
   */
  public static void setLogLevel(int level) {
    sLevel = level;
  }

  /**
   * 设置日志打印的实现类<br/>
   * 客户定制日志可以实现一个自定义的Logger<br/>
   * 默认采用标准输出日志方式
   *
   * @param logger 日志打印的实现类
   */
  public static void setLogger(ILogger logger) {
    // Passing null silences all output, since printLog skips a null logger.
    sLogger = logger;
  }

  /**
   * Verbose级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   */
  public static void v(String tag, String message) {
    printLog(ILogger.LEVEL_VERBOSE, tag, message, null);
  }

  /**
   * WARNING级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   */
  public static void w(String tag, String message) {
    printLog(ILogger.LEVEL_WARN, tag, message, null);
  }

  /**
   * Debug级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   * @param args    动态参数
   */
  public static void d(String tag, String message, Object... args) {
    // The pattern uses MessageFormat syntax, e.g. d(tag, "id={0}", 7) logs "id=7"; formatting
    // happens before the level check.
    printLog(ILogger.LEVEL_DEBUG, tag, MessageFormat.format(message, args), null);
  }

  /**
   * Error级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   * @param thr     异常堆栈
   */
  public static void e(String tag, String message, Throwable thr) {
    printLog(ILogger.LEVEL_ERROR, tag, message, thr);
  }

  /**
   * info级别日志打印
   *
   * @param tag     前缀
   * @param message 日志内容
   * @param args    动态参数
   */
  public static void i(String tag, String message, Object... args) {
    printLog(ILogger.LEVEL_INFO, tag, MessageFormat.format(message, args), null);
  }

  /**
   * WARNING级别日志打印
   *
   * @param tag     前缀
   * @param msg     日志内容
   * @param thr     异常堆栈
   */
  public static void w(String tag, String msg, Throwable thr) {
    printLog(ILogger.LEVEL_WARN, tag, msg, thr);
  }

  /**
   * Error级别日志打印
   *
   * @param tag 前缀
   * @param thr 异常堆栈
   */
  public static void e(String tag, Throwable thr) {
    // The message is null here, so JavaDebugLogger prints only the prefix line and the stack
    // trace.
    printLog(ILogger.LEVEL_ERROR, tag, null, thr);
  }

  /**
   * 默认日志实现类,采用标准输出进行日志打印<br/>
   * 客户定制日志可以实现一个自定义的Logger
   *
   * @see ILogger
   */
  public static class JavaDebugLogger implements ILogger {

    /**
     * Time of day down to milliseconds, e.g. 14:03:07 125, with no date part.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss SSS");

    @Override
    public void printLog(int level, String tag, String msg, Throwable thr) {
      long time = System.currentTimeMillis();
      StringBuilder sb = new StringBuilder(sdf.format(time));
      switch (level) {
        case ILogger.LEVEL_INFO:
          sb.append("  I  ");
          break;
        case ILogger.LEVEL_VERBOSE:
          sb.append("  V  ");
          break;
        case ILogger.LEVEL_WARN:
          sb.append("  W  ");
          break;
        case ILogger.LEVEL_DEBUG:
          sb.append("  D  ");
          break;
        case ILogger.LEVEL_ERROR:
        // Any level outside the five constants is printed as E.
        default:
          sb.append("  E  ");
          break;
      }
      // Line layout is time, level letter, thread name in brackets, tag, colon, then the message;
      // e.g. "14:03:07 125  D  [main]TAG:msg".
      sb.append("[").append(Thread.currentThread().getName()).append("]");
      sb.append(tag).append(":");
      if (msg != null) {
        sb.append(msg);
      }

      System.out.println(sb.toString());
      if (thr != null) {
        // The stack trace follows the line on standard output, not standard error.
        thr.printStackTrace(System.out);
      }
    }
  }
}
