package net.alvanix.app.wg.android.backend.controller

import android.net.VpnService
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.alvanix.app.wg.android.data.model.base.Tunnel
import net.alvanix.app.wg.android.data.model.base.TunnelConfigs
import net.alvanix.app.wg.android.data.model.common.BackendErrorCause
import net.alvanix.app.wg.android.data.model.common.Result
import timber.log.Timber

/**
 * Connect to the endpoint and switch the tunnel to [State.Up] state.
 *
 * @param tunnel Tunnel, to which we want to connect.
 * @param configs Tunnel configs.
 * @param handleInitFailure Passed on to the tunnel startup for handling initialization failures.
 *
 * @return [Result] object wrapping either [Unit] value, or error status.
 */
internal suspend fun BackendControllerImpl.setTunnelUpImpl(
    tunnel: Tunnel,
    configs: TunnelConfigs,
    handleInitFailure: Boolean
): Result<Unit> = mutex.withLock {
    Timber.i("Bringing tunnel ${tunnel.id} up")
    val up = state.value as? BackendControllerImpl.State.Up
    // Same tunnel with an equal configs hash needs no work; a changed hash makes the running
    // tunnel restart below.
    if (up != null &&
        tunnel.id == up.tunnel.id &&
        configs.hashCode() == up.settings.hashCode()
    ) {
        Timber.i("Tunnel ${tunnel.id} is already up")
        return@withLock Result(Result.Status.Success, Unit, null)
    }

    // If there is a tunnel established -> disconnect it first
    (state.value as? BackendControllerImpl.State.Up)?.tunnel?.id?.let {
        // The service is not stopped here because it is started again just below for the new
        // tunnel.
        setTunnelDownInternal(it, updateState = true, closeVpnService = false)
    }

    // A non-null intent means the user has not granted VPN consent yet, so the tunnel cannot
    // start.
    if (VpnService.prepare(appContext) != null) {
        return@withLock Result(Result.Status.Failure, null, BackendErrorCause.VpnNotAuthorized)
    }

    // NonCancellable keeps a cancelled caller from interrupting the service start halfway.
    val startResult = withContext(NonCancellable + dispatcher) {
        startVpnService(this@setTunnelUpImpl)
    }
    if (startResult.isFailure()) {
        return@withLock startResult
    }

    setTunnelUpInternal(tunnel, configs, handleInitFailure)
}
