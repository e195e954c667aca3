// Supplies the OkHttpClient that Downloader.Config derives its download client from.
package downloader

import okhttp3.OkHttpClient

fun interface HttpClientProvider {
    fun getHttpClient(): OkHttpClient
}
