package net.alvanix.app.wg.android.utils.http

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The interceptor that overrides the HTTP call timeouts.
 */
class TimeoutInterceptor : Interceptor {
    private companion object {
        /**
         * Applied separately to each of connect, read and write, so one call can take longer than
         * 1250 ms in total.
         */
        const val DEFAULT_TIMEOUT_MS = 1250
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Only requests tagged with HttpTimeoutTag get the shorter timeouts.
        request.tag(HttpTimeoutTag::class.java)
            ?: return chain.proceed(request)

        // These overrides apply to this chain only; other requests keep the client's configured
        // timeouts.
        return chain
            .withReadTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .withWriteTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .withConnectTimeout(DEFAULT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .proceed(request)
    }
}
