/*
 * Runs a cleanup block on the calling coroutine scope and logs any Exception it throws instead of
 * passing it to the caller.
 */
package net.alvanix.app.wg.android.data.repository.tunnels.source.local.files

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal suspend inline fun CoroutineScope.executeIoCleanup(
    crossinline block: suspend CoroutineScope.() -> Unit
) {
    try {
        block()
    } catch (e: Exception) {
        Timber.e(e, "Failed to cleanup IO")
    }
}
