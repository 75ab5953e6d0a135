/*
 * Suspends until the process exits, blocking in waitFor, and destroys the process on exit, error
 * or cancellation before resuming.
 */
package net.alvanix.app.wg.android.backend.impl.vless

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

import timber.log.Timber

suspend fun Process.watchTun2socksProcess() = suspendCancellableCoroutine<Unit> { continuation ->
    // Set once the process was already destroyed by the cancellation handler
    var skipFinally = false

    continuation.invokeOnCancellation {
        Timber.i("libtun2socks.so process cancellation")
        destroy()
        skipFinally = true
    }

    try {
        val exitCode = waitFor()

        Timber.w("libtun2socks.so exited with code $exitCode")
    } catch (e: Exception) {
        Timber.w(e)
    } finally {
        if (!skipFinally) {
            destroy()
        }

        // Exceptions from waitFor are swallowed, so the watcher always resumes with Unit. After
        // cancellation this resume has no effect.
        continuation.resume(Unit)
    }
}
