/*
 * Rewrites each OkHttp request by putting the repository's resolved entry point in place of the
 * literal "{entry_point}" in its URL. The value is used only if it has already completed. A
 * pending, failed or empty value fails the call with IOException.
 */
package net.alvanix.app.wg.android.api.utils.http

import java.io.IOException

import kotlinx.coroutines.runBlocking

import net.alvanix.app.wg.android.data.repository.entrypoint.EntryPointRepository

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Response

class EntryPointInterceptor(
    val entryPointProvider: EntryPointRepository
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()

        // Only use the entry point once it has been resolved; never wait for a pending one
        val entryPoint = entryPointProvider.entryPoint.takeIf { it.isCompleted }
        // Awaiting a completed value returns at once, so runBlocking does not wait. A failure is
        // printed and treated the same as no entry point.
        val point = entryPoint?.let {
            try {
                runBlocking { it.await() }
            } catch (e: Exception) { e.printStackTrace(); null }
        }.orEmpty().takeIf { it.isNotEmpty() }
            ?: throw IOException("No entry point")

        val urlString = request.url.toString().replace("{entry_point}", point)

        // If the rewritten text does not parse as a URL, the original request is sent unchanged.
        val url = urlString.toHttpUrlOrNull()
            ?: return chain.proceed(request)

        request = request.newBuilder().url(url).build()

        return chain.proceed(request)
    }

}
