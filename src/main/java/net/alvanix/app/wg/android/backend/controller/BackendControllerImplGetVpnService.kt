/*
 * Suspends until the controller's deferred VPN service completes, then wraps the outcome in a
 * Result: the service on success, or UnableToStartVpn if the deferred failed.
 */
package net.alvanix.app.wg.android.backend.controller

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Result

import timber.log.Timber

internal suspend fun BackendControllerImpl.getVpnService(): Result<BackendControllerImpl.AlvaNixService> {
    return try {
        val service = vpnService.await()
        Result(Result.Status.Success, service, null)
    } catch (e: Exception) {
        // Throws if this coroutine was cancelled, so cancellation propagates instead of being
        // reported as a startup failure.
        currentCoroutineContext().ensureActive()
        Timber.e(e, "Service startup has already been failed")
        Result(Result.Status.Failure, null, BackendErrorCause.UnableToStartVpn)
    }
}
