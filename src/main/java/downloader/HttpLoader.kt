/*
 * Downloads a URL into a file with OkHttp on a background loop, resuming with a Range header when
 * the file already holds data. downloadImpl2 acts on the status: 304 keeps the local file, 200
 * rewrites it from zero, and 206 appends after checking the validator and the Content-Range start.
 * A 416, a mismatch, or an empty file on 304 deletes the file and calls downloadImpl2 again.
 * writeBody streams the body while it reports progress and checks free space and cancellation. A
 * successful load sends a ResponseInfo and then notifyFailure(null); errors go to notifyFailure
 * with the exception.
 */
package downloader

import android.os.StatFs
import android.os.SystemClock
import app.util.IoUtils
import ashy.earl.common.task.Func1Task
import ashy.earl.common.task.MessageLoop
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Date

class HttpLoader(listener: BaseLoader.Listener, config: Downloader.Config) : BaseLoader(listener, config) {
	/**
	 * Holds the call in progress so that cancelCall can abort it; it is cleared once canceled.
	 */
	private var call: Call? = null
	/**
	 * cancel() in the base class invokes this; the download stops through the isFinished checks in
	 * downloadImpl2 and abortIfCanceled.
	 */
	override fun run() {}
	fun start(request: RequestInfo) {
		val loop: MessageLoop = config.getOrCreateLoop()
		// The download runs on the config's loop, and the base class routes its results back to
		// the main loop.
		loop.post(Func1Task(this::downloadImpl2 as (Any?) -> Any?, request))
	}

	private fun downloadImpl2(request: RequestInfo) {
		if (isFinished()) {
			return
		}
		log("network-loader-check")
		try {
			val builder = Request.Builder().url(request.url).get()
			// A non-empty file is a partial download, so only the missing bytes are requested,
			// e.g. a 1 000-byte file sends "bytes=1000-".
			if (request.file.length() > 0) {
				builder.header("Range", "bytes=" + request.file.length() + "-")
				log("resume-load-" + request.file.length())
			}
			val call = config.client.newCall(builder.build())
			call.also{
				this@HttpLoader.call = it
			}
			val response = call.execute()
			// A cancel made while execute was blocking is caught here, and the response is
			// abandoned.
			if (abortIfCanceled()) {
				return
			}
			val code = response.code
			log("network-loader-connected-$code")
			var etag = getHeader(response, "ETag")
			var lastModify = getHeader(response, "Last-Modified")
			val expire = parseDateHeader(response, "Expires", -1)
			val date = parseDateHeader(response, "Date", -1)
			// Both dates must parse (the -1 default fails the test); an Expires at or before Date
			// marks the response stale, so the validator uses neither header.
			if (1 <= expire && expire <= date) {
				etag = null
				lastModify = null
			}
			val newValidator = request.buildValidator(etag, lastModify)
			val body = response.body ?: throw IOException("body is null")
			val length = body.contentLength()
			val cType = getHeader(response, "Content-Type") ?: ""
			val mime = stripParams(cType)
			val encoding = parseCharset(cType)
			// The local file is reused: its length is reported as the offset, and the null failure
			// ends the load.
			if (code == 304) { // not modify
				cancelCall()
				if (request.file.exists() && request.file.length() > 0) {
					val info = ResponseInfo(
						request, newValidator, mime,
						encoding, request.file.length(), length, request.md5
					)
					log("network-loader-304")
					notifyResponse(info)
					notifyFailure(null)
				} else { // hmm, file is empty
					// Deleting the file leaves its length at 0, so the repeated request carries no
					// Range header.
					request.file.delete()
					downloadImpl2(request)
				}
				return
			}
			// The requested start lies beyond the server's content, so the file is discarded and
			// the whole resource fetched again.
			if (code == 416) {
				log("network-loader-416-range-not-satisfiable")
				cancelCall()
				request.file.delete()
				downloadImpl2(request)
				return
			}
			if (code / 100 != 2) {
				cancelCall()
				log("network-loader-$code")
				notifyFailure(
					HttpException2(
						code,
						request
					)
				)
				return
			}
			val offset: Long
			val total: Long
			// A 200 carries the whole body, so the partial file is deleted and writing starts at
			// 0; the response is announced before the body is written.
			if (code == 200) {
				offset = 0
				total = length
				log("network-loader-200")
				val responseInfo =
					ResponseInfo(
						request,
						newValidator,
						mime,
						encoding,
						0,
						length,
						"" // delay get
					)
				notifyResponse(responseInfo)
				request.file.delete()
			} else if (code == 206) {
				// The server's current validator must equal the saved one, or the existing bytes
				// belong to another version.
				if (request.etagOrModify != newValidator) { // entity mismatch
					log("network-loader-206-content-mismatch-" + newValidator + "-vs-" + request.etagOrModify)
					cancelCall()
					request.file.delete()
					downloadImpl2(request)
					return
				}
				val rangeStr = getHeader(response, "Content-Range")
				val range = parseContentRange(rangeStr ?: "")
				// The range must start exactly at the local length; a missing or unparsable header
				// gives -1 and also restarts the download.
				if (range.start == -1L || range.start != request.file.length()) {
					log("network-loader-206-range-not-match-" + range.start + "-vs-" + request.file.length())
					cancelCall()
					request.file.delete()
					downloadImpl2(request)
					return
				}
				offset = range.start
				total = range.size
				log("network-loader-206")
				val responseInfo =
					ResponseInfo(
						request,
						newValidator,
						mime,
						encoding,
						request.file.length(),
						range.size,
						""
					)
				notifyResponse(responseInfo)
			} else {
				cancelCall()
				notifyFailure(
					HttpException2(
						code,
						request
					)
				)
				return
			}
			writeBody(response, request.file, offset, total)
			log("network-loader-downloaded")
			val gotMd5 = request.file.md5 ?: ""
			log("network-loader-got-md5-$gotMd5")
			// An empty expected md5 skips the check; a mismatch on a full download throws into the
			// catch below, while a resumed download is deleted and fetched again.
			if (request.md5.isNotEmpty() && request.md5 != gotMd5) {
				if (code == 200) {
					throw Md5MismatchException("md5 mismatch, $gotMd5 vs ${request.md5}")
				}
				// a resumed download is fetched again from scratch
				log("md5-mismatch-redownload")
				request.file.delete()
				downloadImpl2(request)
				return
			} else {
				val responseInfo = ResponseInfo(
					request,
					newValidator,
					mime,
					encoding,
					offset,
					total,
					gotMd5
				)
				notifyResponse(responseInfo)
				notifyFailure(null)
			}
		} catch (e: IOException) {
			// Network, file, status and md5 errors all end here; the call is aborted and the error
			// reported.
			cancelCall()
			notifyFailure(e)
		}
	}

	/**
	 * Writes through a RandomAccessFile at offset, so a 206 appends after the existing bytes;
	 * progress is the absolute position against size.
	 */
	private fun writeBody(result: Response, file: File, offset: Long, size: Long) {
		var fos: RandomAccessFile? = null
		var `is`: InputStream? = null
		try {
			`is` = checkNotNull(result.body).byteStream()
			if (!file.parentFile.exists()) {
				file.parentFile.mkdirs()
			}
			if (!file.exists()) {
				file.createNewFile()
			}
			fos = RandomAccessFile(file, "rw")
			fos.seek(offset)
			val buff = ByteArray(1024 * 4)
			var read = 0
			var read1 = offset
			var lastCheckTime = 0L
			// Ends at end of stream or on cancel; a canceled download aborts the call and keeps
			// the partial file.
			while (`is`.read(buff).also { read = it } >= 0 && !abortIfCanceled()) {
				val nowTime = SystemClock.uptimeMillis()
				// Free space is checked at most every 5 s, first on the first chunk since
				// lastCheckTime starts at 0; a StatFs failure returns -1 and also fails.
				if (nowTime - lastCheckTime > 5000) { // every 5 sec
					lastCheckTime = nowTime
					val availableSize = getAvailableSpace(file)
					if (availableSize < 100 * 1024 * 1024) { // 100mb
						throw IOException("No enough space left: $availableSize")
					}
				}
				fos.write(buff, 0, read)
				read1 += read.toLong()
				notifyProgress(read1, size)
			}
		} finally {
			// Syncs written data to the device before closing, also when an exception leaves the
			// loop.
			fos?.fd?.sync()
			IoUtils.closeQuietly(fos)
			IoUtils.closeQuietly(`is`)
		}
	}

	/**
	 * Converts an HTTP date to epoch milliseconds, appending GMT when absent; a missing or
	 * unparsable header yields defVal.
	 */
	private fun parseDateHeader(resp: Response, name: String, defVal: Long): Long {
		val header = getHeader(resp, name) ?: return defVal
		return try {
			if (!header.contains("GMT")) {
				Date.parse("$header GMT")
			} else {
				Date.parse(header)
			}
		} catch (ignore: Throwable) {
			defVal
		}
	}

	/**
	 * Matches header names without regard to case and returns the value of the first match.
	 */
	private fun getHeader(resp: Response, name: String): String? {
		for (it in resp.headers.names()) {
			if (name.equals(it, true)) {
				return resp.header(it)
			}
		}
		return null
	}

	/**
	 * When the loader is finished, this also aborts the network call.
	 */
	private fun abortIfCanceled(): Boolean {
		if (isFinished()) {
			cancelCall()
			return true
		}
		return false
	}

	private fun cancelCall() {
		call?.cancel()
		call = null
	}

	class HttpException2(val code: Int, val request: RequestInfo) : IOException() {
	}

	class Md5MismatchException(msg: String) : IOException(msg)


	companion object {

		/**
		 * Bytes available on the file system holding the file, or -1 when StatFs throws.
		 */
		fun getAvailableSpace(file: File): Long {
			var availableSpace = -1L
			try {
				val stat = StatFs(file.absolutePath)
				availableSpace = stat.availableBlocksLong * stat.blockSizeLong
			} catch (t: Throwable) {
			}
			return availableSpace
		}
	}
}
