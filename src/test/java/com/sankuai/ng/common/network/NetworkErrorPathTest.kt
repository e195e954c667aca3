// Test: the vendor SDK's network layer on a failing call: a service from NetworkManager (Retrofit fork
// over OkHttp and RxJava 2) gets HTTP 401, the error becomes an ApiException, and ExceptionCenter
// marks it a handled LOGIN_INVALID and posts LoginFailedEvent on the RxBus.
package com.sankuai.ng.common.network

import com.sankuai.ng.common.network.event.LoginFailedEvent
import com.sankuai.ng.common.network.exception.ErrorType
import com.sankuai.ng.common.network.exception.ExceptionCenter
import com.sankuai.ng.common.network.interceptor.SocketEOFInterceptor
import com.sankuai.ng.common.network.provider.AbstractConfigProvider
import com.sankuai.ng.common.network.rx.ExceptionHandleUtils
import com.sankuai.ng.retrofit2.Interceptor
import com.sankuai.ng.retrofit2.Request
import com.sankuai.ng.retrofit2.exception.HttpException
import com.sankuai.ng.retrofit2.raw.RawResponse
import com.sankuai.ng.rxbus.RxBus
import com.sankuai.sjst.rms.ls.integration.thirdparty.client.sdk.remote.LsApi
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.EOFException
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class NetworkErrorPathTest {
    /**
     * Binding port 0 on the loopback address picks a free port. Every path answers 401 with length
     * -1, which in HttpServer means no body, and the exchange is then closed.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex -> ex.sendResponseHeaders(401, -1); ex.close() }
        start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun unauthorizedCallBecomesLoginFailed() {
        // The factory is registered under the key "errpath", and getService looks it up by the
        // same key. The host is the only overridden setting, so every LsApi call goes to the 401
        // server.
        NetworkManager.addNetworkFactory("errpath", DefaultNetworkFactory(object : AbstractConfigProvider() {
            override fun getHost() = "http://127.0.0.1:${server.address.port}"
        }))
        // blockingIterable().first() rethrows the stream's error on this thread, and runCatching
        // captures it so its type can be checked instead of failing the test.
        val error = NetworkManager.getService("errpath", LsApi::class.java).alive().blockingIterable()
            .runCatching { first() }.exceptionOrNull()
        assertTrue(error is HttpException)

        // The TestObserver subscribes before handleException runs, so a LoginFailedEvent posted
        // during that call is counted by assertValueCount.
        val events = RxBus.getInstance().toObservable(LoginFailedEvent::class.java).test()
        val apiException = ExceptionHandleUtils.transformerException(error)
        assertEquals(401, apiException.errorCode)
        ExceptionCenter.handleException(apiException)
        assertEquals(ErrorType.LOGIN_INVALID, apiException.errorType)
        assertTrue(apiException.isHandle)
        events.assertValueCount(1)
    }

    @Test
    fun eofIsRetriedOnEveryCall() {
        val interceptor = SocketEOFInterceptor()
        val request = Request.Builder().url("http://127.0.0.1/").build()
        var tries = 0
        // This chain's proceed never returns a response: it counts each attempt and always throws
        // EOFException. That forces the interceptor through its whole retry path on every call.
        val chain = object : Interceptor.Chain {
            override fun request() = request
            override fun proceed(request: Request): RawResponse { tries++; throw EOFException() }
        }
        // runCatching swallows the exception each call finally throws. A total of 8 (2 × 4) rather
        // than 5 shows that the retry allowance starts again on every intercept call and is not
        // used up by the first.
        repeat(2) { runCatching { interceptor.intercept(chain) } }
        // Each call tries once and retries three times.
        assertEquals(8, tries)
    }
}
