/*
 * Measures download volume: requestApi fetches url through an OkHttp client that reuses NetCore's
 * Dns and has 5-second connect, read and write timeouts. It streams the body into MstarUpgrade.bin
 * in the app cache directory and returns how many bytes arrived within about 20 seconds. A
 * non-success HTTP status is thrown and caught, which returns 0. A missing body also returns 0.
 * Any other exception returns the count reached so far.
 */
package com.dorsazo.checklib.checknet

import ashy.earl.common.app.App
import com.dorsazo.net.ApiRequest
import com.dorsazo.net.NetCore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadFileApi(private val url: String = "https://downloads.example/apk/MstarUpgrade.bin") : ApiRequest("DownloadFileApi_method") {
    override fun requestApi(engine: NetCore): Long {
        var timeout = 20
        var totalDataLength:Long = 0

        val request: Request = Request.Builder().url(url).build()
        // NetCore's Dns: a host listed in -Dnetcore.loopback.hosts resolves to 127.0.0.1.
        val builder = OkHttpClient().newBuilder().dns(engine.getHttpClient().dns)
        val okHttpClient = builder
            .connectTimeout(5000, TimeUnit.MILLISECONDS)
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .writeTimeout(5000, TimeUnit.MILLISECONDS)
            .build()

        // Whole seconds since the epoch, so the 20-second limit is checked only to one-second
        // granularity.
        var mCurrentTime = System.currentTimeMillis() / 1000

        try {
            val response = okHttpClient.newCall(request).execute()
            if (!response.isSuccessful) throw IOException("Unexpected code $response")

            val body = response.body
            if (body != null) {

                val file = File(App.requireContext().getCacheDir().getAbsoluteFile(), "MstarUpgrade.bin")
                // Removes any earlier copy before the new download is written.
                if (file.exists()) {
                    file.delete()
                }
                val inputStream = body.byteStream()

                val fot = FileOutputStream(file)
                val buffer = ByteArray(1024 * 8)
                var lens = 0
                // Download for at most `timeout` seconds and count the bytes received
                do {

                    // The write comes before the read, so the first pass writes zero bytes and
                    // each later pass writes the chunk read on the previous pass.
                    fot.write(buffer, 0, lens)
                    lens = inputStream.read(buffer);
                    // read returns -1 at end of stream, and that value must not be added to the
                    // total.
                    if (lens > 0) {
                        totalDataLength+= lens.toLong();
                    }

                    var now = System.currentTimeMillis() / 1000

                    if (now - mCurrentTime >= timeout) {
                        break;
                    }
                } while (lens != -1)


                fot.flush()
                fot.close()
                inputStream.close()

                return totalDataLength
            } else {
                return 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure mid-stream still reports progress; for example, 3,000,000 bytes counted
            // before a read timeout returns 3,000,000.
            return totalDataLength
        }
    }
}
