package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * CancellationException is also an Exception, so it lands here too. Cleanup runs NonCancellable so
 * it still finishes (its own failure is only logged), then ensureActive rethrows cancellation
 * instead of returning the fallback.
 */
internal suspend fun <T> FilesTunnelsDataStore.executeIO(
    block: suspend CoroutineScope.() -> T,
    cleanupOnErrorBlock: (suspend CoroutineScope.() -> Unit)?,
    fallback: suspend CoroutineScope.(e: Exception) -> T,
) = withContext(appDispatchers.io) {
    try {
        block()
    } catch (e: Exception) {
        // cleanup
        cleanupOnErrorBlock?.let {
            withContext(NonCancellable + appDispatchers.io) {
                executeIoCleanup(it)
            }
        }
        // check active
        coroutineContext.ensureActive()
        // return fallback
        fallback(e)
    }
}
