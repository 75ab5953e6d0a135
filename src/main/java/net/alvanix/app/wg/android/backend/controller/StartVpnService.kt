/*
 * Starts the foreground VPN service and suspends until it has published itself through
 * impl.vpnService, returning a success result or an UnableToStartVpn result. The deferred also
 * acts as a running flag: if it is already completed, nothing is started. Failures while starting
 * and failures while awaiting both map to UnableToStartVpn, but only an await failure replaces the
 * deferred.
 */
package net.alvanix.app.wg.android.backend.controller

import android.content.Intent
import android.os.Build

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CompletableDeferred

import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Result

import timber.log.Timber

suspend fun startVpnService(
    impl: BackendControllerImpl,
): Result<Unit> {
    with(impl) {
        with(appContext) {
            // a completed deferred means the service is already running
            if (vpnService.isCompleted) {
                Timber.i("Service has already been started")
                return Result(Result.Status.Success, Unit, null)
            }
            try {
                val serviceIntent = Intent(
                    appContext,
                    BackendControllerImpl.AlvaNixService::class.java,
                )
                // From Android O, a background app has to start the service as a foreground
                // service, so ContextCompat.startForegroundService is used there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ContextCompat.startForegroundService(appContext, serviceIntent)
                else
                    startService(serviceIntent)
            } catch (e: Exception) {
                Timber.e(e, "Service startup has been failed on start")
                return Result(
                    Result.Status.Failure,
                    null,
                    BackendErrorCause.UnableToStartVpn,
                )
            }
            try {
                // Suspends until the service completes the deferred; an exceptional completion is
                // handled by the catch below.
                vpnService.await()
            } catch (e: Exception) {
                // reset so that a later start awaits a fresh instance
                vpnService = CompletableDeferred()
                Timber.e(e, "Service startup has been failed on await")
                return Result(Result.Status.Failure, null, BackendErrorCause.UnableToStartVpn)
            }
        }
    }
    return Result(Result.Status.Success, Unit, null)
}
