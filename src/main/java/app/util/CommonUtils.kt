/*
 * Process-wide static helpers: hex and digest encoding, size formatting, stream and file reading
 * with BOM-aware text decoding, atomic file writes, process-name lookup and main-thread
 * assertions. The main thread is captured once from the main Looper when the object initializes.
 * The process name is cached after the first successful read; the other helpers keep no state.
 */
package app.util

import android.os.Looper
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

object CommonUtils {
    private val mainThread: Thread
    /**
     * Filled lazily by getProcessName; stays null while reads keep failing.
     */
    private var processName: String? = null
    init {
        mainThread = Looper.getMainLooper().thread
    }

    @JvmStatic
    fun toHex(bytes: ByteArray):String {
        val sb = StringBuilder()
        for (b in bytes) {
            // Masks to 0..255 so negative bytes are not sign-extended; a single digit is
            // zero-padded, e.g. byte -1 gives ff and 10 gives 0a.
            val hex = Integer.toHexString(b.toInt() and 0xFF)
            if (hex.length == 1) {
                sb.append('0')
            }
            sb.append(hex)
        }
        return sb.toString()
    }


    @JvmStatic
    fun getProcessName():String {
        if (processName != null) {
            // return cached
            return processName!!
        }
        // Double-checked: the lock stops two threads from both reading /proc, and the inner null
        // check returns a name another thread cached in the meantime.
        synchronized(CommonUtils::class) {
            if (processName == null) {
                val pid = android.os.Process.myPid()
                val buffer:ByteArray  = ByteArray(200)
                var stream: FileInputStream? = null
                try {
                    stream = FileInputStream("/proc/$pid/cmdline")
                    val len = stream.read(buffer)
                    var end = 0
                    // cmdline separates arguments with NUL bytes, so the name is the bytes before
                    // the first NUL, capped by the 200-byte buffer; if read returns -1 the loop is
                    // skipped and an empty name is cached.
                    while (end < len) {
                        if (buffer[end].toInt() != 0) {
                            end++
                        } else {
                            break
                        }
                    }
                    processName = String(buffer, 0, end)
                    return processName!!
                } catch (e: IOException) {
                    // Not cached, so a later call reads the file again.
                    return "unknow-$pid"
                } finally {
                    IoUtils.closeQuietly(stream)
                }
            }
            return processName!!
        }
    }

    @JvmStatic
    fun safeEquals(o1: Any?, o2: Any?): Boolean {
        // Kotlin == is null-safe: two nulls are equal, and one null is unequal to any object.
        return o1 == o2
    }
    @JvmStatic
    fun formatSize(size: Long): String {
        // Negative sizes also land here, e.g. -5 bytes.
        if (size < 1024) {
            return "$size bytes";
        }

        if (size < 1024 * 1024) {
            // The fixed locale keeps output independent of the device default; 1536 becomes 1.50
            // kb.
            return String.format(Locale.CHINA, "%.2f kb", size / 1024f)
        }

        if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.CHINA, "%.2f mb", size / 1024f / 1024f);
        }

        // The Long literal is needed because 1024 to the fourth power overflows Int; sizes of 1
        // TiB or more fall through to plain bytes.
        if (size < 1024L * 1024 * 1024 * 1024) {
            return String.format(Locale.CHINA, "%.2f gb", size / 1024f / 1024f / 1024f);
        }

        return "$size bytes"
    }

    @JvmStatic
    fun computeDigest(message: String, algorithm: String, hex: Boolean): String {
        try {
            val digest = MessageDigest.getInstance(algorithm)
            val bytes = message.toByteArray(Charset.forName("UTF-8"))
            val result = digest.digest(bytes)
            if (hex) {
                return toHex(result!!)
            } else {
                // Base64 without padding or line breaks, e.g. a 16-byte MD5 gives 22 characters
                // versus 32 hex characters.
                return Base64.encodeToString(result, Base64.NO_PADDING or Base64.NO_WRAP)
            }
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            throw RuntimeException(e)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            throw RuntimeException(e)
        }
    }

    @JvmStatic
    fun md5Hex(message: String): String {
        return CommonUtils.md5(message)
    }

    @JvmStatic
    fun md5(message: String, hex: Boolean = true): String {
        return CommonUtils.computeDigest(message, "MD5", hex)
    }

    @JvmStatic
    fun readBytes(stream: InputStream?, autoClose: Boolean = false): ByteArray? {
        if (stream == null) return null
        val buffer = ByteArray(8096)
        val baos = ByteArrayOutputStream()
        try {
            while (true) {
                val count = stream.read(buffer)
                if (count > 0) {
                    baos.write(buffer, 0, count)
                } else {
                    break
                }
            }
            return baos.toByteArray()
        } catch (e: IOException) {
            // A read error returns the bytes gathered before it instead of throwing.
            return baos.toByteArray()
        } finally {
            // The stream is closed only when asked; otherwise the caller keeps ownership of it.
            if (autoClose) {
                IoUtils.closeQuietly(stream)
            }
        }
    }

    @JvmStatic
    fun readFileBytes(path: String): ByteArray? {
        var stream: FileInputStream? = null
        try {
            stream = FileInputStream(path)
            return readBytes(stream)
        } catch (e: IOException) {
            // Reached when the file cannot be opened; read errors inside readBytes already return
            // partial bytes.
            return null
        } finally {
            IoUtils.closeQuietly(stream)
        }
    }

    @JvmStatic
    fun readFileText(path: String): String? {
        val bytes = readFileBytes(path) ?: return null
        return decodeWithBom(bytes)
    }

    @JvmStatic
    fun decodeWithBom(bomBytes: ByteArray): String {
        val length = bomBytes.size
        if (length == 0) {
            return ""
        }

        var position = 0
        val charset: Charset

        // A marker is recognised only when at least one byte follows it. Its bytes are skipped and
        // the rest is decoded with the matching charset, e.g. EF BB BF 41 decodes as UTF-8 A.
        if (length > 3 && bomBytes[0] == (-1 and 0xef).toByte()
                && bomBytes[1] == (-1 and 0xbb).toByte()
                && bomBytes[2] == (-1 and 0xbf).toByte()) {
            charset = Charset.forName("UTF-8")
            position += 3
        } else if (length > 2 && bomBytes[0] == (-1 and 0xff).toByte()
                && bomBytes[1] == (-1 and 0xfe).toByte()) {
            charset = Charset.forName("UTF-16LE")
            position += 2
        } else if (length > 2 && bomBytes[0] == (-1 and 0xfe).toByte()
                && bomBytes[1] == (-1 and 0xff).toByte()) {
            charset = Charset.forName("UTF-16BE")
            position += 2
        } else if (length > 4 && bomBytes[0] == (-1 and 0xff).toByte()
                && bomBytes[1] == (-1 and 0xfe).toByte()
                && bomBytes[2] == (-1 and 0x00).toByte()
                && bomBytes[3] == (-1 and 0x00).toByte()) {
            charset = Charset.forName("UTF-32LE")
            position += 4
        } else if (length > 4 && bomBytes[0] == (-1 and 0x00).toByte()
                && bomBytes[1] == (-1 and 0x00).toByte()
                && bomBytes[2] == (-1 and 0xfe).toByte()
                && bomBytes[3] == (-1 and 0xff).toByte()) {
            charset = Charset.forName("UTF-32BE")
            position += 4
        } else {
            // Without a marker the whole array is decoded with the platform default charset and
            // nothing is skipped.
            charset = Charset.defaultCharset()
        }
        return String(bomBytes, position, length - position, charset)
    }

    fun writeFileAtomically(path: String, content: String): Boolean {
        var stream: FileOutputStream? = null
        try {
            val output = File(path)
            // Content goes to a sibling temp file first, e.g. /data/a.json.tmp, so the target is
            // replaced only by the final rename.
            val temp = File("$path.tmp")
            val parent = output.parentFile ?: return false

            if (!parent.exists() && !parent.mkdirs()) {
                return false
            }

            if(!temp.exists() && !temp.createNewFile()) {
                return false
            }

            stream = FileOutputStream(temp)
            stream.write(content.toByteArray(Charsets.UTF_8))
            // Forces the bytes to storage before the rename, so the renamed file already has its
            // contents on disk.
            stream.fd.sync()
            IoUtils.closeQuietly(stream)
            // Returns the rename result; a missing parent, a directory or temp file that cannot be
            // created, or an IO error also give false.
            return temp.renameTo(output)
        } catch (e: IOException) {
            return false
        } finally {
            IoUtils.closeQuietly(stream)
        }
    }

    /**
     * Throws an {@link IllegalAccessError} if the current thread is the main thread.
     */
    @JvmStatic
    fun assertNotMainThread() {
        if (Thread.currentThread() === mainThread) {
            throw IllegalAccessError("This method must be invoked not in main thread!")
        }
    }

    /**
     * Throws an {@link IllegalAccessError} if the current thread is not the main thread.
     */
    @JvmStatic
    fun assertMainThread() {
        if (mainThread !== Thread.currentThread()) {
            throw IllegalAccessError("This method must be access in Main thread, current is :" + Thread.currentThread())
        }
    }
}
