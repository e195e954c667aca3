/*
 * Writes formatted log entries to rolling files in a configured directory through a producer and
 * consumer pair. print formats each entry on an executor thread and appends it, prefixed by a
 * 4-byte length, to a linked chain of direct LogBuffers under readWriteLock. One long-lived writer
 * thread, started by the constructor, waits on that lock and takes one entry at a time from head.
 * It encrypts the entry if the config enables it and appends it to the current file through a
 * FileChannel. When the file reaches its size limit, the writer starts separate threads to zip it
 * and prune old files, then opens a new file whose name is stored in log.cache so a restart
 * continues the same file.
 */
package com.sankuai.ng.common.log.disk;

import com.sankuai.ng.common.cipher.rc4.RC4;
import com.sankuai.ng.common.log.LogLevel;
import com.sankuai.ng.commonutils.DateUtils;
import com.sankuai.ng.commonutils.FileUtils;
import com.sankuai.ng.commonutils.StringUtils;
import com.sankuai.ng.commonutils.ZipUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>The file printer for log, which implements {@linkplain ILogPrinter}
 * interface.</p>
 */
@SuppressWarnings("ResultOfMethodCallIgnored")
class FileLogPrinter implements ILogPrinter {

  /**
   * Name of the file in the log directory that holds the current log file's name; clearLog never
   * counts or deletes it.
   */
  private static final String       FILE_LOG_CACHE                  = "log.cache";
  /**
   * The expired time of log file, default is 7 days, delete the log file
   * if the file exceeds the time of the expired.
   */
  private static final long         LOG_FILE_EXPIRED_TIME           = 1000L * 60 * 60 * 24 * 7;
  /**
   * The default max size of single log file is 10MB, the log file will be
   * compressed after reference the size.
   */
  private static final int          PER_LOG_FILE_MAX_SIZE           = 1024 * 1024 * 10;
  /**
   * All log files total size max is 100M.
   */
  private static final int          TOTAL_LOG_FILES_MAX_SIZE        = 1024 * 1024 * 100;
  /**
   * The default max capacity of {@linkplain LogBuffer} is 10MB.
   */
  private static final int          LOG_BUFFER_MAX_CAPACITY         = 1024 * 1024 * 10;
  /**
   * 强制同步内存缓存数据到磁盘上的最短时间间隔
   */
  private static final long         FORCE_FLUSH_TO_DISK_MIN_INTERVAL = 1000 * 60;

  /**
   * Read and replaced only by the writer thread, apart from force, which reads the channel
   * reference.
   */
  private File         currentLogFile;
  private FileChannel  currentFileChannel;
  private ILogConfig   logConfig;
  /**
   * head is where the writer reads and tail is where print appends; both are guarded by
   * readWriteLock and stay null until the first entry arrives.
   */
  private LogBuffer    head, tail;
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.CHINA);
  /**
   * Starts at 0, so the first successful write is always also forced to disk.
   */
  private long         lastForceFlushToDiskTime;

  /**
   * With an unbounded queue, ThreadPoolExecutor never grows past its single core thread, so print
   * tasks run one at a time in submission order.
   */
  private Executor logExecutor = new ThreadPoolExecutor(1, 8,
      60L, TimeUnit.SECONDS,
      new LinkedBlockingQueue<Runnable>(),
      new ThreadPoolExecutor.DiscardPolicy());

  private Charset      UTF_8           = Charset.forName("UTF-8");
  /**
   * Monitor for head, tail and the buffers' positions; the writer waits on it when nothing is
   * unread, and print notifies it.
   */
  private Object       readWriteLock   = new Object();

  public FileLogPrinter(ILogConfig logConfig) {
    this.logConfig = logConfig;
    // The writer loop has no exit, so this thread runs for the rest of the process.
    writeLog();
  }

  /**
   * Delete the expired log files, then delete the oldest ones while the total
   * size of the log files exceeds the limit.
   */
  private void clearLog() {
    // Each call starts a new thread, so pruning never blocks the writer.
    new LogThreadFactory("ClearLog").newThread(
        new Runnable() {
          @Override
          public void run() {
            long totalSize = 0;

            if (logConfig == null) {
              return;
            }

            // Non-positive configured values fall back to 100 MB total and 7 days.
            long totalLogSize = logConfig.getLogTotalSize() > 0 ?
                logConfig.getLogTotalSize() : TOTAL_LOG_FILES_MAX_SIZE;

            long expiredTime = logConfig.getLogExpiredTime() > 0 ?
                logConfig.getLogExpiredTime() : LOG_FILE_EXPIRED_TIME;

            String logDirPath = logConfig.getLogFileDir();

            if (!FileUtils.isDir(logDirPath)) {
              return;
            }

            List<File> logFiles = new ArrayList<>();
            File logDir = new File(logDirPath);

            // Every other entry is considered, including zip archives and the file currently being
            // written.
            File[] listFiles = logDir.listFiles(new FileFilter() {
              @Override
              public boolean accept(File pathname) {
                if (pathname.getName().equals(FILE_LOG_CACHE)) {
                  return false;
                }

                return true;
              }
            });

            if (listFiles != null) {
              for (File file : listFiles) {
                if (System.currentTimeMillis() - file.lastModified() > expiredTime) {
                  FileUtils.delete(file);
                  continue;
                }

                totalSize += file.length();
                logFiles.add(file);
              }
            }

            // Oldest modification time first, so the loop below deletes the oldest files until the
            // total drops under the limit.
            Collections.sort(logFiles, new Comparator<File>() {
              @Override
              public int compare(File lhs, File rhs) {
                if (lhs.lastModified() < rhs.lastModified()) {
                  return -1;
                } else if (lhs.lastModified() > rhs.lastModified()) {
                  return 1;
                } else {
                  return 0;
                }
              }
            });

            // Example: limit 100 MB, surviving files of 30, 40 and 50 MB from oldest to newest
            // (120 MB); deleting the 30 MB file leaves 90 MB, so the loop stops there.
            if (totalSize > totalLogSize) {
              for (File file : logFiles) {
                totalSize -= file.length();
                FileUtils.delete(file);
                if (totalSize < totalLogSize) {
                  break;
                }
              }
            }
          }
        }
    ).start();
  }


  /**
   * Create new log file, save the file name to the cache file used to next
   * time create the new log file (file name format: business_yyyyMMddHHmmss_log.txt).
   *
   * @return the new log file.
   */
  private File createNewLogFile() {
    File result = null;
    // Yields names like business_<yyyyMMddHHmmss>_log.txt, or _encrylog.txt when encryption is on;
    // two calls within the same second produce the same name.
    String logFileNameFormat = "business_%s_%s";
    String logFileSuffix = logConfig.encryptEnable() ? "encrylog.txt" : "log.txt";
    String logFileName =
        String.format(logFileNameFormat,
            DateUtils.format(System.currentTimeMillis(), "yyyyMMddHHmmss"),
            logFileSuffix);

    result = new File(logConfig.getLogFileDir(), logFileName);
    File tmpFile = new File(logConfig.getLogFileDir(), FILE_LOG_CACHE);

    // The name is recorded in log.cache for getCurrentLogFile only if both files could be created.
    if (FileUtils.createOrExistsFile(result) &&
        FileUtils.createOrExistsFile(tmpFile)) {
      FileUtils.writeFile(tmpFile, logFileName, false);
    }

    return result;
  }

  /**
   * encrypt log by RC4
   * encrypted data format : data_length + data
   * data_length: bytes of encrypted data 4 bytes
   * data: encrypted data
   *
   * @param data    the data to be encrypted
   * @param entrKey the RC4 key used to encrypt the data
   * @return the encrypted data
   */
  private ByteBuffer encryptLog(byte[] data, String entrKey) {
    byte[] encryptData = RC4.encry_RC4_byte(data, entrKey);

    // Frame layout: a 4-byte big-endian length, then the ciphertext; 100 bytes of ciphertext give
    // a 104-byte buffer, and flip makes the whole frame readable by the channel write.
    ByteBuffer encryptByteBuffer = ByteBuffer.allocateDirect(4 + encryptData.length);
    encryptByteBuffer.putInt(encryptData.length);
    encryptByteBuffer.put(encryptData);
    encryptByteBuffer.flip();

    return encryptByteBuffer;
  }

  /**
   * Convert log to standard string.
   *
   * @param logLevel the level of log
   * @param tag      the tag of log
   * @param msg      the content of log
   * @return the log string
   */
  private String formatLog(LogLevel logLevel, String tag, Object... msg) {
    StringBuilder label = new StringBuilder();
    Date date = new Date(System.currentTimeMillis());

    label.append(dateFormat.format(date));
    label.append("|");
    label.append(logLevel.getDesc());
    label.append("|");
    label.append(tag);
    label.append(":");
    // Null parts are skipped, a Throwable starts a new line with its stack trace, and any other
    // part is followed by a space; tag "Net" with parts "a" and 1 ends in "Net:a 1 \n".
    for (Object part : msg) {
      if (part != null) {
        if (part instanceof Throwable) {
          label.append("\n");
          label.append(StringUtils.getStackTraceString((Throwable) part));
        } else {
          label.append(part);
          label.append(" ");
        }
      }
    }

    label.append("\n");
    return label.toString();
  }

  /**
   * Get log file currently to write, if the log file does not exist, create it.
   *
   * @return the instance of log file.
   */
  private File getCurrentLogFile() {
    File result = null;

    File tmpFile = new File(logConfig.getLogFileDir(), FILE_LOG_CACHE);

    // If log.cache exists, the file it names is continued and recreated if it is gone; if it
    // cannot be read, a new file is started.
    if (FileUtils.isFile(tmpFile)) {
      String logFileName = FileUtils.readFile(tmpFile);

      if (logFileName != null) { // 使用日志缓存文件里的文件
        result = new File(logConfig.getLogFileDir(), logFileName);
        FileUtils.createOrExistsFile(result);
      } else { // 创建新的日志文件
        result = createNewLogFile();
      }
    } else { // 创建新的日志文件
      result = createNewLogFile();
    }

    return result;
  }

  /**
   * 初始化写日志的线程。写日志线程循环执行以下操作：
   * (1) 检测当前要写入的日志文件是否存在；
   * (2) 判断当前日志文件是否达到了文件大小的上限，
   * 如果达到了便关闭并压缩文件，开启清理日志的线程；
   * (3) 从缓冲池中读取log，将其写入日志文件中。
   * 写日志期间，log会根据log config消息加密
   */
  private void writeLog() {
    new LogThreadFactory("WriteLog").newThread(
        new Runnable() {
          @Override
          public void run() {
            while(true) {
              // 检测当前文件是否存在
              if (!FileUtils.isFile(currentLogFile)) {
                currentLogFile = getCurrentLogFile();

                // 如果文件不存在，说明已经关闭，回收FileChannel对象
                if (currentFileChannel != null) {
                  try {
                    currentFileChannel.close();
                    lastForceFlushToDiskTime = System.currentTimeMillis();
                  } catch (IOException e) {
                  }

                  currentFileChannel = null;
                }
              }

              // 文件达到大小上限时，压缩日志、清理日志、重建新日志文件
              long fileMaxLimit = logConfig.getLogFileSize() > 0 ?
                  logConfig.getLogFileSize() : PER_LOG_FILE_MAX_SIZE;
              // With the default limit this triggers at 10,485,760 bytes; zipLog and clearLog run
              // on their own threads, so the new file is created without waiting for them.
              if (currentLogFile.length() >= fileMaxLimit) {
                zipLog(currentLogFile);
                clearLog();
                currentLogFile = createNewLogFile();

                // 回收FileChannel对象
                if (currentFileChannel != null) {
                  try {
                    currentFileChannel.close();
                    lastForceFlushToDiskTime = System.currentTimeMillis();
                  } catch (IOException e) {
                  }

                  currentFileChannel = null;
                }
              }



              // 创建FileChannel对象
              if (currentFileChannel == null && FileUtils.isFile(currentLogFile)) {
                FileOutputStream output = null;
                try {
                  output = new FileOutputStream(currentLogFile, true);
                  currentFileChannel = output.getChannel();
                } catch (FileNotFoundException e) {
                }
              }


              // 获取buff对象和读取对象
              ByteBuffer buff;
              byte[] contents = null;
              synchronized (readWriteLock) {
                // A fully read head is released only when another buffer follows, so the last
                // buffer stays in place for print to keep appending to; the released one returns
                // to the pool.
                if (head != null &&
                    head.readPosition >= head.buf.limit() &&
                    head.next != null) {
                  LogBuffer oldHead = head;
                  head = head.next;
                  oldHead.recycleLogBuffer();
                }

                // Reads exactly one frame: the 4-byte length, then that many bytes, moving
                // readPosition past both.
                if (head != null &&
                    head.buf.limit() - head.readPosition > 0) {
                  buff = head.buf;
                  buff.position(head.readPosition);

                  int size = buff.getInt();
                  contents = new byte[size];
                  buff.get(contents, 0, contents.length);
                  head.readPosition += (4 + contents.length);
                } else {
                  contents = null;
                  try {
                    // Sleeps until print signals new data; the loop then starts again from the
                    // file checks.
                    readWriteLock.wait();
                  } catch (InterruptedException e) {
                  }
                }
              }

              // 写入文件
              if (currentFileChannel != null && contents != null) {
                ByteBuffer finalBuff;
                try {
                  // 根据配置开关加密log，并写入文件
                  if (logConfig.encryptEnable()) {
                    // Encrypted entries keep their own length prefix in the file, while plain
                    // entries are written as raw UTF-8 text.
                    finalBuff = encryptLog(contents, logConfig.getEncryptKey());
                    currentFileChannel.write(finalBuff);
                  } else {
                    finalBuff = ByteBuffer.allocateDirect(contents.length);
                    finalBuff.put(contents);
                    finalBuff.flip();
                    currentFileChannel.write(finalBuff);
                  }

                  // 每六十秒强制同步内存中的修改到硬盘
                  if (System.currentTimeMillis() - lastForceFlushToDiskTime >= FORCE_FLUSH_TO_DISK_MIN_INTERVAL) {
                    currentFileChannel.force(true);
                    lastForceFlushToDiskTime = System.currentTimeMillis();
                  }
                } catch (IOException e) {
                  // After a write failure the channel is reopened on the next pass, and the entry
                  // that failed is not retried.
                  try {
                    currentFileChannel.close();
                  } catch (IOException exe) {
                  }
                  currentFileChannel = null;
                }
              }
            }
          }
        }
    ).start();
  }

  /**
   * Compress log file . The log file was compressed to zip
   * format(file name extension is ".zip").
   *
   * @param logFile the source log file to be compressed.
   */
  private void zipLog(final File logFile) {
    new LogThreadFactory("ZipLog").newThread(
        new Runnable() {
          @Override
          public void run() {
            if (FileUtils.isFile(logFile)) {
              try {
                // Swaps the extension text for "zip", so x_log.txt becomes x_log.zip; the source
                // file is deleted only when zipping reports success.
                String zipFileName = logFile.getName().replace(FileUtils.getFileExtension(logFile), "zip");
                File zipFile = new File(logFile.getParentFile(), zipFileName);
                if (ZipUtils.zipFile(logFile, zipFile)) {
                  FileUtils.delete(logFile);
                }
              } catch (IOException e) {
              }
            }
          }
        }
    ).start();
  }

  @Override
  public void force() {
    // A local copy keeps the null check valid even if the writer nulls the field meanwhile;
    // forcing a channel that was already closed throws an IOException, which is ignored.
    FileChannel currentFileChannel = this.currentFileChannel;
    if(currentFileChannel != null) {
      try {
        currentFileChannel.force(true);
      } catch (IOException e) {
      }
    }
  }

  @Override
  public void print(final LogLevel logLevel, final String tag, final Object... msg) {
    // Formatting and buffering happen on the executor, so the caller does not wait on the lock.
    logExecutor.execute(new Runnable() {
      @Override
      public void run() {
        String str = formatLog(logLevel, tag, msg);
        byte[] bytes = str.getBytes(UTF_8);

        synchronized(readWriteLock) {
          // 标记head是否允许读取，如果旧的head已经读完，但是现在有新的log流进来，此时head允许读取的
          boolean isHeadReadyHasData =
              head == null ||
              (head.buf.limit() - head.readPosition <= 0 && head.next == null);
          if (head == null && tail == null) {
            // Buffers are at least 10 MB; a larger entry gets a buffer of exactly its length plus
            // 4 bytes.
            head = tail =
                LogBuffer.createLogBuffer(Math.max(bytes.length + 4, LOG_BUFFER_MAX_CAPACITY));
          }

          // When the length and the bytes do not fit, a new buffer is chained and the remaining
          // space in the old one stays unused.
          if (tail.buf.capacity() - tail.writePosition < bytes.length + 4) {
            tail.next =
                LogBuffer.createLogBuffer(Math.max(bytes.length + 4, LOG_BUFFER_MAX_CAPACITY));
            tail = tail.next;
          }

          // limit is moved to the new write end so the writer sees the frame as readable;
          // writePosition 0 and a 50-byte entry give a limit of 54.
          tail.buf.position(tail.writePosition);
          tail.writePosition += bytes.length + 4;
          tail.buf.limit(tail.writePosition);
          tail.buf.putInt(bytes.length);
          tail.buf.put(bytes);

          if (isHeadReadyHasData) {
            readWriteLock.notify();
          }
        }
      }
    });
  }

  /**
   * Gives the one thread it creates a fixed name; a new factory is built for every thread.
   */
  private static class LogThreadFactory implements ThreadFactory {

    private String mThreadName;

    public LogThreadFactory(String threadName) {
      mThreadName = threadName;
    }

    @Override
    public Thread newThread(Runnable r) {
      return new Thread(r, mThreadName);
    }
  }


  /**
   * One buffer in the chain; unread frames lie between readPosition and writePosition, and print
   * keeps limit equal to writePosition.
   */
  private static class LogBuffer {
    public ByteBuffer    buf;
    public int           writePosition;
    public int           readPosition;
    public LogBuffer     next;

    public LogBuffer(int size) {
      buf = ByteBuffer.allocateDirect(size);
    }


    /**
     * A stack of at most two recycled buffers, linked through poolNext and guarded by POOL_SYNC.
     */
    private static final Object POOL_SYNC = new Object();
    private static LogBuffer    sPool;
    private static int          sPoolSize;
    private static final int    MAX_POOL_SIZE = 2;

    private LogBuffer poolNext;

    public static LogBuffer createLogBuffer(int size) {
      synchronized (POOL_SYNC) {
        // Only the top of the stack is checked; if it is too small, a new buffer is allocated even
        // if a deeper one would fit.
        if (sPool != null && sPool.buf != null && sPool.buf.capacity() >= size) {
            LogBuffer m = sPool;
            sPool = m.poolNext;
            m.poolNext = null;
            sPoolSize--;
            return m;
        }
      }

      return new LogBuffer(size);
    }

    /**
     * Resets the positions and the link before pooling; when the pool already holds two buffers,
     * this one is not kept.
     */
    private void recycleLogBuffer() {
      this.writePosition = 0;
      this.readPosition = 0;
      this.next = null;
      this.buf.clear();

      synchronized (POOL_SYNC) {
        if (sPoolSize < MAX_POOL_SIZE) {
          this.poolNext = sPool;
          sPool = this;
          sPoolSize++;
        }
      }
    }
  }
}
