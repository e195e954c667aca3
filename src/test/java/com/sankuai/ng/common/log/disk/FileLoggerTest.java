// Test: FileLogger writes an INFO line "<time>|I|T:hi" to business_<ts>_log.txt and names that file in log.cache.
package com.sankuai.ng.common.log.disk;

import static org.junit.Assert.assertTrue;

import com.sankuai.ng.common.log.LogLevel;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesLineAndRemembersFile() throws Exception {
        final String dir = tmp.getRoot().getPath();
        // Only the directory matters to what is asserted; the size, total-size and expiry limits
        // are 0 and encryption is off, and the final regex expects the line as plain UTF-8 text.
        FileLogger logger = new FileLogger(new ILogConfig() {
            public String getLogFileDir() { return dir; }
            public long getLogFileSize() { return 0; }
            public long getLogTotalSize() { return 0; }
            public long getLogExpiredTime() { return 0; }
            public boolean encryptEnable() { return false; }
            public String getEncryptKey() { return null; }
        });
        logger.log(LogLevel.INFO, "T", "hi");
        File cache = new File(dir, "log.cache");
        String text = "";
        // The line need not be on disk right after log(). Each 20 ms round, for up to 10 s, calls
        // force(), then reads log.cache, whose whole content is the current log file's name inside
        // dir, and rereads that file until the message shows up.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            logger.force();
            if (cache.isFile()) {
                File log = new File(dir, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
                text = log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
                if (text.contains("T:hi")) break;
            }
        }
        String name = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        assertTrue(name, name.matches("business_\\d{14}_log\\.txt"));
        // (?s) lets the pattern match across the newline. The file must hold exactly one line:
        // date, time, "|I|" for INFO, "tag:message", then a space and "\n", with nothing before or
        // after it.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:]+\\|I\\|T:hi \n"));
    }
}
