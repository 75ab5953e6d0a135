package net.alvanix.app.wg.android.utils.http

import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeoutInterceptorTest {

    @Test
    fun taggedRequestTimesOutEarlyOthersKeepTheClientTimeout() {
        ServerSocket(0).use { silent ->
            val client = OkHttpClient.Builder()
                .readTimeout(4, TimeUnit.SECONDS)
                .addInterceptor(TimeoutInterceptor())
                .build()
            val url = "http://127.0.0.1:${silent.localPort}/"

            fun elapsedUntilTimeout(request: Request): Long {
                val start = System.nanoTime()
                try {
                    client.newCall(request).execute()
                } catch (expected: SocketTimeoutException) {
                }
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
            }

            val tagged = elapsedUntilTimeout(Request.Builder().url(url).tag(HttpTimeoutTag::class.java, HttpTimeoutTag()).build())
            val plain = elapsedUntilTimeout(Request.Builder().url(url).build())
            assertTrue("tagged took $tagged ms", tagged in 1000..3000)
            assertTrue("plain took $plain ms", plain >= 3900)
        }
    }
}
