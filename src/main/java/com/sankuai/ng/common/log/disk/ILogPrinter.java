/*
 * The contract FileLogger uses to buffer entries and flush them to disk.
 */
package com.sankuai.ng.common.log.disk;

import com.sankuai.ng.common.log.LogLevel;

interface ILogPrinter {
    /**
     * 立即同步内存缓存数据到磁盘上
     */
    void force();

    void print(LogLevel logLevel, String tag, Object... msg);
}
