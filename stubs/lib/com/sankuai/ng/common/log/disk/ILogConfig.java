// Stand-in for a class of the POS vendor's LAN SDK that this copy of the SDK lacks and no registry serves: written from its callers.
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
