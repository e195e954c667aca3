/*
 * Shared base for download loaders: subclasses do the transfer on another thread and report
 * through the notify methods, which deliver each event to the Listener on the main message loop,
 * posting it there when called from elsewhere. A finished flag, read under the object's lock in
 * isFinished and cancel, makes posted progress, response and failure callbacks drop once the
 * loader has ended or been canceled. HttpLoader calls notifyFailure with null as its closing
 * signal after a successful or not-modified load. Helper parsers pull the MIME type, charset and
 * Content-Range values out of header strings.
 */
package downloader

import android.os.SystemClock
import app.util.Logger
import ashy.earl.common.app.App
import ashy.earl.common.task.Func0Task
import ashy.earl.common.task.MessageLoop
import java.io.File
import java.io.IOException
import java.util.regex.Pattern

abstract class BaseLoader(private val listener: Listener, val config: Downloader.Config) {
	/**
	 * Set by the first failure/end signal or by cancel; from then on, posted callbacks are
	 * dropped.
	 */
	private var finished: Boolean = false
	private val taskQueue: MessageLoop = App.mainTask
	/**
	 * Starts at -1 so that the first progress call passes the 500 ms check.
	 */
	private var lastProgressTime = -1L
	@Synchronized
	protected fun isFinished(): Boolean {
		return finished
	}

	protected fun log(mark: String) {
		listener.onLog(mark)
	}

	protected fun notifyFailure(e: IOException?) {
		// On the main loop the failure is delivered at once; only the first one reaches the
		// listener, and later calls just keep finished true.
		if (MessageLoop.current() == taskQueue) {
			if (!isFinished()) {
				listener.onFailure(e)
			}
			finished = true
		} else {
			// Off the loop, finished is checked when the task runs, so a cancel made before then
			// still drops the callback.
			taskQueue.post(Func0Task {
				if (!isFinished()) {
					listener.onFailure(e)
				}
				finished = true
			})
		}
	}

	protected fun notifyProgress(current: Long, total: Long) {
		val currentTime: Long = SystemClock.elapsedRealtime()

		// time interval should greater than 500ms
		if (currentTime - lastProgressTime < 500) {
			// For example, if the last report was at 10 000 ms, a call at 10 300 is dropped and
			// one at 10 500 goes through, so the final chunk of a transfer may go unreported.
			return
		}
		lastProgressTime = currentTime
		log("progress-$total-$current")
		if (MessageLoop.current() == taskQueue) {
			this.listener.onProgress(current, total)
		} else {
			taskQueue.post(Func0Task { if (!isFinished()) listener.onProgress(current, total) })
		}
	}

	protected fun notifyResponse(response: ResponseInfo)
	{
		if (MessageLoop.current() == taskQueue) {
			this.listener.onResponse(response)
		} else {
			taskQueue.post(Func0Task { if (!isFinished()) listener.onResponse(response) })
		}
	}

	/**
	 * A second cancel, or a cancel after the end signal, returns here without effect; subclasses
	 * see the flag through isFinished.
	 */
	fun cancel() {
		synchronized(this) {
			if (finished) return
			finished = true
		}
		run()
	}

	abstract fun run()
	/**
	 * Returns the text after the first "charset=" with leading and trailing spaces and control
	 * characters trimmed, e.g. "text/html; charset= utf-8 " gives "utf-8"; it returns an empty
	 * string when there is no charset, and any later parameters are kept.
	 */
	protected fun parseCharset(contentType: String): String {
		if (contentType.isEmpty() || !contentType.contains("charset=")) {
			return ""
		}
		val start = contentType.indexOf("charset=")
		if (start == -1) {
			return ""
		}
		val str = contentType.substring(start + "charset=".length)
		var from = 0
		var to = str.length - 1
		var meetNonSpaceCount = 0
		// The first phase moves from past leading whitespace; after the first non-space, the
		// second phase moves to back over trailing whitespace, and an all-space value ends empty.
		while (from <= to) {
			val charInt: Char
			charInt = if (meetNonSpaceCount == 0) {
				str[from]
			} else {
				str[to]
			}
			val isSpace = charInt <= ' '
			if (meetNonSpaceCount == 0) {
				if (!isSpace) {
					meetNonSpaceCount = 1
				} else {
					from++
				}
			} else {
				if (!isSpace) {
					break
				}
				to--
			}
		}
		return str.subSequence(from, to + 1).toString()
	}

	/**
	 * Cuts at the first ';', so "text/html; charset=utf-8" becomes "text/html"; the result is not
	 * trimmed.
	 */
	protected fun stripParams(s: String): String {
		if (s.isEmpty()) {
			return ""
		}
		val pos = s.indexOf(';')
		return if (pos != -1) s.substring(0, pos) else s
	}

	/**
	 * "bytes 50-99/256" gives Range(50, 99, 256); any part that is empty or too large for a Long
	 * stays -1, and so do all three parts when the header does not match.
	 */
	protected fun parseContentRange(header: String): Range {

		// Content-Range: bytes 50-99/256
		val matcher = RANGE_PATTERN.matcher(header)
		var from: Long = -1
		var to: Long = -1
		var size: Long = -1
		run {
			val str = "match: $header"
			if (Logger.isLoggable("ddd", android.util.Log.ERROR)) {
				Logger.errorThrowable("ddd", null, str)
			}
		}
		if (matcher.find() && matcher.groupCount() == 3) {
			try {
				from = matcher.group(1).toLong()
			} catch (ignore: NumberFormatException) {
			}
			try {
				to = matcher.group(2).toLong()
			} catch (ignore: NumberFormatException) {
			}
			try {
				size = matcher.group(3).toLong()
			} catch (ignore: NumberFormatException) {
			}
			val str = "$from, $to, $size"
			if (Logger.isLoggable("ddd", android.util.Log.ERROR)) {
				Logger.errorThrowable("ddd", null, str)
			}
		}
		return Range(from, to, size)
	}

	interface Listener {
		fun onResponse(response: ResponseInfo)
		fun onProgress(current: Long, total: Long)
		fun onFailure(e: IOException?)
		fun onLog(message: String)
	}

	/**
	 * md5 is empty in the first report of a 200 or 206 response and holds the computed hash in the
	 * final one.
	 */
	data class ResponseInfo(
		val request: RequestInfo,
		val etag: String,
		val mime: String,
		val encoding: String,
		val offset: Long,
		val total: Long,
		val md5: String
	)

	data class Range(val start: Long, val limit: Long, val size: Long)

	/**
	 * etagOrModify holds a validator in buildValidator's format; a 206 reply is accepted only when
	 * it equals the server's current one.
	 */
	data class RequestInfo(val url: String, val etagOrModify: String, val file: File, val md5: String) {
		/**
		 * Prefers ETag over Last-Modified, e.g. ETag abc gives "etag-abc"; with neither the result
		 * is empty.
		 */
		fun buildValidator(etag: String?, lastModified: String?): String {
			return if (etag != null) {
				"etag-$etag"
			} else if (lastModified != null) {
				"last-$lastModified"
			} else {
				""
			}
		}

		companion object {
		}
	}

	companion object {
		/**
		 * Each group may match an empty string, which parseContentRange turns into -1.
		 */
		private val RANGE_PATTERN = Pattern.compile("bytes (\\d*)-(\\d*)/(\\d*)")
	}
}
