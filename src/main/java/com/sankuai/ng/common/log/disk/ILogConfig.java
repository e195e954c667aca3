package com.sankuai.ng.common.log.disk;

/** Settings of {@link FileLogger}; sizes in bytes, times in ms, 0 or less for the default. */
public interface ILogConfig {
    String getLogFileDir();

    long getLogFileSize();

    long getLogTotalSize();

    long getLogExpiredTime();

    boolean encryptEnable();

    String getEncryptKey();
}
